/*
 * A ReportTextView made in code: it inflates report_text into itself and fills the inherited
 * c_text and root fields from that layout.
 */
package com.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatra.R;

/**
 * 在代码里创建的可选文字块(昵称候选)，同 ReportTextView，点击由使用者处理。
 */
public class Label extends ReportTextView {

	public Label(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.report_text, this, true);
		c_text=(TextView) this.findViewById(R.id.c_text);
		root=(LinearLayout) this.findViewById(R.id.root);
		setClickable(true);
	}
}
