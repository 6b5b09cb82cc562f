/*
 * Wraps an inflated EditText and sets its hint and input type from the layout's raw android
 * attributes; a missing inputType falls back to plain text. The wrapper methods forward to c_text,
 * and setClick turns the field into a tap target.
 */
package com.my;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brilatra.R;

/**
 * 输入框：包着一个 EditText(c_text)，getText 直接返回字符串；
 * 提示文字和输入类型来自布局里的 android:hint、android:inputType。
 */
public class MyEditText extends LinearLayout {
	public Context context;
	public EditText c_text;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.my_edit_text, this, true);
		c_text=(EditText) this.findViewById(R.id.c_text);

		String ns="http://schemas.android.com/apk/res/android";
		c_text.setHint(attrs.getAttributeValue(ns, "hint"));
		c_text.setInputType(attrs.getAttributeIntValue(ns, "inputType", InputType.TYPE_CLASS_TEXT));
		// 请求焦点时交给里面的输入框，键盘才会弹出
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	public String getText(){
		// Returns a String copy of the current text, not the live Editable.
		return c_text.getText().toString();
	}

	public void setText(String text){
		c_text.setText(text);
	}

	public void setHint(String hint){
		c_text.setHint(hint);
	}

	public void addTextChangedListener(TextWatcher watcher){
		c_text.addTextChangedListener(watcher);
	}

	/**
	 * 当按钮用：不可输入，点击整个输入框交给 listener。
	 */
	public void setClick(View.OnClickListener listener){
		// Not focusable, so a tap opens no keyboard. The listener goes on both the EditText and
		// the wrapper, because each takes taps over its own area.
		c_text.setFocusable(false);
		c_text.setOnClickListener(listener);
		setOnClickListener(listener);
	}
}
