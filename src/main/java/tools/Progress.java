/*
 * Draws a circular progress ring: a pale full circle with a darker arc over it. The arc starts at
 * the top and runs clockwise, and pos sets its sweep in degrees.
 */
package tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Progress extends View{

	public float pos;
	private Paint paint = new Paint(); 
	
	public Progress(Context context){ 
		super(context); 
		pos = 0;
	}
	
	public Progress(Context context, AttributeSet attrs){
		super(context, attrs);
		// Views inflated from XML start with a 5 degree sweep, while views created in code start
		// empty.
		pos = 5;
	}
	
	public void setPos(float p){ 
		// invalidate schedules onDraw so the new sweep appears; setPos(180) draws a half ring.
		pos = p; 
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		int center = this.getWidth() / 2; //得到圆心（X坐标）
		// The ring sits 260 px inside each side edge; a view 1080 px wide gives center 540 and
		// radius 280.
		int radius = center - 260; // 得到圆的半径
		int cy=this.getHeight() / 2;
		paint.setStrokeWidth(30); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		// 用于定义的圆弧的形状和大小的界限
		RectF oval = new RectF (center - radius, cy - radius, center + radius, cy + radius);
		paint.setColor(Color.parseColor("#C3E0ED")); // 设置圆环的颜色 
		canvas.drawCircle(center, cy, radius, paint); // 画出圆环
		paint.setColor(Color.parseColor("#098BC8")); // 设置圆环的颜色
		// A start angle of -90 is twelve o'clock, and a positive sweep runs clockwise.
		canvas.drawArc(oval, -90, pos, false, paint); //根据进度画圆弧
	}
	
}
