/*
 * First step of password recovery: asks for the registered phone number and checks with the server
 * whether it exists, then moves on to CodeActivity in password mode. The request runs on a
 * background thread, and its reply goes through the handler to Check2.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.my.MyActivity;
import com.my.MyEditText;

import tools.App;
import tools.Config;
import tools.Say;
import tools.User;
import tools.myURL;

public class ForgetPhoneActivity extends MyActivity{
	/**
	 * Static self-reference set in onCreate, so ForgetPasswordActivity can finish this screen once
	 * the password is reset.
	 */
	static ForgetPhoneActivity ForgetPhoneActivity;
	Context context;
	User user;
	MyEditText c_phone;
	
	String response;
	
	@Override 
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		ForgetPhoneActivity=this;
		setContentView(R.layout.forget_phone);
		context = this;
		user=new User(this);
		c_phone=(MyEditText)findViewById(R.id.c_phone);
	}

	/*
	点击事件
	*/
	public void onClick(View v){
		switch(v.getId()){
			case R.id.submit:
				Check();
				break;
		}
	}	
	
	public void Focus(MyEditText mylayout){
		mylayout.setFocusable(true);
		mylayout.setFocusableInTouchMode(true);
		mylayout.requestFocus();
		mylayout.requestFocusFromTouch();
	}

	/*
	手机是否存在
	*/
	public void Check(){
		final String phone=c_phone.getText();

		// An empty number is rejected before any request is made.
		if(phone.equals("")){
			Say.show(context,"info","请输入注册手机号");
			Focus(c_phone);
			return;
		}		
		
		Say.show(context,"loading","请稍后");
		new Thread(){
			public void run(){
				// Config parameters are appended after the phone number.
				String url=App.getServer()+"regist/check.jsp?phone="+phone+Config.getInstance(context).getParams();
				response=myURL.get(url);
				if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(1);
                }
			}
		}.start();
	}

    public void Check2(){
        // An ok reply means the number is not registered, so recovery stops here; any other reply
        // passes the number to CodeActivity with action password.
        if(response.equals("ok")){
            Say.show(context,"info","此手机号尚未注册");
        }else{
            String phone=c_phone.getText();
            Intent intent=new Intent(context, CodeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("phone", phone);
            bundle.putString("action","password");
            intent.putExtras(bundle);
            context.startActivity(intent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

            Say.close();
        }
    }

	Handler handler=new Handler(){
        public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					Check2();
					break;
				case -1:
					user.NetError();
					break;			
			}
		}
	};	
	
}
