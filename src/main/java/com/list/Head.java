/*
 * Pull-to-refresh header with a text label and an icon. It moves by changing its own top padding
 * (list mode) or top margin (scroll mode), and Anim calls setHeadTop or setHeadTop2 on every
 * frame. The setPull methods show the pull image and rotate it to one of two positions, and
 * FirstLoad shows the loading image and spins it. Only the AttributeSet constructor inflates the
 * layout, so text, icon and root stay null after the one-argument constructor.
 */
package com.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class Head extends RelativeLayout {
    public int img_pull= R.drawable.pull;
    public int img_loading=R.drawable.loading;

    public String type="listview";
    /**
     * Top padding that FirstLoad applies in "listview" mode, 60 by default.
     */
    public int limit=60;
    public Context context;
    public TextView text;
    public ImageView icon;

    public RelativeLayout root;
    public Head(Context context) {
        super(context);
        this.context=context;
    }

    public Head(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.list_head,this,true);
        this.text=(TextView) this.findViewById(R.id.head_text);
        this.icon=(ImageView) this.findViewById(R.id.head_icon);
        this.root=(RelativeLayout) this.findViewById(R.id.root);
    }

    public void setLimit(int limit){
        this.limit=limit;
    }

    public void setType(String type){
        this.type=type;
    }

    public void FirstLoad(){
        // Only list mode pushes the header down to limit so the spinner shows during the first
        // load; other types keep their current position.
        if (this.type.equals("listview")){
            this.setHeadTop(this.limit);
        }
        this.icon.setImageResource(this.img_loading);
        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.round_loading); // 加载动画
        LinearInterpolator lin = new LinearInterpolator(); // 设置插值器
        anim.setInterpolator(lin);
        this.icon.startAnimation(anim);
        anim.startNow();
        this.text.setText("加载中");
    }

    public void setPullUp(){
        this.text.setText("松开刷新");
        this.icon.setImageResource(this.img_pull);
        // Rotates the arrow by -180 degrees around its centre over 200 ms and holds the end pose.
        // setAnimation only attaches the animation, so startNow starts it.
        RotateAnimation rotate=new RotateAnimation(0,-180, RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new DecelerateInterpolator());
        this.icon.setAnimation(rotate);
        rotate.startNow();
    }

    public void setPullReady(){
        this.text.setText("下拉刷新");
        this.icon.setImageResource(this.img_pull);
        // A 0-to-0 rotation lasting 1 ms with fill-after replaces any rotation still held, which
        // sets the arrow back to its upright pose at once.
        RotateAnimation rotate=new RotateAnimation(0,0, RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
        rotate.setDuration(1);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new DecelerateInterpolator());
        this.icon.setAnimation(rotate);
        rotate.startNow();
    }

    public void setPullDown(){
        this.text.setText("下拉刷新");
        this.icon.setImageResource(this.img_pull);
        // The reverse of setPullUp: it turns the arrow from -180 back to 0.
        RotateAnimation rotate=new RotateAnimation(-180,0, RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new DecelerateInterpolator());
        this.icon.setAnimation(rotate);
        rotate.startNow();
    }

    public void setHeadTop(int top){
        // This replaces all four paddings, so left, right and bottom become 0. Negative tops are
        // allowed here, unlike setHeadTop2.
        this.setPadding(0,top,0,0);
    }


    public void setHeadTop2(int top){
        // Negative values are clamped to zero, so the margin never pulls the header upward.
        if (top<=0){
            top=0;
        }
        // The cast needs layout params from a parent that uses margin params; setLayoutParams
        // makes the new margin take effect.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        layoutParams.setMargins(0,top,0,0);
        setLayoutParams(layoutParams);
    }
}
