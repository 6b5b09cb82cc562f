/*
 * Holds one Button. A click starts the activity named by pkg/cls and tries pkg2/cls2 only if the
 * first attempt returns false. setData must be called before any click.
 */
package com.my;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 设置页的按钮：点击打开 pkg/cls 指定的系统设置页，打不开时改用 pkg2/cls2。
 */
public class SetButton extends LinearLayout implements View.OnClickListener {
	public Context context;
	Button btn;
	String pkg, cls, pkg2, cls2;

	public SetButton(Context context) {
		super(context);
		this.context=context;
		btn=new Button(context);
		addView(btn);
		btn.setOnClickListener(this);
	}

	public void setData(String text, String pkg, String cls, String pkg2, String cls2){
		btn.setText(text);
		this.pkg=pkg;
		this.cls=cls;
		this.pkg2=pkg2;
		this.cls2=cls2;
	}

	@Override
	public void onClick(View v) {
		if (!Action(pkg, cls)){
			Action(pkg2, cls2);
		}
	}

	public boolean Action(String pkg, String cls){
		// An empty package or class counts as a failure, which moves on to the fallback.
		if (pkg.equals("") || cls.equals(""))return false;
		try {
			Intent i=new Intent();
			i.setComponent(new ComponentName(pkg, cls));
			// NEW_TASK allows the start from a context that is not an activity; any failure to
			// start is caught and reported as false.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
