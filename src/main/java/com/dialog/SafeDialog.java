/*
 * Base dialog whose dismiss and show catch exceptions. A failing dismiss shows the exception text
 * as a toast, while a failing show is silently ignored.
 */
package com.dialog;

import android.app.Dialog;
import android.content.Context;

import tools.MyToast;

public class SafeDialog extends Dialog {
	Context context;

	public SafeDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			MyToast.show(context, e.toString());
		}
	}

	public void show() {
		try {
			super.show();
		} catch (Exception e) {
		}
	}
}
