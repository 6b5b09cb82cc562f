/*
 * Adds pull-to-refresh to the paging list by inserting a Head view as header row 0 and moving it
 * with the finger. A string state goes from ready to pull on a downward drag at the top, and to
 * loading when the finger is released past the head height. It passes through back while the head
 * animates away, then returns to ready. The click flag is false from the start of a pull until
 * that animation ends. A refresh ends through the Page2 and hideFoot overrides, which collapse the
 * head only in the loading state.
 */
package com.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

/**
 * 分页列表(com.list.ListView)加下拉刷新：第 0 行为 Head，下拉超过头部高度松开后重新加载第一页。
 */
public class MyListView extends ListView {

    // 下拉或刷新中为 false，适配器据此忽略点击
    public boolean click=true;

    Head head;
    int head_height;
    int firstY;
    String state="ready"; // ready-准备 pull-下拉中 loading-刷新中 back-头部收回中
    boolean full=false;   // 下拉是否超过头部高度

    public MyListView(Context context, AttributeSet attrs){
        super(context, attrs);
        head=new Head(context,attrs);
        // Specs of 0 mean UNSPECIFIED, which gives the head's natural height; a top offset of
        // minus that height hides it, e.g. a height of 120 gives -120.
        head.measure(0,0);
        head_height=head.getMeasuredHeight();
        head.setHeadTop(-head_height);
        addHeaderView(head);
    }

    // 单选或多选模式
    public void setMulyi(boolean multi){
        setChoiceMode(multi ? CHOICE_MODE_MULTIPLE : CHOICE_MODE_SINGLE);
    }

    public boolean ScrollTop(){
        // The list is at the top when row 0, the head, is first and starts at or below the list's
        // top edge; an empty list also counts.
        return getFirstVisiblePosition()==0 && (getChildCount()==0 || getChildAt(0).getTop()>=0);
    }

    // 按下时记下位置；子 View 接住按下事件时 onTouchEvent 收不到它
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction()==MotionEvent.ACTION_DOWN){
            firstY=(int) ev.getRawY();
            // 动画 fillAfter 会一直设置头部，下拉前先去掉
            if (state.equals("ready"))head.clearAnimation();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int y=(int) ev.getRawY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_MOVE:
                if (!state.equals("ready") && !state.equals("pull"))break;
                // The head follows half the finger distance: a 300 px drag gives 150.
                int top=(y-firstY)/2;
                if (state.equals("ready")){
                    // If the finger is not moving down or the list is not at the top, rebase
                    // firstY so the pull is measured from where it really begins.
                    if (top<=0 || !ScrollTop()){
                        firstY=y;
                        break;
                    }
                    state="pull";
                    click=false;
                }
                head.setHeadTop(top-head_height);
                // full changes only when the head height is crossed, so setPullUp and setPullDown
                // fire once per crossing.
                if (top>=head_height && !full){
                    full=true;
                    head.setPullUp();
                }
                if (top<head_height && full){
                    full=false;
                    head.setPullDown();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state.equals("pull")){
                    if (full){
                        state="loading";
                        full=false;
                        head.FirstLoad();
                        ReLoad();
                    }else{
                        // Released short of the head height: animate from the current top padding
                        // back to hidden.
                        Back(head.getPaddingTop());
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    // 头部收回
    public void Back(int from){
        state="back";
        Anim anim=new Anim(head,from,-head_height);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                head.setPullReady();
                state="ready";
                click=true;
            }
        });
        head.startAnimation(anim);
    }

    // 刷新结束(成功、无数据或出错都会走到 Page2/hideFoot)后收回头部
    public void Loaded(){
        // Only a refresh started here collapses the head; ordinary paging calls pass through.
        if (state.equals("loading")){
            head.icon.clearAnimation();
            Back(head.getPaddingTop());
        }
    }

    @Override
    public void Page2() {
        super.Page2();
        Loaded();
    }

    @Override
    public void hideFoot() {
        super.hideFoot();
        Loaded();
    }
}
