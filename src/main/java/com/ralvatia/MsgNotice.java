/*
 * Posts and clears the app's call notification, which opens ChatActivity when tapped. getInstance
 * keeps one shared instance bound to the context of its first call. On Android O and later, a
 * silent, low-importance channel is created before posting; earlier releases build the
 * notification without a channel. NOTICE_ID_MSG and NOTICE_ID_CALL are both 9, so a new notice
 * replaces the previous one and either cancel removes it.
 */
package com.ralvatia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.chat.ChatActivity;
import com.brilatra.R;

public class MsgNotice {
	public static MsgNotice instance;
	public final static int NOTICE_ID_MSG = 9;
	public final static int NOTICE_ID_CALL = 9;
	public Context context;
	public static String CHANNEL_ID = "300";

	public static MsgNotice getInstance(Context context) {
		if (instance == null) {
			synchronized (MsgNotice.class) {
				instance = new MsgNotice(context);
			}
		}
		return instance;
	}

	public MsgNotice(Context context) {
		this.context = context;
	}

	// 显示来电通知
	public void showCall(String fromId, String title, String content) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(context, ChatActivity.class);
		Bundle bundle = new Bundle();
		// Needed to start an activity from a context that may not be an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		PendingIntent p = PendingIntent.getActivity(context, 0, i,
				0);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					CHANNEL_ID, "立刻聊", NotificationManager.IMPORTANCE_LOW);

			notificationChannel.enableVibration(false);
			notificationChannel.setVibrationPattern(new long[] { 0 });
			notificationChannel.setBypassDnd(true);
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(false);
			notificationChannel.setSound(null, null);
			// If a channel with this id already exists, its earlier settings are kept.
			nm.createNotificationChannel(notificationChannel);
			// Large image shown beside the title; ic_launcher stays the small status-bar icon.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.chat_phone);

			Notification notification = new Notification.Builder(
					context.getApplicationContext(), CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_launcher)
							.setLargeIcon(bitmap).setContentTitle(title)
							.setAutoCancel(true).setContentText(content)
							.setContentIntent(p).setPriority(Notification.PRIORITY_MAX)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.setVibrate(new long[] { 100, 100 }).build();
			// Posting under the same id replaces any notice already shown.
			nm.notify(NOTICE_ID_CALL, notification);
		} else {
			Notification notification = new Notification.Builder(context)
					.setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true).setContentIntent(p)
					.setSound(null)
					.setPriority(Notification.PRIORITY_HIGH)
					.setVisibility(Notification.VISIBILITY_PUBLIC).setSound(null)
					.setVibrate(new long[] { 0 })
					.build();
			nm.notify(NOTICE_ID_MSG, notification);
		}

	}

	/**
	 * 清除消息和来电通知
	 */
	public void clear() {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTICE_ID_CALL);
		nm.cancel(NOTICE_ID_MSG);
	}

	public void clearCall() {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTICE_ID_CALL);
		// Also removes every other notification this app has posted.
		nm.cancelAll();
	}

}
