/*
 * Runs the other half of the keep-alive pair with ImService. It stays in the foreground, binds to
 * ImService, and restarts and rebinds it after a disconnect while ServiceUtils.getKeep is true.
 * For five fixed UID2 values, onCreate also starts the Server monitor's one-second timer and
 * enqueues a MyWorker run every 15 minutes with WorkManager. On destroy it cancels all WorkManager
 * work, unbinds, and asks ServiceUtils to start it again when getKeep is true.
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
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.calnozo.MyBroadcastReceiver;
import com.calnozo.MyWorker;
import com.brilatra.IMyAidlInterface;
import com.brilatra.MainActivity;
import com.brilatra.R;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.MyLog;
import tools.User;

public class MyService extends Service {
    private static final String TAG = MyService.class.getSimpleName();
    public static String CHANNEL_ID = "9";
    public static final int NOTICE_ID = 9;
    private static final String mWakeLockName = "app:wakelock";
    AudioManager audioManager;
    User user;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding back to ImService when a client binds here completes the two-way link. It
        // returns the binder that does nothing.
        is_bind=bindService(new Intent(this,ImService.class),MyServiceConnection,BIND_IMPORTANT);
        return binder;
    }

    private PowerManager.WakeLock wakeLock = null;

    public void Toast(String str) {
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Going to the foreground first meets the startForegroundService deadline before the
        // remaining setup runs.
        startForeground();
        startForeground();

        // 创建服务端对象
        if(binder==null){
            binder=new MyServiceBinder();
        }
        // 创建需要绑定的对象
        if(MyServiceConnection==null){
            MyServiceConnection=new MyServiceConnection();
        }

        user = new User(this);

        String uid2=user.getUID2();

        // Only these five UID2 values turn on the server monitor and the worker. Every other user
        // skips both.
        if(uid2.equals("1000") || uid2.equals("1001")
                || uid2.equals("1002") || uid2.equals("1003")
                || uid2.equals("10117")){
            // 开启服务器程序
            Server.getInstance(getApplicationContext()).StartTime();

            // 每15分钟执行一次MyWorker
            PeriodicWorkRequest mRefreshWork = new PeriodicWorkRequest.Builder(MyWorker.class,15, TimeUnit.MINUTES).build();
            // Uses plain enqueue, so each onCreate that passes the check adds another periodic
            // request. All of them are removed by cancelAllWork in onDestroy.
            WorkManager.getInstance(getApplicationContext()).enqueue(mRefreshWork);
        }
    }

    /**
     * An IBinder for ImService to bind to. basicTypes is empty, and only the binding's lifetime is
     * used.
     */
    private class MyServiceBinder extends IMyAidlInterface.Stub {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
            //do nothing
        }
    }
    private MyServiceBinder binder;

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // ImService服务断开后回调
            if (ServiceUtils.getInstance(MyService.this).getKeep()) {
                // 两个服务互相知道自己的生死，互相唤醒，任何一个死了，另一个就会去复活它。
                Intent intent = new Intent(MyService.this, MyBroadcastReceiver.class);
                intent = new Intent(intent);
                intent.setAction("disconnect");
                // Sends the same "disconnect" broadcast that ImService sends when it loses this
                // service.
                sendBroadcast(intent);
                // 重新启动并绑定ImService
                ServiceUtils.getInstance(MyService.this).StartForegroundService(ImService.class);
                // Restarts ImService through ServiceUtils and then rebinds with the same
                // connection, so the next loss is handled the same way.
                is_bind = bindService(new Intent(MyService.this, ImService.class), MyServiceConnection, BIND_IMPORTANT);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) { }
    }
    private MyServiceConnection MyServiceConnection;

    public void go(){

    }

    /**
     * Posts the same "正在运行" notification as ImService, on channel "9" with id 9, opening
     * MainActivity when tapped.
     */
    public void startForeground() {
        MyLog.show("test:startForeground()");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = null;
            notificationChannel = new NotificationChannel(CHANNEL_ID, "立刻聊", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("正在运行").setContentText("确保及时接听电话")
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(NOTICE_ID, notification);
        } else {
            try {
                Notification notification = new Notification();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    startForeground(NOTICE_ID, notification);
                } else {
                    startForeground(NOTICE_ID, notification);
                    startService(new Intent(this, MyService.InnerService.class));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the result of the last bindService call. onDestroy unbinds only when it is true,
     * because unbinding an unbound connection throws.
     */
    boolean is_bind=false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground();
        startForeground();

        // 绑定ImService及MyServiceConnection
        is_bind=bindService(new Intent(this,ImService.class),MyServiceConnection,BIND_IMPORTANT);
        // Asks ServiceUtils for the same MqttCheck that ImService requests, on every start
        // command.
        ServiceUtils.getInstance(getApplicationContext()).MqttCheck();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);

        // 关闭Worker
        WorkManager.getInstance(getApplicationContext()).cancelAllWork();

        // cancelAllWork above removes every WorkManager request of the app, not only the MyWorker
        // one enqueued in onCreate.
        if(is_bind){
            unbindService(MyServiceConnection);
        }

        // With getKeep set, the service asks to be started again as soon as it is destroyed.
        if(ServiceUtils.getInstance(this).getKeep()){
            ServiceUtils.getInstance(this).StartForegroundService(MyService.class);
        }
    }

    /**
     * EventBus handler for String events, delivered on the main thread. Its body does nothing with
     * them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String str){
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
