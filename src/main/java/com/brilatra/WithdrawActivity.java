/*
 * Shows a withdrawal form and sends the withdrawal request. On creation it starts two background
 * fetches at once: Get loads the user's withdrawal details by sid, and Safe loads a safety notice
 * by uid. Each worker thread stores its raw reply in a field and posts a message code to the
 * handler, which updates the views on the main thread. Submitting first checks that pay, account
 * and name are all non-empty, and otherwise offers to open AccountActivity. When they are filled
 * it posts sid, income and the version code, then shows the server's reply in a dialog.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Action;
import tools.App;
import tools.Say;
import tools.User;
import tools.myURL;

//提现
public class WithdrawActivity extends MyActivity {

	
    Context context;
	/**
	 * response holds the latest reply from either Get or submit, since both write it. The handler
	 * reads it when it receives GET or SUBMIT, so each thread must set it before sending its
	 * message.
	 */
	String response,response_safe,sid,uid;
	String income="", pay="",account="",name="";
	String topic="";
	/**
	 * act is the action string from the safety reply and is run by Action when c_act is tapped. It
	 * stays empty until Safe2 parses it.
	 */
	String max="",act="";

	/**
	 * Message codes for the handler. A value of -1, used inline, marks a reply of "error" and
	 * leads to user.NetError.
	 */
	static final int GET=1;
	static final int SUBMIT=2;
	static final int SAFE=3;
	
	MyEditText c_income,c_pay,c_account,c_name;
	TextView c_text,c_act;
	User user;
	
	/**
	 * This handler is created while the activity is built on the main thread, so handleMessage
	 * runs there and can touch views.
	 */
	final Handler handler =new Handler(){
		@Override
	 	public void handleMessage(Message msg) { 
	 		switch (msg.what){
				case -1:
					user.NetError();
				break;
				case SAFE:
					Safe2();
				break;	
				case SUBMIT:
					Done();
				break;	
				case GET:
					//关闭窗口
					Load.close();
					
					// The keys are read in order, and the first missing one throws. For example,
					// with "account" absent, income and pay are set while account and name keep
					// their earlier values (initially ""). The views below are filled either way.
					try{
						JSONObject json=new JSONObject(response);
						income=json.getString("income");	
						pay=json.getString("pay");	
						account=json.getString("account");	
						name=json.getString("name");						 	 
					}catch (JSONException ex) {
						String msg1=ex.toString();			 
					}
				
					c_pay.setText(pay);
					c_account.setText(account);
					c_name.setText(name);
					c_income.setText(income);
				break;				
	 		}
	 	}
	 }; 
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.withdraw);
	 	
		 
		 context=this;
		 user=new User(this);
		 c_text=(TextView)findViewById(R.id.c_text1);
		 c_act=(TextView)findViewById(R.id.c_act);
		 
		 c_income=(MyEditText)findViewById(R.id.c_income);
		 c_pay=(MyEditText)findViewById(R.id.c_pay);
		 c_account=(MyEditText)findViewById(R.id.c_account);
		 c_name=(MyEditText)findViewById(R.id.c_name);
		 sid=user.getSID();		 
		 uid=user.getUID2();

		 // Get and Safe run in parallel, so their replies can arrive in either order.
		 Get();
		 Safe();
	 }
	 
		//安全教育
		 public void Safe(){
			 final String url=App.getServer()+"safe/angel.jsp?uid="+uid;
			
			 new Thread(){
				 public void run() {				 
					 response_safe=myURL.get(url);
					 // A reply equal to the string "error" is treated as a network failure.
					 if(response_safe.equals("error")){
						 handler.sendEmptyMessage(-1);				
					 }else{
						 handler.sendEmptyMessage(SAFE);
					 }
				 }		
			 }.start();	
			 
			
		 }
	  	 /**
	  	  * Runs on the main thread via SAFE. Only "text" is URL-decoded, and "text2" is shown as
	  	  * received. If parsing fails, the views keep their old text, but act may already have
	  	  * been set.
	  	  */
	  	 public void Safe2(){
	 		 String text,text2;
	 		 
	 		 try{
	 			JSONObject json=new JSONObject(response_safe);
	 			text=json.getString("text");
	 			text2=json.getString("text2");
	 			act=json.getString("act");
		    	
	 			text=URLDecoder.decode(text, "UTF-8");
	 			
				c_text.setText(text);
				c_act.setText(text2);
	 		 }catch(JSONException ex){
	 			 String msg=ex.toString();
	 		 }catch(UnsupportedEncodingException ex){
	 			 String msg=ex.toString();
	 		 }
		 }	 
	 
	 public void submit(){
		 if(context==null) return;
		 // These values come from Get. Until the GET reply is handled they are all "", so the
		 // dialog that leads to AccountActivity is shown.
		 if(pay.equals("") || account.equals("") || name.equals("")){
			final MsgDialog dialog=new MsgDialog(context,"","对不起，您还未完善提现账号信息","","去完善");
			dialog.listener=new MsgDialog.MsgDialogListener(){
				public void Select(String val) {
					// Only the choice "ok" opens the account screen.
					if(val.equals("ok")){
						context.startActivity(new Intent(context, AccountActivity.class));
						overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
					}
				}		
			};
			dialog.show();	
		 }else{
			 Say.show(context,"loading","请稍后");	
				 
			 //开启线程
			 new Thread(){
				 public void run() {			
					 Map<String, String> params=new HashMap<String, String>();
					 params.put("sid", sid);
					 // income is the field loaded by Get or reset by Done, not the text currently
					 // in c_income.
					 params.put("income", income);
					 
					 			  	
					 params.put("version_code", user.getVertionCode()+"");    	
					 String url=App.getServer()+"withdraw/submit.jsp";
	    			 
					 response=myURL.post(url,params);
					 if(response.equals("error")){	
						 handler.sendEmptyMessage(-1);				
					 }else{
						 handler.sendEmptyMessage(SUBMIT);
					 }
					 
				 }		
			 }.start();	
			 
		 }
	 }
	 
	 public void Get(){
		 // The loading view is closed only in the GET branch of the handler.
		 Load.show(context);
		 //开启线程
		 new Thread(){
			 public void run() {
				 
				 String url=App.getServer()+"withdraw/pre.jsp?sid="+sid;
				 response=myURL.get(url);
				 if(response.equals("error")){
					 handler.sendEmptyMessage(-1);				
				 }else{
					 handler.sendEmptyMessage(GET);
				 }
			 }		
		 }.start();	
	 }

	
	 public void onClick(View v) {
			switch(v.getId()){
	 		case R.id.c_act:
	 			new Action(context).Do(act);
	 		break;
	 		case R.id.c_detail:
	 			context.startActivity(new Intent(context, IncomeActivity.class));
	 			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	 		break;
			case R.id.title_button:
				//更多
				context.startActivity(new Intent(context, AccountActivity.class));
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
	 		case R.id.submit:
	 			//提交
	 			submit();
	 		break;
		}
	}
	 
	//提交后
	 public void Done(){
		 
		 if(context==null) return;
		 
		 // If the reply contains none of the words 身份, 完善 or 实名, income is set to "0", so a later
		 // submit sends zero.
		 if(response.indexOf("身份")==-1 && response.indexOf("完善")==-1 && response.indexOf("实名")==-1){
			 income="0";
		 }
		 Say.close();
		 final MsgDialog dialog=new MsgDialog(context,"温馨提示",response,"","确定");
		 
		 dialog.listener=new MsgDialog.MsgDialogListener(){

			public void Select(String val) {
				if(val.equals("ok")){
					// The same three words decide whether pressing "ok" sends the user to
					// AccountActivity to complete their details.
					if(response.indexOf("身份")!=-1 ||response.indexOf("完善")!=-1 ||response.indexOf("实名")!=-1){
						Intent intent = new Intent(context, AccountActivity.class);
						Bundle bundle=new Bundle();

						context.startActivity(intent);
						overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				    }
				}
			}		
		 };
		 
		 dialog.show();	
	 }
	
}
