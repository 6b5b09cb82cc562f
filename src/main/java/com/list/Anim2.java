/*
 * Animates a LinearLayout's top padding between two values over 200 ms with deceleration, keeping
 * its left, right and bottom padding. Each frame's value is clamped at zero and then shifted up by
 * hide_height.
 */
package com.list;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class Anim2 extends Animation {
    public String type="listview";
    public int hide_height=140;

    private LinearLayout box;
    private final int delta;
    private final int from;

    public Anim2(LinearLayout foot, int from, int to) {
        this.box=foot;
        this.from = from;
        this.delta = to - from;
    }

    public void setHideHeight(int height){
        this.hide_height=height;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        setDuration(200);
        setFillAfter(true);
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int top = (int) (from + delta * interpolatedTime);

        Log.i("ttt","-------------"+top);

        // The clamp keeps the padding from going below minus hide_height.
        if (top<=0)top=0;
        int left=this.box.getPaddingLeft();
        int right=this.box.getPaddingRight();
        int bottom=this.box.getPaddingBottom();

        // Example: with hide_height 140, a top of 0 gives padding -140, which shifts the content
        // up by 140, and a top of 140 gives padding 0.
        this.box.setPadding(left,top-this.hide_height,right,bottom);

    }

}
