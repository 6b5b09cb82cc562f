/*
 * A marquee TextView that draws its text twice, with the second copy 100 px after the first. While
 * isStarting is true, it shifts both copies left by 1.5 px per frame and asks for a redraw after
 * each frame. onDraw relies on the paint, text and baseline set by init, so init must run first.
 * The scroll offset and the running flag survive state saving through SavedState.
 */
package com.my;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

public class AutoScrollTextView extends TextView {
	public final static String TAG = AutoScrollTextView.class.getSimpleName();
	private float textLength = 0f;// 文本长度
	private float viewWidth = 0f;
	/**
	 * Offset in pixels; it grows by 1.5 on each drawn frame while scrolling.
	 */
	private float step = 0f;// 文字的横向偏移
	private float y = 0f;// 文字的纵坐标
	private float temp_view_plus_text_length = 0.0f;// 用于计算的临时变量
	private float temp_view_plus_two_text_length = 0.0f;// 用于计算的临时变量
	public boolean isStarting = false;// 是否开始滚动
	private Paint paint = null;// 画笔
	// 文本内容
	private String text = "";

	public AutoScrollTextView(Context context) {
		super(context);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	float width;

	@Override
	public void onDraw(Canvas canvas) {
		width = this.getMeasuredWidth();
		// Gap in pixels between the end of the first copy and the start of the second.
		float position = 100;
		// 第二份文字的横坐标，按本次绘制前的偏移计算
		float secondX = -step + textLength + position;
		// 绘制文字
		canvas.drawText(text, -step, y, paint);
		canvas.drawText(text, secondX, y, paint);
		if (!isStarting) {
			return;
		}
		step = (float) (step + 1.5);
		// Once the second copy reaches the left edge it stands where the first began, so resetting
		// step makes the loop seamless; e.g. with text 300 px wide, secondX = -step + 400, which
		// reaches 0 or below once step is just past 400, and step returns to 0.
		if (secondX <= 0)
			step = 0;
		// Asks for the next frame, so the loop continues until stopScroll makes the early return
		// above end it.
		invalidate();
	}

	/**
	 * 初始化
	 */
	public void init(WindowManager windowManager) {
		paint = getPaint();

		text = getText().toString();
		textLength = paint.measureText(text);
		viewWidth = getWidth();
		// getWidth is 0 before layout, so the display width is used instead.
		if (viewWidth == 0) {
			if (windowManager != null) {
				Display display = windowManager.getDefaultDisplay();
				viewWidth = display.getWidth();
			}
		}

		step = 0;//初始化步长
		temp_view_plus_text_length = viewWidth + textLength;
		temp_view_plus_two_text_length = viewWidth + textLength * 2;
		// The text size plus the top padding places the baseline just below the padding.
		y = getTextSize() + getPaddingTop();
	}

	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.step = this.step;
		ss.isStarting = this.isStarting;
		return ss;
	}

	public void onRestoreInstanceState(Parcelable state) {
		// States from other sources go straight to TextView.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.step = ss.step;
		this.isStarting = ss.isStarting;
	}

	public static class SavedState extends BaseSavedState {
		public float step = 0.0f;
		public boolean isStarting = false;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			boolean[] b = new boolean[1];
			// Reads the fields in the order writeToParcel writes them: the flag array first, then
			// step.
			in.readBooleanArray(b);
			isStarting = b[0];
			step = in.readFloat();
		}

		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeBooleanArray(new boolean[] { isStarting });
			out.writeFloat(step);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * 开始滚动
	 */
	public void startScroll() {
		isStarting = true;
		invalidate();
	}

	/**
	 * 停止滚动
	 */
	public void stopScroll() {
		isStarting = false;
		invalidate();
	}

}
