/*
 * Collects chat-side helpers: an on-screen log, the end-of-call flow, delayed cleanup and a server
 * lookup shown in an alert. Work from other threads reaches the UI through handler messages, while
 * delayed jobs go through handler2, created lazily by getHandler. Finish with arguments closes any
 * open finish screen, vibrates, wakes the screen, silences playback and starts a new finish screen
 * with the call details; the no-argument Finish schedules the cleanup runnable three seconds
 * later.
 */
package com.chat;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.EditText;

import com.calnozo.Mqtt;
import com.calnozo.Play;
import com.like.im.ServiceUtils;
import com.ralvatia.MsgNotice;
import com.my.Load;

import java.util.ArrayList;

import tools.Alert;
import tools.App;
import tools.User;
import tools.myURL;

public class ChatUtils {

    Context context;
    User user;
    String response = "";
    int num = 0;
    ArrayList<String> array = new ArrayList<>();
    public Handler handler2;
    String role;

    EditText c_log;



    final static int LOG = 1;
    final static int REVIEW = 2;

    /**
     * Created on the thread that builds this object, so LOG, REVIEW and -1 messages are handled
     * there; that is what lets Log and Review be called from worker threads.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOG:
                    String log = msg.obj.toString();
                    Log2(log);
                    break;
                case -1:
                    Load.close();
                    user.NetError();
                    break;
                case REVIEW:
                    Review2();
                    break;



            }
        }
    };

    Runnable runnable_finish = new Runnable() {
        @Override
        public void run() {

            // Only the user role also closes the long-lived Mqtt link and stops all services;
            // every role then stops the call timer and clears call notices.
            if(role.equals("user")){
                //挂机后关闭长链
                Mqtt.getInstance(context).close();
                ServiceUtils.getInstance(context).ForceStopAllService();
                ServiceUtils.getInstance(context).StopChatTimeService();
                Mqtt.getInstance(context).close();
            }


            //停止通话计时服务
            ServiceUtils.getInstance(context).StopChatTimeService();

            //清除所有通话的未读通知
            MsgNotice.getInstance(context).clearCall();

        }
    };


    public ChatUtils(Context context) {
        this.context = context;
        user = new User(context);

        role = user.getCookie("role");
        // A missing role cookie falls back to "user", so the full cleanup in runnable_finish
        // applies.
        if(role==null) role="user";
    }

    public ChatUtils(Context context, EditText c_log) {
        this.context = context;
        this.c_log = c_log;
        user = new User(context);

        role = user.getCookie("role");
        if(role==null) role="user";
    }

    public void Log(String content) {
        Message message = new Message();
        message.what = LOG;
        message.obj = content;
        handler.sendMessage(message);
    }

    /**
     * Requires c_log, which only the two-argument constructor sets. The text is rebuilt newest
     * first with each line prefixed by its list index; once the list reaches 100 entries the
     * oldest is dropped after the text is built, so the text holds at most 100 lines and the list
     * keeps 99 between calls.
     */
    public void Log2(String content) {
        num++;
        array.add(content);
        String s = "";
        for (int i = array.size() - 1; i >= 0; i--) {
            s += i + "" + array.get(i) + "\r\n";
        }

        //清除100条之前的数据，防止多了卡
        if(array.size()>=100){
            array.remove(0);
        }

        c_log.setText(s);
        user.setCookie("chat_log", s);
    }

    public void show() {
        Alert.show(context, user.getCookie2("chat_log"));
    }


    /***********************************************************
     处理通话完成
     ***********************************************************/
    public void Finish(String callid, String uid2, String nick2, String head2, String role, int code, int state,
            String duration, String voice_check_act, String voice_check_id, String voice_check_msg) {


        //关闭其它界面
        if (ChatFinishActivity.chatFinishActivity != null) {
            ChatFinishActivity.chatFinishActivity.finish();
        }

        //震动，唤醒屏幕
        Vibrate();
        wakeUpAndUnlock();

        //停止播放声音
        Play.getInstance(context).PlayNoSound();

        //显示结束界面
        Intent intent = new Intent(context, ChatFinishActivity.class);

        //传参
        Bundle mBundle = new Bundle();
        mBundle.putString("callid", callid);
        mBundle.putString("uid2", uid2);
        mBundle.putString("nick2", nick2);
        mBundle.putString("head2", head2);
        mBundle.putString("role", role);
        mBundle.putString("log", role);
        mBundle.putString("voice_check_act", voice_check_act);
        mBundle.putString("voice_check_id", voice_check_id);
        mBundle.putString("voice_check_msg", voice_check_msg);
        mBundle.putString("duration", duration);
        intent.putExtras(mBundle);


        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);


    }


    //震动
    public void Vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {};
        vibrator.vibrate(pattern, -1);
    }


    public void VibrateWarn() {
        long[] pattern2 = {};
        Vibrator vibrator2 = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator2.vibrate(pattern2,-1);
    }

    //点亮屏幕并解锁
    public void wakeUpAndUnlock() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "brilatra:bright");
        // Not reference counted, so the single release frees the lock even though acquire set a
        // ten-second timeout.
        wl.setReferenceCounted(false);
        wl.acquire(10000);
        wl.release();
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        kl.reenableKeyguard();
        kl.disableKeyguard();
    }

    public void Finish() {
        Run(runnable_finish, 3000);
    }

    /**
     * Removing the pending copy first makes repeated calls within the delay collapse into one run,
     * timed from the last call; removal is skipped until handler2 exists.
     */
    public void Run(Runnable runnable, long time) {
        // 移除之前等待执行的同一个runnable
        if (handler2 != null) {
            handler2.removeCallbacks(runnable);
        }


        //延迟执行
        getHandler().postDelayed(runnable, time);

    }

    /**
     * The Handler binds to the looper of the thread making the first call, so that thread must
     * have one; later calls reuse it.
     */
    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }
        return handler2;
    }




    public void Review(final String voice_check_id) {
        Load.show(context);
        new Thread() {
            public void run() {
                String url = App.getServer() + "" + voice_check_id;
                Log.e("--", "url:" + url);
                response = myURL.get(url);

                // myURL.get signals failure with the literal "error"; response is written before
                // the message is sent, so Review2 on the handler thread reads the finished value.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(REVIEW);
                }

            }
        }.start();
    }

    public void Review2() {
        Load.close();
        Alert.show(context, response);
    }
}
