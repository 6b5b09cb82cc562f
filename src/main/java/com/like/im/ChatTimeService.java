/*
 * Runs a sticky service that shows an ongoing call notification built from the "title" and
 * "content" extras of each start command; tapping it opens ChatActivity. onCreate reads the "role"
 * cookie through User and uses "user" when the cookie is absent. Before Android O the service goes
 * to the foreground with a blank Notification. From JELLY_BEAN_MR2 on it also starts the nested
 * InnerService, which posts its own blank foreground notification under the same NOTICE_ID. When
 * destroyed, the service asks ServiceUtils to start it again whenever getKeep2 is true.
 */
package com.like.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.chat.ChatActivity;
import com.brilatra.R;

import tools.MyLog;
import tools.User;

// 通话时间服务
public class ChatTimeService extends Service {
    private static final String TAG = ChatTimeService.class.getSimpleName();
    /**
     * Same values as CHANNEL_ID and NOTICE_ID in ImService and MyService, so all three services
     * post to channel "9" under notification id 9.
     */
    public static String CHANNEL_ID = "9";
    public static final int NOTICE_ID = 9;
    boolean is_bind=false;
    User user;
    String role;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        // Returns null, so clients cannot bind to this service. It is only driven through start
        // commands.
        return null;
    }

    public void Toast(String str){
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
        super.onCreate();

        user=new User(this);
        role=user.getCookie("role");
        // A missing cookie comes back as null here, and the default keeps role non-null for later
        // string use.
        if(role==null){
            role="user";
        }

        MyLog.show("head-2:"+user.Request("head"));
    }

    public void startForeground(String content_title, String content_text, String head) {
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // From O on, a notification must name an existing channel, so the channel is created or
        // updated before the builder uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel= null;
            notificationChannel = new NotificationChannel(CHANNEL_ID, "正在通话",
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null,null);
            notificationChannel.enableVibration(false);
            // Lets the channel sound through Do Not Disturb, but sound and vibration are already
            // switched off above.
            notificationChannel.setBypassDnd(true);
            notificationManager.createNotificationChannel(notificationChannel);

            Intent intent=new Intent(this,ChatActivity.class);
            // Request code 0 and flags 0: tapping the notification only launches ChatActivity with
            // an empty intent.
            PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,0);

            Notification notification=new Notification.Builder(getApplicationContext(),CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.chat_phone))
                    .setContentTitle(content_title).setContentText(content_text)
                    .setContentIntent(pendingIntent)
                    .build();
            // Moves the service to the foreground with id 9. A later call with the same id
            // replaces the notification shown.
            startForeground(NOTICE_ID,notification);
        } else {
            try {
                Notification notification = new Notification();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    startForeground(NOTICE_ID, notification);
                } else {
                    startForeground(NOTICE_ID, notification);
                    startService(new Intent(this, ChatTimeService.InnerService.class));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");

        MyLog.show("head-");
        Act(intent);
        return START_STICKY;
    }

    public void Act(Intent intent){
        // START_STICKY restarts can deliver a null intent, and an intent without extras is also
        // ignored. In either case the notification is left as it was.
        if(intent==null){return;}
        Bundle bundle=intent.getExtras();
        if(bundle==null){return;}

        String content_title=bundle.getString("title");
        String content_text=bundle.getString("content");
        String head=bundle.getString("head");

        startForeground(content_title,content_text,head);
        startForeground(content_title,content_text,head);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);

        // getKeep2 is a separate flag from the getKeep used by ImService and MyService, so this
        // restart can be switched on or off on its own.
        if(ServiceUtils.getInstance(this).getKeep2()){
            ServiceUtils.getInstance(this).StartForegroundService(ChatTimeService.class);
        }
    }

    /**
     * Removes the notification and leaves the foreground state, but does not stop the service.
     */
    public void stop(){
        stopForeground(true);
    }

    /**
     * Helper service for the pre-O path. On creation it calls startForeground with the shared
     * NOTICE_ID and a blank Notification, and it clears that notification on destroy.
     */
    public static class InnerService extends Service {
        public InnerService() { }

        @Override
        public void onCreate() {
            super.onCreate();
            try {
                startForeground(NOTICE_ID, new Notification());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
