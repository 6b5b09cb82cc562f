/*
 * A vertical picker that draws its entries as rows around a highlighted middle row and changes the
 * selection as the user drags. onTouchEvent turns drag distance into index steps plus a leftover
 * offset, and onDraw uses that offset to shift all rows. The offset returns to zero when the
 * finger lifts, so the selected entry snaps back to the middle.
 */
package com.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮选择器：上下拖动选择，中间一行为选中项，选中项改变时通知 OnWheelChangedListener。
 */
public class WheelView extends View {
	static final int VISIBLE_ITEMS = 5;
	CharSequence[] entries = new CharSequence[0];
	int currentIndex = 0;
	float offset = 0; // 拖动中的偏移
	float lastY;
	OnWheelChangedListener listener;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setEntries(CharSequence... entries) {
		this.entries = entries;
		// The index is kept when it still fits the new list, otherwise it resets to the first
		// entry; an empty list also leaves it at 0.
		if (currentIndex >= entries.length) {
			currentIndex = 0;
		}
		invalidate();
	}

	// 下标越界(滚轮隐藏或为空)时返回空串
	public CharSequence getItem(int index) {
		if (index < 0 || index >= entries.length) {
			return "";
		}
		return entries[index];
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (index >= 0 && index < entries.length) {
			currentIndex = index;
			invalidate();
		}
	}

	public void setOnWheelChangedListener(OnWheelChangedListener listener) {
		this.listener = listener;
	}

	int itemHeight() {
		// A fifth of the height, at least 1, so the arithmetic holds before layout has given the
		// view a height.
		return Math.max(getHeight() / VISIBLE_ITEMS, 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			// Stops scrolling parents from taking the drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += ev.getY() - lastY;
			lastY = ev.getY();
			int h = itemHeight();
			int old = currentIndex;
			// A downward drag past half a row selects the previous entry: with 50 px rows an
			// offset of 30 moves to index-1 and leaves an offset of -20.
			while (offset > h / 2f && currentIndex > 0) {
				currentIndex--;
				offset -= h;
			}
			while (offset < -h / 2f && currentIndex < entries.length - 1) {
				currentIndex++;
				offset += h;
			}
			// 到头后不再拖动
			offset = Math.max(-h / 2f, Math.min(h / 2f, offset));
			// Fires once per move event with the first and last index, even when several rows
			// passed.
			if (old != currentIndex && listener != null) {
				listener.onChanged(this, old, currentIndex);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = itemHeight();
		float center = getHeight() / 2f;
		paint.setColor(Color.parseColor("#DDDDDD"));
		canvas.drawLine(0, center - h / 2f, getWidth(), center - h / 2f, paint);
		canvas.drawLine(0, center + h / 2f, getWidth(), center + h / 2f, paint);
		// One extra row beyond the visible five is drawn on each side, so rows sliding in during a
		// drag are not cut off.
		for (int i = currentIndex - VISIBLE_ITEMS / 2 - 1; i <= currentIndex + VISIBLE_ITEMS / 2 + 1; i++) {
			if (i < 0 || i >= entries.length) continue;
			float y = center + (i - currentIndex) * h + offset;
			boolean cur = i == currentIndex;
			paint.setColor(Color.parseColor(cur ? "#333333" : "#AAAAAA"));
			paint.setTextSize(h * (cur ? 0.5f : 0.42f));
			// Subtracting the mean of ascent and descent centers the glyphs vertically on y.
			canvas.drawText(entries[i].toString(), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}
}
