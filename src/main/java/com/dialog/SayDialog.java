/*
 * Shared toast-like dialog with an optional icon and text. getInstance reuses the instance only
 * for the same context. Each show resets a static counter, and every style except "loading" starts
 * a Timer that ticks each second; the third tick closes the dialog. Tapping the root closes it
 * unless it is loading.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import java.util.Timer;
import java.util.TimerTask;

public class SayDialog extends SafeDialog implements View.OnClickListener {

	Context context = null;

	/** 对话框根容器 */
	RelativeLayout root;

	ImageView icon;
	TextView text;

	String msg = "";
	String style = "";

	private static SayDialog instance;

	public static SayDialog getInstance(Context context) {
		// A different context closes the old dialog first, so the new one belongs to the caller's
		// screen.
		if (instance == null || instance.context != context) {
			close();
			instance = new SayDialog(context);
		}
		return instance;
	}

	public SayDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		setContentView(R.layout.dialog_say);
		icon = (ImageView) findViewById(R.id.icon);
		text = (TextView) findViewById(R.id.text);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate, which runs when the dialog is first shown.
		root = (RelativeLayout) findViewById(R.id.root);
		root.setOnClickListener(this);
	}

	public void show(String style, String text0) {
		// Resets the auto-close count and stops the timer of an earlier show before each show.
		num = 0;
		if (timer != null)
			timer.cancel();
		show();
		text.setText(text0);
		// Empty text hides the text view instead of leaving a blank line.
		if (text0.equals(""))
			text.setVisibility(View.GONE);
		else
			text.setVisibility(View.VISIBLE);
		// Kept so onClick can ignore taps while loading.
		this.style = style;

		if (style.equals("loading")) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.toast_icon_loading);

			Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			icon.startAnimation(operatingAnim);
		}

		if (style.equals("ok")) {
			icon.setVisibility(View.VISIBLE);
			icon.clearAnimation();
			icon.setImageResource(R.drawable.pop_ok);
			timer = new Timer();
			// Ticks at 0 s, 1 s and 2 s raise num to 1, 2 and 3, so the dialog closes about 2
			// seconds after showing.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer();
				}
			}, 0, 1000);
		}
		if (style.equals("ok2")) {
			icon.setVisibility(View.VISIBLE);
			icon.clearAnimation();
			icon.setImageResource(R.drawable.pop_ok);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer();
				}
			}, 0, 1000);
		}
		if (style.equals("info")) {
			icon.clearAnimation();
			icon.setImageResource(R.drawable.toast_icon_info);
			// "info" shows only text; the icon is set and then hidden.
			icon.setVisibility(View.GONE);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer();
				}
			}, 0, 1000);
		}
	}

	/**
	 * Static, so timer and count are shared by all instances; timer() runs on the Timer's own
	 * thread.
	 */
	static Timer timer;
	static int num = 0;

	// 计数到3次后自动关闭
	public void timer() {
		num++;
		if (num >= 3)
			close();
	}

	public static void close() {
		if (timer != null) {
			timer.cancel();
		}
		// Cleared so a later show finds no old timer to cancel.
		timer = null;

		try {
			if (null != instance) {
				if (instance.isShowing())
					instance.dismiss();
				instance = null;
			}
		} catch (Exception e) {
		}
	}

	/** 点击根容器关闭（加载中除外） */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root:
			// A loading dialog ignores taps and closes only through close().
			if (style.equals("loading"))
				return;
			close();
			break;
		}
	}
}
