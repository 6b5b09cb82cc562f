/*
 * RelativeLayout that always lays out as a square. It records the default size, reads back the
 * width, and passes that width as an EXACTLY spec for both dimensions to the normal measure pass,
 * so height follows width.
 */
package com.elmetec;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 表情布局，按宽度测量为正方形.
 */
public class FaceLayout extends RelativeLayout{

	public FaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FaceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This first measurement exists only so getMeasuredWidth has a value to read.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
		                getDefaultSize(0, heightMeasureSpec));
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int childWidthSize = w;
		// For example, a parent width of 120 px measures the layout and its children as 120 by
		// 120.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
		                MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
