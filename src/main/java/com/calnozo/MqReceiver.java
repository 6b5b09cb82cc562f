/*
 * Routes broadcast actions: "mqtt" and "home" make the MQTT singleton check its connection, and
 * "chat-finish" runs ChatUtils.Finish. Any other action is only logged.
 */
package com.calnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.chat.ChatUtils;

import tools.MyLog;

//长连接广播：ServiceUtils 传来的动作
public class MqReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.show("MqReceiver:" + intent.getAction());

		//检查长连接，断开了就重连；用户点击home回到后台时也检查一次
		if (intent.getAction().equals("mqtt") || intent.getAction().equals("home")) {
			Mqtt.getInstance(context).check();
		}

		//处理退出聊天状态
		if (intent.getAction().equals("chat-finish")) {
			new ChatUtils(context).Finish();
		}
	}
}
