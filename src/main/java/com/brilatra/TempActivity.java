/*
 * Writes the same counter value into ten stored entries. When the last write reports completion,
 * it waits one second and switches to Temp2Activity, which checks them. Buttons can restart the
 * writes or set test1 to 0 so that the next check fails.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calnozo.Play;
import com.my.MyActivity;

import tools.Alert;
import tools.Cookie;
import tools.MyToast;
import tools.User;

public class TempActivity extends MyActivity {

	Context context;
	TextView c_num;
	User user;
	/**
	 * Starts at 1 in every new instance, so each round trip through Temp2Activity writes 1s again.
	 */
	int n=1;
	static final int ADD=1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.temp);
        user=new User(context);
        c_num=(TextView)findViewById(R.id.c_num);
        add();
    }
	public void add(){
		user.setCookie("test1", ""+n);
		user.setCookie("test2", ""+n);
		user.setCookie("test3", ""+n);
		user.setCookie("test4", ""+n);
		user.setCookie("test5", ""+n);
		user.setCookie("test6", ""+n);
		user.setCookie("test7", ""+n);
		user.setCookie("test8", ""+n);
		user.setCookie("test9", ""+n);
		// Only the last write gets a listener, so the switch waits on that write's completion
		// callback.
		user.setCookie("test10",""+n,new Cookie.CookieListener(){
			public void complete(){
				new Handler().postDelayed(new Runnable(){
		        	public void run() {
		        		finish();
		        		Intent intent=new Intent(context,Temp2Activity.class);
	        			startActivity(intent);
	        	        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		        	}
		        }, 1000);
		        // Runs right after the switch is scheduled and before it happens; the posted
		        // Runnable does not read n.
		        n++;
			}
		});
	}
	public void change(){
		MyToast.show(context, "change");
		user.setCookie("test1", "0");
	}
	public void add2(){
		c_num.setText(n+"");
		int total=0;
		// With all ten values equal to n the sum is n*10; for example n=3 gives 30, and any
		// differing value breaks the match.
		for(int i=1;i<=10;i++){
			int k=Integer.parseInt(user.getCookie0("test"+i));
			total=total+Integer.parseInt(user.getCookie0("test"+i));
		}
		if(total!=n*10){
			Alert.show(context, "出现错误");
        	Play.getInstance(context).play(R.raw.lost);
		}else{
			// The next value is test1 plus one, and writing stops once it would reach 300000.
			n=Integer.parseInt(user.getCookie0("test"+1))+1;
			if(n<300000){
				add();
			}
		}
	}
	public void onClick(View v) {
		int id = v.getId();
        switch (id) {
        	case R.id.btn_change:change();break;
        	case R.id.btn_start:add();break;
        }
	}  
	Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	switch (msg.what) {
		        case ADD: add2();break;
        	}
	    }
 	};  
}
