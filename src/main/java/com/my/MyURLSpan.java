/*
 * Link span drawn underlined in a given colour; it falls back to the paint's link colour when the
 * colour string cannot be parsed.
 */
package com.my;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * 指定颜色的链接，点击打开 url。
 */
public class MyURLSpan extends URLSpan {
	/**
	 * Colour string such as "#098BC8", parsed again on each draw.
	 */
	String color;

	public MyURLSpan(String url, String color) {
		super(url);
		this.color=color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		try {
			ds.setColor(Color.parseColor(color));
		} catch (Exception e) {
			ds.setColor(ds.linkColor);
		}
		ds.setUnderlineText(true);
	}

	@Override
	public void onClick(View widget) {
		try {
			super.onClick(widget);
		} catch (Exception e) {
			// 没有能打开该链接的应用
		}
	}
}
