/*
 * Shows a shared pop-up with an icon and text. "loading" spins the icon. "ok" and "info" close
 * after 2 seconds, and "ok2" also finishes the screen. getInstance hands out the shared instance,
 * and close dismisses it and clears it so the next call builds a new one.
 */
package com.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatra.R;

public class Pop extends SafeDialog
{
	Context context = null;

	ImageView icon;
	TextView text;

	String msg = "";
	String style = "";

	private static Pop instance;

	/**
	 * The instance keeps the first context; later calls with another context still get that one
	 * until close() clears it, or until its screen is finishing, when the caller's screen gets a new one.
	 */
	public static Pop getInstance(Context context) {
		if (instance == null || instance.context instanceof Activity && ((Activity) instance.context).isFinishing())
			instance = new Pop(context);
		return instance;
	}

	public Pop(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		setContentView(R.layout.pop);
		icon = (ImageView) findViewById(R.id.icon);
		text = (TextView) findViewById(R.id.text);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void show(String style, String text0) {
		// The dialog is shown before its text is set; a style that matches no branch keeps the
		// icon it already had.
		show();
		text.setText(text0);

		if (style.equals("loading")) {
			icon.setImageResource(R.drawable.pop_loading2);
			Animation operatingAnim = AnimationUtils.loadAnimation(context,
					R.anim.round_loading);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			icon.startAnimation(operatingAnim);
		}

		if (style.equals("ok")) {
			icon.clearAnimation();
			icon.setImageResource(R.drawable.pop_icon_ok);
			// new Handler() binds to the calling thread's looper, so show must be called from a
			// thread that has one.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Pop.this.dismiss();
				}
			}, 2000);
		}
		if (style.equals("ok2")) {
			icon.clearAnimation();
			icon.setImageResource(R.drawable.pop_icon_ok);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// "ok2" casts the context to Activity, so it needs a screen context.
					Pop.this.dismiss();
					((Activity) context).finish();
				}
			}, 2000);
		}
		if (style.equals("info")) {
			icon.clearAnimation();
			icon.setImageResource(R.drawable.pop_info);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Pop.this.dismiss();
				}
			}, 2000);
		}
	}

	public static void close() {
		try {
			if (null != instance) {
				if (instance.isShowing())
					instance.dismiss();
				instance = null;
			}
		} catch (Exception e) {
		}
	}
}
