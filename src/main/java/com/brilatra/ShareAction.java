/*
 * Carries out the follow-up to a completed share, based on static fields set beforehand. An unlock
 * action stores the t_lock value as a cookie. Coin or income actions report the reward to the
 * server on a worker thread and show the server's text in a dialog.
 */
package com.brilatra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dialog.MsgDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.User;
import tools.myURL;

public class ShareAction{
	static final int REWARD = 1;
	
	/**
	 * These are static so that callers can fill them in before a fresh instance runs Do.
	 */
	public static Context context;
	public static String pf,action,amount;
	public static String t_lock = "";
	User user;
	String response = "";
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case -1:
					user.NetError();
				break;
				case REWARD:
					Reward2();
				break;		
			}
		}
	};
	
	public void Do(){
		if(action.equals("unlock"))UnLock();
		if(action.equals("coin")||action.equals("income"))Reward();
	}
	
	public void Reward(){
		user = new User(context);
		String uid = user.getUID2();
		final String url = App.getServer()+"share/red.add.jsp?uid="+uid+"&action="+action+"&amount="+amount+"&pf="+pf;
		user.Log(url);
		new Thread(){
			public void run(){
				response = myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);				
				}else{
					handler.sendEmptyMessage(REWARD);
				}
			}
		}.start();
	}
	
	public void UnLock(){
		user = new User(context);
	    user.setCookie("t_lock", t_lock);
	}
	
	public void Reward2(){
		if(context==null)return;
		String text = "";
		try {
			JSONObject json = new JSONObject(response);
			text = json.getString("text");
		} catch (JSONException  e) {}
		// No dialog is shown when the reply lacks a text field or is not JSON.
		if(text.equals(""))return;
		MsgDialog dialog = new MsgDialog(context,"",text,"","","确定");
		dialog.listener = new MsgDialog.MsgDialogListener(){
			@Override
			public void Select(String answer) {
				if(answer.equals("ok")){
					
				}
			}			
		};
		dialog.show();
	}
}
