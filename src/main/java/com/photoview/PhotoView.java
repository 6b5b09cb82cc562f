/*
 * Image view with optional zoom; until enable() is called it behaves as a normal ImageView. Pinch
 * scaling switches to the MATRIX scale type and tracks the total zoom in scale, capped at 4, and
 * dragging moves the matrix only while zoomed in. reset returns to FIT_CENTER. It runs on a double
 * tap, when a new bitmap arrives while the zoom is not 1, and when a release leaves the zoom below
 * 1.
 */
package com.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 大图浏览：enable() 后可双指缩放(1~4 倍)、放大后拖动，双击还原。
 */
public class PhotoView extends ImageView {
	boolean enable = false;
	float scale = 1;
	Matrix matrix = new Matrix();
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enable() {
		enable = true;
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				if (getScaleType() != ScaleType.MATRIX) {
					// 从当前(FIT_CENTER)的显示位置开始缩放
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
					// scale counts from the fitted size, so the cap is relative to how the image
					// first appeared.
					scale = 1;
				}
				// Cap the step so scale never passes 4: at scale 3, a factor of 1.5 becomes 4/3.
				// Shrinking has no floor here; a release below 1 resets instead.
				float f = Math.min(d.getScaleFactor(), 4 / scale);
				scale *= f;
				matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale <= 1) return false;
				matrix.postTranslate(-dx, -dy);
				setImageMatrix(matrix);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				reset();
				return true;
			}
		});
	}

	public void reset() {
		scale = 1;
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (scale != 1) reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!enable) return super.onTouchEvent(ev);
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		if (ev.getAction() == MotionEvent.ACTION_UP && scale < 1) reset();
		// 放大时不让翻页
		getParent().requestDisallowInterceptTouchEvent(scale > 1 || ev.getPointerCount() > 1);
		return true;
	}
}
