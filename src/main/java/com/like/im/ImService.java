/*
 * Runs a foreground service paired with MyService, and also forwards call replies to the server.
 * Each start command posts the foreground notification again, binds to MyService through
 * ImServiceConnection, asks ServiceUtils for MqttCheck, and then handles any "reply" action in the
 * extras. If MyService disconnects while ServiceUtils.getKeep is true, the connection broadcasts
 * "disconnect" to MyBroadcastReceiver, restarts MyService and binds to it again. MyService does
 * the same for this service, so each one revives the other. Reply runs its HTTP request on a new
 * thread and reports the outcome to a main-thread Handler by message code.
 */
package com.like.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.calnozo.MyBroadcastReceiver;
import com.calnozo.ProcessUtils;
import com.brilatra.IMyAidlInterface;
import com.brilatra.MainActivity;
import com.brilatra.R;

import tools.App;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class ImService extends Service {
    private static final String TAG = ImService.class.getSimpleName();
    /**
     * Shares channel "9" and id 9 with MyService and ChatTimeService, so their notifications take
     * the same slot.
     */
    public static String CHANNEL_ID = "9";
    public static final int NOTICE_ID = 9;
    boolean is_bind=false;
    User user;

    /**
     * Act_Reply writes these fields and the reply thread reads them. response holds the last body
     * returned by myURL.get.
     */
    String response="",callid="",role="",reply_action="";
    /**
     * Handler code for a reply that succeeded. Code 1 runs check, and code -1 has no case, so it
     * is ignored.
     */
    static final int REPLY = 2;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");

        // Binding back to MyService whenever a client binds here means the pair is linked in both
        // directions. is_bind records whether bindService accepted.
        is_bind=bindService(new Intent(this,MyService.class),ImServiceConnection,BIND_IMPORTANT);

        return ImBinder;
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

        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this is done first in onCreate.
        startForeground();
        startForeground();

        // 创建服务端对象
        if(ImBinder==null){
            ImBinder=new ImServiceBinder();
        }
        // 创建需要绑定的对象
        if(ImServiceConnection==null){
            ImServiceConnection=new ImServiceConnection();
        }

        user=new User(this);
    }

    /**
     * Gives MyService an IBinder to hold. Its only method does nothing, because the binding itself
     * is what lets the peer's onServiceDisconnected fire.
     */
    private class ImServiceBinder extends IMyAidlInterface.Stub{
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
    }
    private ImServiceBinder ImBinder;

    private class ImServiceConnection implements ServiceConnection{
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // MyService服务断开后回调
            if(ServiceUtils.getInstance(ImService.this).getKeep()){
                // 两个服务互相知道自己的生死，互相唤醒，任何一个死了，另一个就会去复活它。
                Intent intent=new Intent(ImService.this, MyBroadcastReceiver.class);
                intent = new Intent(intent);
                // MyBroadcastReceiver gets the action "disconnect" on this explicit intent.
                intent.setAction("disconnect");
                sendBroadcast(intent);

                // 重新启动并绑定MyService
                ServiceUtils.getInstance(ImService.this).StartForegroundService(MyService.class);
                // Reuses the same connection object, so a later disconnect again triggers this
                // restart-and-rebind step.
                is_bind=bindService(new Intent(ImService.this,MyService.class),ImServiceConnection,BIND_IMPORTANT);
            }
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {}
    }
    private ImServiceConnection ImServiceConnection;

    /**
     * Starts both services if either one is not running. On O and later it uses
     * startForegroundService, which each service satisfies by calling startForeground in onCreate.
     */
    public void check(){
        boolean is_run=ProcessUtils.isRunningService(this,MyService.class.getName());
        boolean is_run2=ProcessUtils.isRunningService(this,ImService.class.getName());
        if (!is_run||!is_run2) {
            //尝试拉活
            Intent intent=new Intent(this, MyService.class);
            Intent intent2=new Intent(this, ImService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                startForegroundService(intent2);
            } else {
                startService(intent);
                startService(intent2);
            }
        }
    }

    public void startForeground() {
        MyLog.show("test:startForeground()");
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel= null;
            notificationChannel = new NotificationChannel(CHANNEL_ID, "立刻聊", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null,null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            Intent intent=new Intent(this,MainActivity.class);
            PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,0);

            Notification notification=new Notification.Builder(getApplicationContext(),CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("正在运行").setContentText("确保及时接听电话")
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(NOTICE_ID,notification);
        } else {
            try {
                Notification notification = new Notification();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    startForeground(NOTICE_ID, notification);
                } else {
                    startForeground(NOTICE_ID, notification);
                    // InnerService calls startForeground with the same NOTICE_ID in its own
                    // onCreate.
                    startService(new Intent(this, ImService.InnerService.class));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");

        startForeground();
        startForeground();

        // 绑定MyService及ImServiceConnection
        is_bind=bindService(new Intent(this,MyService.class),ImServiceConnection,BIND_IMPORTANT);
        // The same MqttCheck is requested from MyService.onStartCommand as well, so it runs
        // whenever either service is started.
        ServiceUtils.getInstance(getApplicationContext()).MqttCheck();

        // Runs after the binding, so a reply command also refreshes the link to MyService.
        Act(intent);

        return START_STICKY;
    }

    public void Act(Intent intent){
        if(intent==null){return;}
        Bundle bundle=intent.getExtras();
        if(bundle==null){return;}

        // Constant-first equals treats a missing "act" extra as no action instead of throwing.
        if("reply".equals(bundle.getString("act"))){
            Act_Reply(bundle);
        }
    }
    public void Act_Reply(Bundle bundle){
        callid=bundle.getString("callid");
        role=bundle.getString("role");
        reply_action=bundle.getString("reply_action");

        Reply();
    }
    public void Reply(){
        new Thread(){
            public void run(){
                // Values are joined without encoding. For example, callid 42, role "user" and
                // reply_action "accept" give
                // ".../call_voice/reply.jsp?callid=42&role=user&action=accept".
                String url=App.getServer()+"call_voice/reply.jsp?callid="+callid+"&role="+role+"&action="+reply_action;
                response=myURL.get(url);
                // myURL.get signals failure with the string "error". Any other body, even an empty
                // one, counts as success and posts REPLY.
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else {
                    handler.sendEmptyMessage(REPLY);
                }
            }
        }.start();
    }
    public void Reply2(){

    }

    /**
     * Created when the service object is built, on the main thread, so handleMessage runs there
     * even though Reply posts from a worker thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    check();
                break;

                case REPLY:
                    Reply2();
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);

        // unbindService throws for a connection that is not bound, so it is only called when the
        // last bindService returned true.
        if(is_bind){
            unbindService(ImServiceConnection);
        }

        // With getKeep set, the destroyed service immediately asks to be started again.
        if(ServiceUtils.getInstance(this).getKeep()){
            ServiceUtils.getInstance(this).StartForegroundService(ImService.class);
        }
    }

    /**
     * Removes the notification but keeps the service running.
     */
    public void stop(){
        stopForeground(true);
    }

    /**
     * Helper service that calls startForeground with the shared NOTICE_ID and a blank
     * Notification, and clears it on destroy.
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
