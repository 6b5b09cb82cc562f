/*
 * Animates a Head's top offset between two values over 200 ms with a decelerating curve, writing
 * each frame's value into the Head instead of transforming the view. The type picks where the
 * value goes: "listview" sets top padding through setHeadTop and "scrollview" sets top margin
 * through setHeadTop2.
 */
package com.list;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class Anim extends Animation {
    public String type="listview";

    private Head head;
    private final int delta;
    private final int from;

    public Anim(Head head, int from, int to) {
        this.head=head;
        this.from = from;
        this.delta = to - from;
    }

    public void setType(String type){
        this.type=type;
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
        // Example: from 0 to 60 at interpolated time 0.5 gives 30; the int cast drops any
        // fraction.
        int top = (int) (from + delta * interpolatedTime);
        if (this.type.equals("listview")){
            this.head.setHeadTop(top);
        }
        if (this.type.equals("scrollview")){
            this.head.setHeadTop2(top);
        }
    }

}
