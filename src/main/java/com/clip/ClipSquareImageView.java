/*
 * Lets the user drag and pinch an image under a fixed crop frame, then cuts out the part inside
 * the frame. One matrix maps the image onto the view. init() sets it so the image covers the frame
 * and is centred, touch and scale gestures change it, and fix() pulls it back after every change
 * so the image never shrinks below the frame or leaves it. clip() inverts the same matrix to turn
 * the frame into bitmap pixels.
 */
package com.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 裁剪图片：中间是比例为 宽:高 的裁剪框(默认 1:1)，图片可拖动、双指缩放，
 * 始终盖满裁剪框；clip() 返回框内的图片。
 */
public class ClipSquareImageView extends ImageView {
	/**
	 * Frame aspect ratio as width to height; for example 3, 4 gives a 3:4 frame.
	 */
	int weightW = 1, weightH = 1;
	RectF border = new RectF();
	Matrix matrix = new Matrix();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	ScaleGestureDetector scaleDetector;
	float lastX, lastY;

	public ClipSquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Needed so that the matrix set through setImageMatrix is used for drawing.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Scales around the pinch centre, then fix() restores full cover of the frame.
				matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				fix();
				return true;
			}
		});
	}

	public void setBorderWeight(int w, int h) {
		weightW = w;
		weightH = h;
		init();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new bitmap or a new layout recomputes the frame and the matrix, dropping any pan or
		// zoom done so far.
		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) init();
	}

	// 按视图大小放好裁剪框，图片缩放到刚好盖满裁剪框并居中
	void init() {
		// There is nothing to place until the view has been laid out and has an image; later
		// onLayout or setImageBitmap calls try again.
		if (getWidth() == 0 || getDrawable() == null) return;
		float margin = getWidth() / 15f;
		float w = getWidth() - 2 * margin;
		float h = w * weightH / weightW;
		// Example: a 300x300 view with a 3:4 frame gives margin 20, w 260 and h 346.7. That is too
		// tall for 260, so h becomes 260 and w becomes 195.
		if (h > getHeight() - 2 * margin) {
			h = getHeight() - 2 * margin;
			w = h * weightW / weightH;
		}
		border.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		int dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
		// The larger of the two ratios makes both sides cover the frame. A 520x1040 image in a
		// 260x260 frame gets max(0.5, 0.25) = 0.5 and shows at 260x520.
		float s = Math.max(w / dw, h / dh);
		matrix.setScale(s, s);
		matrix.postTranslate((getWidth() - dw * s) / 2, (getHeight() - dh * s) / 2);
		setImageMatrix(matrix);
	}

	// 图片不能小于裁剪框，也不能移出裁剪框
	void fix() {
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(r);
		// Scaling by the larger shortfall around the frame centre restores cover. The bounds are
		// mapped again because that scale moved them.
		if (r.width() < border.width() || r.height() < border.height()) {
			float s = Math.max(border.width() / r.width(), border.height() / r.height());
			matrix.postScale(s, s, border.centerX(), border.centerY());
			r.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			matrix.mapRect(r);
		}
		float dx = 0, dy = 0;
		// With the image at least as large as the frame, at most one side per axis can be inside
		// the frame, so each axis needs a single shift.
		if (r.left > border.left) dx = border.left - r.left;
		if (r.right < border.right) dx = border.right - r.right;
		if (r.top > border.top) dy = border.top - r.top;
		if (r.bottom < border.bottom) dy = border.bottom - r.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getDrawable() == null) return true;
		scaleDetector.onTouchEvent(ev);
		// One finger drags. With several fingers, only the scale detector moves the image, and the
		// first pointer becomes the next drag origin.
		if (ev.getPointerCount() == 1) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
				fix();
			}
			// Also recorded on the down event, so the first move is measured from where the finger
			// landed.
			lastX = ev.getX();
			lastY = ev.getY();
		} else {
			lastX = ev.getX(0);
			lastY = ev.getY(0);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 裁剪框外半透明遮罩，框为白线
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#99000000"));
		// Four strips around the frame, leaving its inside clear.
		canvas.drawRect(0, 0, getWidth(), border.top, paint);
		canvas.drawRect(0, border.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, border.top, border.left, border.bottom, paint);
		canvas.drawRect(border.right, border.top, getWidth(), border.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		canvas.drawRect(border, paint);
	}

	public Bitmap clip() {
		// Requires the image to be a BitmapDrawable, which is what setImageBitmap gives.
		Bitmap bm = ((BitmapDrawable) getDrawable()).getBitmap();
		Matrix inverse = new Matrix();
		// The inverse maps the frame from view coordinates into bitmap pixels; the rounded
		// rectangle is then clamped to the bitmap's edges.
		matrix.invert(inverse);
		RectF r = new RectF(border);
		inverse.mapRect(r);
		int x = Math.max(0, Math.round(r.left)), y = Math.max(0, Math.round(r.top));
		int w = Math.min(bm.getWidth() - x, Math.round(r.width()));
		int h = Math.min(bm.getHeight() - y, Math.round(r.height()));
		return Bitmap.createBitmap(bm, x, y, w, h);
	}
}
