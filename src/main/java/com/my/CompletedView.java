/*
 * Draws a full light ring and, over it, a darker arc whose sweep follows progress.
 */
package com.my;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度(下载进度)，setProgress(0..100)。
 */
public class CompletedView extends View {
	int progress=0;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public CompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int progress){
		this.progress=progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the width; insetting the oval by half of it keeps the line
		// inside the view.
		float stroke=getWidth()/10f;
		paint.setStrokeWidth(stroke);
		RectF oval=new RectF(stroke/2, stroke/2, getWidth()-stroke/2, getHeight()-stroke/2);
		paint.setColor(Color.parseColor("#C3E0ED"));
		canvas.drawOval(oval, paint);
		// Then the arc: 3.6 degrees per progress unit, so 25 sweeps 90 degrees and 100 closes the
		// circle.
		paint.setColor(Color.parseColor("#098BC8"));
		// 从 12 点方向顺时针
		canvas.drawArc(oval, -90, 3.6f*progress, false, paint);
	}
}
