/*
 * Collects a phone number and password and, depending on the act value (regist, password or
 * phone), either passes them straight to RegistCodeActivity or first checks the number with the
 * server's regist/check.jsp. The check runs on a worker thread, which stores the reply in the
 * shared response field and posts a message. The handler then calls password2 or phone2 on the
 * main thread, and those methods read that field. A reply of "error" instead closes the loader and
 * reports a network error.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;

import tools.App;
import tools.Config;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class RegistPhoneActivity extends MyActivity {
	/**
	 * Static reference to the most recently created instance, assigned in onCreate; null before
	 * that.
	 */
	public static RegistPhoneActivity RegistPhoneActivity=null;
	Context context;
	MyTitle myTitle;
	MyEditText c_phone,c_password;
	Button submit;
	User user;
	/**
	 * response holds the last server reply; a worker thread writes it and password2 or phone2
	 * reads it once the handler message arrives.
	 */
	String nick="",gender="",password="",act="",response="";

	static final int PASSWORD=1;
	static final int PHONE=2;
	/**
	 * -1 is posted when myURL.get returned "error"; PASSWORD comes only from password() and PHONE
	 * only from phone(), so each result method runs on the main thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Load.close();	
					user.NetError();
					break;
				case PASSWORD:
					password2();
					break;
				case PHONE:
					phone2();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_phone);
		context=this;
		RegistPhoneActivity=this;
		myTitle=(MyTitle) this.findViewById(R.id.title);
		user=new User(context);
		// act, nick and gender come from the launching screen through user.Request; nick and
		// gender are only forwarded to RegistCodeActivity.
		act=user.Request("act");
		nick=user.Request("nick");
		gender=user.Request("gender");
		c_phone=(MyEditText) this.findViewById(R.id.c_phone);
		c_phone.addTextChangedListener(new MyTextWatcher());
		c_password=(MyEditText) this.findViewById(R.id.c_password);
		submit=(Button) this.findViewById(R.id.submit);
		// Falls back to regist when the screen was started without an act extra.
		if(act == null){
			act="regist";
		}
		// The default hints and title serve regist and password; only the phone act overrides them
		// below.
		c_phone.setHint("请输入注册手机号");
		c_password.setHint("请输入新的登录密码");
		myTitle.setText("设置密码");
		if(act.equals("phone")){
			c_phone.setHint("请输入要绑定的手机号");
			c_password.setHint("请设置登录密码");
			myTitle.setText("绑定手机");
		}
	}
	/**
	 * Checks locally only: the phone must be exactly 11 characters (10 shows the toast and stops)
	 * and the password non-empty. No server call is made before moving to RegistCodeActivity.
	 */
	public void regist(){
		String phone=c_phone.getText().toString();
		if(phone.length()!=11){
			MyToast.show(context, "请输入11位手机号");
			return;
		}
		password=c_password.getText();
		if(password.equals("")){
			MyToast.show(context, "请设置登录密码");
			return;
		}
		Intent intent=new Intent(context,RegistCodeActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("phone", phone);
		bundle.putString("nick", nick);
		bundle.putString("gender", gender);	
		bundle.putString("password", password);			
		bundle.putString("act", act);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}
	public void password(){
		final String phone=c_phone.getText().toString();
		if(phone.length()!=11){
			MyToast.show(context, "请输入11位手机号");
			return;
		}
		// Stored in the field rather than a local so that password2 or phone2 can forward it after
		// the request returns.
		password=c_password.getText();
		if(password.equals("")){
			MyToast.show(context, "请设置登录密码");
			return;
		}
		Load.show(context);
		new Thread(){
			public void run(){
				// Built from the server root, the phone and the extra query parameters from
				// Config.
				String url=App.getServer() + "regist/check.jsp?phone="+phone+Config.getInstance(context).getParams();
				response=myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(PASSWORD);
				}				
			}
		}.start();	
	}
	/**
	 * A reply of "ok" opens the AskRegist dialog instead of proceeding; any other non-error reply
	 * forwards the current values to RegistCodeActivity. The phone is read again from the field,
	 * so any edit made during the request is what gets sent.
	 */
	public void password2(){
		Load.close();
		if(response.equals("ok")){
			AskRegist();
		}else{
			String phone=c_phone.getText().toString();
			Intent intent=new Intent(context,RegistCodeActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("phone", phone);
			bundle.putString("nick", nick);
			bundle.putString("gender", gender);	
			bundle.putString("password", password);			
			bundle.putString("act", act);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}
	}
	/**
	 * Same checks and request as password(); only the posted message differs, so phone2 reads the
	 * reply with the opposite branching.
	 */
	public void phone(){
		final String phone=c_phone.getText().toString();
		if(phone.length()!=11){
			MyToast.show(context, "请输入11位手机号");
			return;
		}
		password=c_password.getText();
		if(password.equals("")){
			MyToast.show(context, "请设置登录密码");
			return;
		}
		Load.show(context);
		new Thread(){
			public void run(){
				String url=App.getServer() + "regist/check.jsp?phone="+phone+Config.getInstance(context).getParams();
				response=myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(PHONE);
				}				
			}
		}.start();	
	}
	/**
	 * Here "ok" lets the flow continue to RegistCodeActivity, while any other non-error reply
	 * shows PhoneExist, which offers the login screen.
	 */
	public void phone2(){
		Load.close();
		if(response.equals("ok")){
			String phone=c_phone.getText().toString();
			Intent intent=new Intent(context,RegistCodeActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("phone", phone);
			bundle.putString("nick", nick);
			bundle.putString("gender", gender);	
			bundle.putString("password", password);			
			bundle.putString("act", act);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}else{
			PhoneExist();
		}
	}	
	/**
	 * Dispatches on act; any value other than the three known ones does nothing.
	 */
	public void submit(){
		if(act.equals("regist")){
			regist();
		}
		if(act.equals("password")){
			password();
		}
		if(act.equals("phone")){
			phone();
		}
	}
	/**
	 * The title button and the submit button share the same path.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_button:
				submit();
				break;	
			case R.id.submit:
				submit();
				break;				
			default:
				break;
		}
	}
	/**
	 * The listener receives "ok" for the confirm choice, which opens RegistActivity with an empty
	 * bundle; any other result leaves this screen as it is.
	 */
	public void AskRegist(){
		MsgDialog dialog=new MsgDialog(context,"温馨提示", "此手机号尚未注册", "","取消","注册");
		dialog.setTouch(false);
		dialog.listener=new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String result) {
				if(result.equals("ok")){
					Intent intent=new Intent(context,RegistActivity.class);
					Bundle bundle=new Bundle();
					intent.putExtras(bundle);
					context.startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				}			
			}
		};
		dialog.show();
	}
	/**
	 * Same pattern as AskRegist, but "ok" opens LoginActivity.
	 */
	public void PhoneExist(){
		MsgDialog dialog=new MsgDialog(context,"温馨提示", "此手机号已绑定其他账号", "","取消","登录");
		dialog.setTouch(false);
		dialog.listener=new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String result) {
				if(result.equals("ok")){
					Intent intent=new Intent(context,LoginActivity.class);
					Bundle bundle=new Bundle();
					intent.putExtras(bundle);
					context.startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				}			
			}
		};
		dialog.show();
		
	}
	/**
	 * Keeps the submit button's enabled state in step with the phone length: exactly 11 characters
	 * enables it, while 10 or 12 disables it. It reads c_phone rather than the Editable argument,
	 * and only afterTextChanged does any work.
	 */
	private class MyTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			String phone=c_phone.getText().toString();
			if(phone.length() == 11) {
				submit.setEnabled(true);
			}else{
				submit.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

	}
}
