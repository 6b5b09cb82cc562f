/*
 * Shows a voice-chat screen that keeps the screen on and appears over the lock screen, with a line
 * of tips that scrolls to the next entry every five seconds. A background thread sleeps and posts
 * message 199, and the main-thread handler advances the view and the tip index; onDestroy stops
 * the loop through the volatile flag.
 */
package com.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.WindowManager;

import com.brilatra.R;
import com.my.AutoVerticalScrollTextView;
import com.my.MyActivity;

import tools.User;

public class ChatPcmActivity extends MyActivity {

    AutoVerticalScrollTextView c_tips;

    Context context;

    ChatRecord chatRecord;
    User user;

    private int number=0;

    /**
     * Volatile so the ticker thread sees the false written by onDestroy on the main thread.
     */
    private volatile boolean isRunning = true;

    private String[] strings = null;


    int tip_num = 0;//当前提示语条数
    String tips = "";

    private Handler handler = new Handler(){
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 199:
                    c_tips.next();
                    // The index wraps modulo the tip count: after initView shows entry 0, three
                    // tips cycle as 1, 2, 0, 1 and so on.
                    c_tips.setText(strings[(++number) % strings.length]);
                    break;
            }
        };
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.chat_pcm);
        context = this;
        user = new User(this);
        chatRecord = new ChatRecord(context);

        c_tips = (AutoVerticalScrollTextView) findViewById(R.id.c_tips);

        tips += "";
        tips += "严禁主动诱导对方聊天低俗,违者封号|";
        tips += "低素质骂人者，可挂电话后将其拉黑举报|";
        tips += "文明聊天，禁止聊低俗色情和其他违法内容";

        // Splitting on the escaped pipe yields three tips, since the last one has no trailing
        // separator.
        strings = tips.split("\\|");//添加多条提示语

        initView();

    }




    private void initView() {


        c_tips = (AutoVerticalScrollTextView) findViewById(R.id.c_tips);
        c_tips.setText(strings[0]);

        new Thread(){
            public void run() {

                while (isRunning) {

                    SystemClock.sleep(5000);
                    handler.sendEmptyMessage(199);
                }

            }

            ;
        }.start();

    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

}
