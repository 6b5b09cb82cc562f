/*
 * Clips the drawn image to a rounded rectangle, with a default radius of 8 dp, e.g. 16 px at
 * density 2.
 */
package com.my;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片(头像)：图片只画在圆角矩形里。
 */
public class MyImageView extends ImageView {
	public float radius;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius=8*getResources().getDisplayMetrics().density;
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF rect=new RectF(0, 0, getWidth(), getHeight());
		// Drawing into an offscreen layer means the DST_IN pass below trims only this image, not
		// what is already on the canvas.
		int layer=canvas.saveLayer(rect, null);
		super.onDraw(canvas);
		// 只保留圆角矩形内的部分
		canvas.drawRoundRect(rect, radius, radius, paint);
		canvas.restoreToCount(layer);
	}
}
