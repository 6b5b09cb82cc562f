/*
 * A TextSwitcher that builds its own single-line, vertically centred text views and slides text
 * upward. next only installs the animations; the following setText plays them.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * 竖向滚动的提示文字：先 next() 设好上移动画，再 setText() 换下一条。
 */
public class AutoVerticalScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {
	Context context;

	public AutoVerticalScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		setFactory(this);
	}

	@Override
	public View makeView() {
		TextView t=new TextView(context);
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setSingleLine(true);
		t.setTextSize(14);
		return t;
	}

	// 新的一条从下方移入，旧的一条向上移出
	public void next(){
		// The new text moves from one own height below to 0 over 500 ms, while the old text moves
		// from 0 to one height above, so the two move together.
		TranslateAnimation in=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
		TranslateAnimation out=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
		in.setDuration(500);
		out.setDuration(500);
		setInAnimation(in);
		setOutAnimation(out);
	}
}
