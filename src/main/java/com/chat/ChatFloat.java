/*
 * Shows a draggable floating box over the current activity during a chat, with a time label, and
 * opens the chat screen when tapped. init inflates the layout over the activity's content,
 * restores the saved position and leaves the box invisible until show is called. Dragging clamps
 * the box to the screen and stores its margins in MyActivity.x and MyActivity.y, which setPos
 * reads back, so the position carries across activities. close detaches the view and clears the
 * shared instance, so the next getInstance builds a fresh one.
 */
package com.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;
import com.my.MyActivity;

public class ChatFloat {

    RelativeLayout root;
    View view;
    Context context;
    TextView c_second;
    LinearLayout box;
    private int lastX, lastY;
    //创建静态实例
    public static ChatFloat instance;
    Activity activity;
    public ChatFloat(Context context){
        this.context = context;
        activity = (Activity)context;
        init();
    }
    //获取实例的公有方法
    public static ChatFloat getInstance(Context context){
        // Contexts are compared by reference, so a call from any other activity builds a new
        // instance attached to that activity's window.
        if(instance == null || instance.context != context){
            //如果没有，或属于另一个页面，则创建一个实例
            instance = new ChatFloat(context);
        }
        return instance;
    }


    //按下时间，用于判断点击
    long touchDownTime;
    /**
     * Every event returns false, so the view's own touch handling still runs; MOVE and UP keep
     * arriving here only if the view itself consumes ACTION_DOWN.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener(){
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = System.currentTimeMillis();
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Deltas use raw screen coordinates against the previous event, and
                    // lastX/lastY are reset after each move, so each step adds only the motion
                    // since the last event.
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    int x = v.getLeft() + dx;
                    int y = v.getTop() + dy;
                    RelativeLayout.LayoutParams l =  (RelativeLayout.LayoutParams)box.getLayoutParams();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // Example limits: with heightPixels 1920, box height 200 and density 3, 30 dp
                    // is 90 px and the top margin stops at 1630; with width 1080 and box width 300
                    // the left margin stops at 780.
                    int screenHeight = dm.heightPixels - box.getHeight()
                            - dip2px(30);//减按钮栏与顶部距离
                    int screenWidth = dm.widthPixels - box.getWidth();
                    x = (x > 0) ? x : 0;
                    y = (y > 0) ? y : 0;
                    x = (x < screenWidth) ? x : screenWidth;
                    y = (y < screenHeight) ? y : screenHeight;
                    l.leftMargin = x;
                    l.topMargin = y;
                    //保存坐标位置
                    MyActivity.x = x;
                    MyActivity.y = y;

                    box.setLayoutParams(l);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is any gesture released within 300 ms of ACTION_DOWN, however far it
                    // moved.
                    if (System.currentTimeMillis()-touchDownTime<=300){

                        //如果挂了
                        if(ChatService.state.equals("finish") || ChatService.state.equals("init")){
                            close();
                        }

                        //只有在聊天中才打开
                        if(!ChatService.state.equals("finish") && !ChatService.state.equals("init")){
                            Intent intent = new Intent(context,ChatActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                    break;
            }
            return false;
        }
    };

    public void show(String time){
        root.setVisibility(View.VISIBLE);
        //更新时间
        c_second.setText(time);
    }



    public void setPos(){
        //显示到以前的点
        RelativeLayout.LayoutParams l =  (RelativeLayout.LayoutParams)box.getLayoutParams();
        l.leftMargin = MyActivity.x;
        l.topMargin = MyActivity.y;
        box.setLayoutParams(l);

    }


    public void init(){
        view = LayoutInflater.from(context).inflate(R.layout.float_window, null, false);
        activity.getWindow().addContentView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        c_second = (TextView)view.findViewById(R.id.c_second);
        root = (RelativeLayout)view.findViewById(R.id.root);
        box = (LinearLayout)view.findViewById(R.id.box);
        box.setOnTouchListener(touchListener);

        //显示到以前记录的点
        setPos();
        root.setVisibility(View.INVISIBLE);
    }

    public void close(){
        if (view != null) {
            if (view.getParent() != null) {
                ViewGroup vg = (ViewGroup) view.getParent();
                vg.removeView(view);
            }
        }
        // The shared reference is cleared only if it still points here, so closing an older
        // instance does not drop a newer one.
        if (instance == this) instance = null;
    }


    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 30 dp at density 2.75 is 82.5
        // + 0.5, giving 83.
        return (int) (dpValue * scale + 0.5f);
    }
}
