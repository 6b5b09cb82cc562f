/*
 * Rounded image whose radius is reset to half the shorter side before every draw.
 */
package com.my;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * 圆形头像。
 */
public class RoundImageView extends MyImageView {

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Set before super.onDraw reads it: a square becomes a circle, and a 100x60 view becomes a
		// pill with radius 30.
		radius=Math.min(getWidth(), getHeight())/2f;
		super.onDraw(canvas);
	}
}
