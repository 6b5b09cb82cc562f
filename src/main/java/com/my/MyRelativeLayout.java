/*
 * RelativeLayout that measures itself as a square, with each side equal to the width it is given.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize(0, spec) takes the spec's size for AT_MOST and EXACTLY and 0 for
		// UNSPECIFIED, so an unspecified width gives a 0x0 layout.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		
		int childWidthSize = getMeasuredWidth();
		getMeasuredHeight();
		
		// square: height follows width
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		
		// The same EXACTLY width spec is used as both width and height, so a 300 px width lays the
		// children out in 300x300.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
