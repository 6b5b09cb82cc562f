/*
 * Singleton that runs ServiceUtils.MqttCheck every ten seconds. A java.util.Timer fires on its own
 * thread and posts a TIME message, and the Handler runs the check on the thread whose looper it
 * bound to. start calls stop first, so a repeated start replaces the schedule instead of adding a
 * second one.
 */
package com.calnozo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.like.im.ServiceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class Time {
	static final int TIME       = 1;
	private static Time instance;
	TimerTask task;
	Timer timer;
	Context context;
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TIME:
					showTime();
					break;
			}
		}
	};
	
	private Time(Context context) {
		this.context = context;
	}
	
	public void start(){
		stop();
		// stop has just nulled both fields, so a new Timer and TimerTask are always built; a
		// cancelled Timer cannot be scheduled again.
		if(timer == null) timer = new Timer();
		if(task == null) {
			task = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = TIME;
					handler.sendMessage(message);
				}
			};
		}
		// The first check runs after 10 ms, then every 10000 ms.
		if (timer != null && task != null) timer.schedule(task, 10, 10000);
	}
	
	public void showTime() {
		ServiceUtils.getInstance(context).MqttCheck();
	}
 
    public static Time getInstance(Context context) {
		if (instance == null) {
            synchronized(Time.class) {
                instance = new Time(context);
            }
        }
        return instance;
    }

	public void stop() {	
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}	
	}
}
