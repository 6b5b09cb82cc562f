/*
 * Monitors a backend server from inside the app. Once StartTime runs, a Timer posts TIME to a
 * main-thread Handler every second, and every tenth tick starts an HTTP check on a new thread.
 * That thread stores the body in response and posts CHECK, so check2 reads it back on the main
 * thread. Any body other than "ok" counts as a failure and wakes the screen. From the second
 * failure in a row it also plays R.raw.line and vibrates, and an "ok" resets the count. One
 * instance is shared through getInstance and holds the first Context given to it.
 */
package com.like.im;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.calnozo.Play;
import com.brilatra.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tools.MyLog;
import tools.MyToast;
import tools.myURL;

// 服务器守护，每10秒检查一次服务器
public class Server{
    private static Server instance;
    /**
     * Later calls ignore their Context argument. MyService passes the application context, which
     * outlives any activity.
     */
    public static Server getInstance(Context context){
        if(instance==null){
            synchronized (Server.class){
                instance=new Server(context);
            }
        }
        return instance;
    }

    /**
     * Handler message codes: TIME for a timer tick and CHECK for a finished request. Code -1 shows
     * an error toast.
     */
    static final int TIME=1;
    static final int CHECK=2;
    Timer timer;
    TimerTask task;
    Vibrator vibrator;

    String response="";
    public String state="ok";
    public String time="";
    /**
     * second counts ticks from 0 to 599 and then wraps. fail counts consecutive non-"ok"
     * responses.
     */
    int second=0,fail=0;

    Context context;
    public Server(Context c){
        context=c;
    }

    /**
     * Bound to the Looper of the thread that constructs Server; MyService constructs it from
     * onCreate on the main thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
                case TIME:
                    Time();
                    break;

                case CHECK:
                    check2();
                    break;

                case -1:
                    MyToast.show(context,"错误");
                    log("无网络");
                    break;
            }
        }
    };

    public void StartTime(){
        // Resetting to 0 makes the first tick run a check at once.
        second=0;

        // A cancelled Timer cannot be rescheduled, and a TimerTask can be scheduled only once, so
        // both are dropped here and rebuilt below.
        StopTime();

        if (timer == null) {
            timer = new Timer();
        }
        if(task==null){
            task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(TIME);
                }
            };
        }
        // Delay 0 and period 1000 ms: the first tick fires immediately, then one fires every
        // second on the Timer thread.
        if (null != timer && null != task)
            timer.schedule(task, 0, 1000); // 每1秒执行一次
    }

    public void StopTime(){
        if (timer != null) {
            timer.cancel();  //将原任务从队列中移除
            timer = null;
        }
        if (task != null) {
            task.cancel();  //将原任务从队列中移除
            task = null;
        }
    }

    /**
     * Each tick updates time and then checks every tenth second. Ticks 0, 10, 20 … run a check. At
     * 600 second wraps to 0, and 600 is a multiple of 10, so checks stay 10 seconds apart.
     */
    public void Time(){
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss");
        time=simpleDateFormat.format(new Date());

        // 10秒检查一次
        if(second%10==0){
            check();
            SendFloatWindow("check");
        }

        SimpleDateFormat simpleDateFormat2=new SimpleDateFormat("HH:mm:ss");
        String time2=simpleDateFormat2.format(new Date());

        second++;
        if(second>=10*60){
            second=0;
        }
    }

    /**
     * getRunningTasks(1) returns at most the front task. Its top activity's class name is logged.
     */
    public void show(){
        //获取ActivityManager
        ActivityManager manager;
        manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获得当前运行的task(任务)
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        if (!taskInfo.isEmpty()){
            //找到任务栈顶的activity，也就是在最前面显示的，最上层的
            ComponentName cn = taskInfo.get(0).topActivity;
            MyLog.show("当前系统Activity：" +  cn.getClassName());
        }
    }

    public void Vibrate(){
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Alternating off/on times in ms: wait 0, then five 500 ms pulses separated by 1000 ms
        // pauses, 6500 ms in all. The -1 means the pattern plays once.
        long [] pattern1 = {0,500,1000,500,1000,500,1000,500,1000,500};             //重复其索引为1的位置开始的模式，-1为不重复
        vibrator.vibrate(pattern1, -1);
    }

    public void VibrateStop(){
        // vibrator stays null until Vibrate has run once.
        if (vibrator!=null){
            vibrator.cancel();
        }
    }

    public void check(){
        state="check";
        // Sends the time from the latest tick. For example, at 14:05:30 the URL ends in
        // "api/server/check.jsp?time=14:05:30".
        String url=context.getString(R.string.server_api)+"api/server/check.jsp?time="+time;
        Log.e("---",url);
        new Thread(){
            public void run(){
                response=myURL.getURL(url);
                Log.e("--","server-"+response);

                handler.sendEmptyMessage(CHECK);
            }
        }.start();
    }

    public void check2(){
        log("check2:"+response);
        SendFloatWindow(response+"-"+fail);
        // Example: fail 0 and a bad reply give fail 1, which only wakes the screen. A second bad
        // reply gives fail 2, which adds sound and vibration, and each later bad reply repeats
        // both.
        if(!response.equals("ok")){
            fail++;

            wake();

            // 连续失败2次
            if(fail>=2){
                Play.getInstance(context).play(R.raw.line);
                Vibrate();
            }
        }else {
            if (response.equals("ok")){
                fail=0;
                state="ok";
                SendFloatWindow("ok");
            }
        }
    }

    public void wake(){
        wakeUpAndUnlock();
    }

    public void log(String str){
        Log.e("-","server-"+str);
    }

    @SuppressLint("InvalidWakeLockTag")
    public void wakeUpAndUnlock() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag")
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "app:bright");
        //点亮屏幕
        wl.setReferenceCounted(false);
        wl.acquire(10000);
        wl.release();
        KeyguardManager km= (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        //解锁
        kl.reenableKeyguard();
        kl.disableKeyguard();
    }

    /**
     * Receives the status strings "check", response plus "-" plus fail, and "ok". The body is
     * empty, so they go nowhere.
     */
    public void SendFloatWindow(String string){
    }
}
