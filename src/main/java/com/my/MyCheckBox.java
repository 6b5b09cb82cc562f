/*
 * Check box whose button shows check_true when checked and check_false otherwise.
 */
package com.my;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.brilatra.R;

/**
 * 用 check_true / check_false 图标的复选框。
 */
public class MyCheckBox extends CheckBox {

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		StateListDrawable d=new StateListDrawable();
		// Order matters: the empty state set matches every state, so listing it first would always
		// show check_false.
		d.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(R.drawable.check_true));
		d.addState(new int[]{}, getResources().getDrawable(R.drawable.check_false));
		setButtonDrawable(d);
	}
}
