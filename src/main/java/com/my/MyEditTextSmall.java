/*
 * The same input box with 13 sp text and its minimum height cleared, so it can be shorter.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * 小号输入框，用在对话框里。
 */
public class MyEditTextSmall extends MyEditText {

	public MyEditTextSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		c_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		c_text.setMinHeight(0);
	}
}
