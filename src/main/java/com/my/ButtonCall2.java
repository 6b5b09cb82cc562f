/*
 * Keeps the base button but adds 12 dp padding on every side and 16 sp title text.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 通话界面的文字按钮(确认挂断、重新连接)，没有图标。
 */
public class ButtonCall2 extends ButtonCall {

	public ButtonCall2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 dp in pixels, e.g. 36 at density 3.
		int p=(int) (12*getResources().getDisplayMetrics().density);
		setPadding(p, p, p, p);
		title.setTextSize(16);
	}
}
