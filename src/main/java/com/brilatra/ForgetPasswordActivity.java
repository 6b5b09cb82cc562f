/*
 * Final step of password recovery: takes a new password twice, checks it locally, then posts it
 * with the phone number to the server on a background thread. On success the handler closes the
 * earlier recovery screens through their static references and shows a dialog that leads to login.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.MsgDialog;
import com.my.MyActivity;
import com.my.MyEditText;

import tools.App;
import tools.Say;
import tools.User;
import tools.myURL;

public class ForgetPasswordActivity extends MyActivity{
	Context context;
	User user;
	MyEditText c_password;
	MyEditText c_password2;
	
	String cur="";

	String response;
	
	@Override 
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		setContentView(R.layout.forget_password);
		context = this;
		user=new User(this);
		c_password=(MyEditText)findViewById(R.id.c_password);
		c_password2=(MyEditText)findViewById(R.id.c_password2);
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.submit :
				submit();
				break;			
		}
	}

	public void submit(){
		// The phone comes from User.Request, not from this screen's fields; the password is
		// URL-encoded, while the phone is appended as it is.
		String phone=user.Request("phone");
		String password=c_password.getText().toString();
		String password2=c_password2.getText().toString();
		String url=App.getServer()+"login/pass.set.jsp?phone="+phone+"&password="+myURL.encode(password);
		
		// Validation runs before any request: an empty password or a mismatch shows a note and
		// moves focus to the field to correct.
		if(password.equals("")){
			Say.show(context,"info","请输入新密码");
			Focus(c_password);
			return;
		}
		
		if(!password.equals(password2)){
			Say.show(context,"info","两次输入密码不一致");
			Focus(c_password2);
			return;
		}
		
		Say.show(context,"loading","设置中");
		new Thread(){
			public void run(){
				response=myURL.get(url);
				// Any reply other than error counts as success; its content is not examined.
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(1);
				}
			}
		}.start();			
	}


	public void Focus(MyEditText mylayout){
		mylayout.setFocusable(true);
		mylayout.setFocusableInTouchMode(true);
		mylayout.requestFocus();
		mylayout.requestFocusFromTouch();		
	}

	Handler handler=new Handler(){
        public void handleMessage(Message msg){		
			// Ignores messages while context is unset.
			if(context==null){return;}
			
			if(msg.what==-1){
				user.NetError();
			}
			
            if(msg.what == 1) {
            	// Finishes the verification-code and phone screens so that back navigation does
            	// not return to them.
            	CodeActivity.CodeActivity.finish();
            	ForgetPhoneActivity.ForgetPhoneActivity.finish();
            	Say.close();
            	
            	MsgDialog dialog = new MsgDialog(context,"温馨提示","新密码设置成功","","点此登录");
        		dialog.listener=new MsgDialog.MsgDialogListener(){
        			public void Select(String type){
        				if(type.equals("ok")){
        					// Records MainActivity as the login target and passes act main before
        					// opening the login screen.
        					user.setCookie("login_act","MainActivity");
        					Intent intent = new Intent(context,LoginActivity.class);
        					Bundle bundle = new Bundle();
        					bundle.putString("act","main");
        					intent.putExtras(bundle);
        					context.startActivity(intent);
        					overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);        					
        				}
        			}
        		};
        		dialog.show();
            }
		
		}
	};	
	
}
