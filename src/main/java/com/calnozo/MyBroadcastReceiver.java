/*
 * Reacts to system and app-defined broadcasts by re-running a connection check, silencing alerts,
 * or forwarding a home-button press. onReceive first stores the context and a fresh User in
 * fields, which check, RingStop and Toast then read. Each action string is tested separately; the
 * strings differ, so one intent matches at most one branch. check asks ServiceUtils to verify the
 * MQTT link and, for the "angel" role only, restarts the angel service.
 */
package com.calnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.like.im.ServiceUtils;

import tools.LoginPhone;
import tools.MyLog;
import tools.Ring;
import tools.User;
import tools.Vibrate;

//广播接收器
public class MyBroadcastReceiver extends BroadcastReceiver {
	Context context;
	User user;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		user = new User(context);

		if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			check();
			MyLog.show("test-网络变化");
			// After the check, a getUID2 value of exactly "0" leads to LoginPhone.create.
			if(user.getUID2().equals("0")) LoginPhone.create(context);
		}
			
		
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {//开机自启
			check();
		}
		
		if(intent.getAction().equals("android.intent.action.SCREEN_ON")) {//亮屏幕
			MyLog.show("亮屏幕");
			check();
		}
		
		if(intent.getAction().equals("android.intent.action.USER_PRESENT")) {
			check();
		}
		
		if(intent.getAction().equals("android.intent.action.SCREEN_OFF")) {//熄屏幕
			// Screen off force-stops vibration and ring before the check runs.
			Vibrate.getInstance(context).ForceStop();
			Ring.getInstance(context).ForceStop();
			check();
		}
		
		//用户点击home
		if(intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
			MyLog.show("用户点击home");
			ServiceUtils.getInstance(context).SendHome();
		}
	
		//客户端连接断开，重连。
		if(intent.getAction().equals("disconnect")){
			check();
		}
		
		if(intent.getAction().equals("check")){
			check();
		}
		
		if(intent.getAction().equals("ring-stop")){
			RingStop();
		}
	}
	
	//停止铃声、播放和震动
	public void RingStop(){
		Ring.getInstance(context).Stop();
		Play.getInstance(context).stop();
		Vibrate.getInstance(context).Stop();
	}
	
	
	public void Toast(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public void check(){
		ServiceUtils.getInstance(context).MqttCheck();
		String role = user.getCookie("role");
		// A missing role cookie counts as "user", so only an explicit "angel" value reaches
		// check_angel.
		if(role == null) role = "user";
		if(role.equals("angel"))  check_angel();
	}
	
	public void check_angel(){
		// Does nothing unless getKeep reports true.
		if(!ServiceUtils.getInstance(context).getKeep()) return;
		ServiceUtils.getInstance(context).StartAngelService();
	}
}
