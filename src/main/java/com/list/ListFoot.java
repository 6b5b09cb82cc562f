/*
 * Footer with a loading icon. Start runs the round_loading animation on the icon at constant
 * speed, and Stop clears it and hides the icon. ListView builds one of these, adds it as the list
 * footer while more pages may come, and calls Stop just before removing it.
 */
package com.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilatra.R;

public class ListFoot extends RelativeLayout {
    public Context context;
    public ImageView icon;


    public ListFoot(Context context) {
        super(context);
        this.context=context;
    }

    public ListFoot(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.list_foot,this,true);
        this.icon=(ImageView) this.findViewById(R.id.foot_icon);
    }

    public void Start(){
        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.round_loading); // 加载动画
        LinearInterpolator lin = new LinearInterpolator(); // 设置插值器
        anim.setInterpolator(lin);
        this.icon.startAnimation(anim);
        anim.startNow();

    }

    public void Stop(){
        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.round_loading); // 加载动画
        LinearInterpolator lin = new LinearInterpolator(); // 设置插值器
        anim.setInterpolator(lin);

        // INVISIBLE hides the icon but keeps its space in the footer; Start does not change
        // visibility.
        this.icon.clearAnimation();
        this.icon.setVisibility(View.INVISIBLE);
    }


}
