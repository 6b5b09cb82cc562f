/*
 * Animates a view's LinearLayout height from one value to another over 200 ms with deceleration,
 * and keeps the final height afterwards. setView must be called before the animation runs, and
 * only the type "height" changes anything.
 */
package com.peldanex;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class MyAnim extends Animation
{
    private final int from;
    private final int delta;

    public String type = "";
    public View view;

    public MyAnim(String str, int from, int to) {
        super();
        this.type = str;
        this.from = from;
        this.delta = to - from;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        setDuration(200L);
        // 动画执行完毕后停在结束时的状态
        setFillAfter(true);
        // 设置一个插值器
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float time, Transformation t) {
        // time is the interpolated fraction from 0 to 1. For example, from 0 to 300 at time 0.5
        // gives 150.
        int v = (int) (from + delta * time);

        if (type.equals("height")) {
            // The cast requires the view's layout params to be LinearLayout.LayoutParams; any
            // other kind throws ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = v;
            view.setLayoutParams(layoutParams);
        }

    }

}
