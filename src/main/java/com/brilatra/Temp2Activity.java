/*
 * Checks the ten values TempActivity wrote and shows them joined together in c_num. On success it
 * relaunches TempActivity, so the two screens alternate in a loop.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.calnozo.Play;
import com.my.MyActivity;

import tools.Alert;
import tools.User;

/**
 * Verification step: every cookie test1..test10 must read "1", giving the string "1111111111";
 * only then does it close and return to TempActivity after one second.
 */
public class Temp2Activity extends MyActivity {

	Context context;
	User user;
	TextView c_num;
	static final int ADD=1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.temp2);
        user=new User(context);
        c_num=(TextView)findViewById(R.id.c_num);
        boolean error=false;
        String str="";
        // Stops at the first value that parses to 0. The shorter string then also fails the
        // comparison below, so the error alert and sound run a second time.
        for(int i=1;i<=10;i++){
        	String cookie=user.getCookie0("test"+i);
            str=str+cookie;
            if(Integer.parseInt(cookie)==0){
            	Alert.show(context, "出现错误");
            	Play.getInstance(context).play(R.raw.lost);
            	error=true;break;
            }
        }
        c_num.setText(str);
        if(!str.equals("1111111111")){
        	Alert.show(context, "出现错误");
        	Play.getInstance(context).play(R.raw.lost);
        	error=true;
        }
        // Nothing is scheduled after an error, so the loop stops on this screen.
        if(!error){
        	new Handler().postDelayed(new Runnable(){
        		public void run() {
        			finish();
        			Intent intent=new Intent(context,TempActivity.class);
        			startActivity(intent);
        	        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        		}
        	}, 1000);
        }
    }
}
