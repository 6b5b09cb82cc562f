/*
 * A ViewPager subclass that only forwards its constructor arguments and adds no behaviour of its
 * own.
 */
package com.elmetec;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * 表情面板的分页容器。
 */
public class FacePager extends ViewPager {

    public FacePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
