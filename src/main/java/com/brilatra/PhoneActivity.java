/*
 * Takes an 11-character phone number, asks the server whether it can still be bound, and opens
 * RegistCodeActivity with act "phone" if it can. submit runs the check on a background thread,
 * keeps the reply in response and posts a message to handler. On the UI thread the handler either
 * reports a network error or calls checked. checked shows a notice when the server answers "no"
 * and otherwise calls Next.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.LoadDialog;
import com.dialog.MsgDialog;
import com.list.Head;
import com.my.MyActivity;
import com.my.MyEditText;

import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class PhoneActivity extends MyActivity{

	Context context;
	User user;
	Head head;
	String url="";
	String response="";
	MyEditText c_phone;
	String phone="";
	String code="";
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	static PhoneActivity PhoneActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneActivity=this;
        setContentView(R.layout.phone);
        context=this;
        user=new User(this);
        c_phone=(MyEditText)findViewById(R.id.c_phone);
	}
	
	public void onClick(View v) {
		// Only the btn_next view reacts; other clicks are ignored.
		if(v.getId()==R.id.btn_next){
			submit();
		}
	}
	
	public void submit(){
		phone=c_phone.getText();
		// Only the length is checked, so any 11 characters pass.
		if(phone.length()!=11){
			MyToast.show(context, "请输入11位手机号"); return;
		}
		LoadDialog.getInstance(context).show();
		new Thread(){
			public void run(){
				String url=App.getServer()+"regist/check.jsp?phone="+phone;
				// The reply "error" is treated as a network failure (-1). Any other reply,
				// including "no", goes on to checked.
				response=myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}
				else{
					handler.sendEmptyMessage(CHECK);
				}
			}
		}.start();
	}
	
	static final int CHECK = 1;
	/**
	 * Created along with the activity, so its messages run on the UI thread, where dialogs and
	 * toasts may be shown.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case CHECK:
				checked();
				break;
			}
		}
	};
	
	public void checked(){
		// Guards against a context that is no longer set when the reply arrives.
		if(context==null){return;}
		LoadDialog.getInstance(context).dismiss();
		if(response.equals("no")){
			MsgDialog dialog=new MsgDialog(this.context,"","对不起此手机号已经被其他账号绑定","","确定");
			dialog.listener=new MsgDialog.MsgDialogListener(){
				public void Select(String result) {
					
				}
	        };
			dialog.show();
		}else{
			Next();
		}
	}
	
	
	public void Next(){
		// Reads the field again, so the number passed on is what the box holds now, and it is
		// checked once more before leaving.
		phone=c_phone.getText();
		if(phone.length()!=11){
			MyToast.show(context, "请输入11位手机号"); return;
		}
		Intent intent=new Intent(context,RegistCodeActivity.class);
		Bundle  bundle  =  new  Bundle();
		bundle.putString("act", "phone");
		bundle.putString("phone", phone);
 		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
}
