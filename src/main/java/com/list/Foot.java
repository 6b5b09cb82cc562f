/*
 * Footer view that inflates the list footer layout and runs the round_loading animation on its
 * icon at constant speed. Only the two-argument constructor inflates the layout and sets icon,
 * which SetLoading needs.
 */
package com.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilatra.R;

public class Foot extends RelativeLayout {
    public Context context;
    public ImageView icon;


    public Foot(Context context) {
        super(context);
        this.context=context;
    }

    public Foot(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.list_foot,this,true);
        this.icon=(ImageView) this.findViewById(R.id.foot_icon);
    }

    public void SetLoading(){
        // A new animation is loaded on each call; the linear interpolator keeps its speed even
        // instead of easing in and out.
        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.round_loading); // 加载动画
        LinearInterpolator lin = new LinearInterpolator(); // 设置插值器
        anim.setInterpolator(lin);
        this.icon.startAnimation(anim);
        anim.startNow();

    }


}
