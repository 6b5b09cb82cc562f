/*
 * Builds a confirm dialog with a title, a body and ok and cancel buttons, and tells a listener
 * which one was pressed. The constructor builds every view through init, so the dialog is ready
 * before it is shown. Back and taps outside the panel dismiss it according to backable and touch.
 * A static helper also colours an activity's status bar.
 */
package com.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import tools.User;

public class MyDialog extends SafeDialog implements View.OnClickListener  {
	Context context=null;
	public MyDialogListener listener;
	TextView title,msg,cancel,ok;
	public boolean backable=true;
	User user;
	RelativeLayout root;
	LinearLayout content;
	boolean touch=true;


	public MyDialog(Context context,String title,String msg,String cancel,String ok) {
		super(context, R.style.BgDialog);
		// user has to be set before init, because init passes the title and body through
		// user.readHTML.
		user=new User(context);
		init(context,title,msg,cancel,ok);
	}

	View center;
	public void SetListener(MyDialogListener l){
		listener=l;
	}

	public void setTouch(boolean t){
		touch=t;
	}

	/**
	 * Binds the views from dialog_my and fills them in; LinkMovementMethod makes links in the
	 * title and body respond to taps.
	 */
	public void init(Context context,String title,String msg,String cancel,String ok){
		this.context=context;


		setContentView(R.layout.dialog_my);
		this.title=(TextView) findViewById(R.id.title);
		this.msg=(TextView) findViewById(R.id.msg);
		this.ok=(TextView) findViewById(R.id.ok);
		this.cancel=(TextView) findViewById(R.id.cancel);
		center=(View)findViewById(R.id.center);
		this.title.setText(user.readHTML(title));
		this.title.setMovementMethod(LinkMovementMethod.getInstance());
		// An empty title hides the title view, so only the body and buttons show.
		if(title.equals("")){
			this.title.setVisibility(View.GONE);
        }
		this.msg.setText(user.readHTML(msg));
		this.msg.setMovementMethod(LinkMovementMethod.getInstance());
		root=(RelativeLayout)findViewById(R.id.root);
		// root taps dismiss only while touch is true. content takes its own taps so they never
		// reach root.
		root.setOnClickListener(this);
		content=(LinearLayout)findViewById(R.id.content);
		content.setOnClickListener(this);
		this.cancel.setText(cancel);
		this.ok.setText(ok);
		// An empty cancel label hides cancel and the center view, leaving a single ok button.
		if(cancel.equals("")){
			this.cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
        }
		this.cancel.setOnClickListener(this);
		this.ok.setOnClickListener(this);
	}



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void setBackAble(boolean b){
		backable=b;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and dismisses only when backable is true, so setting it false
		// makes the dialog ignore back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(backable){
				dismiss();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.cancel:
				// Select runs before dismiss and is skipped when no listener is set.
				if(listener!=null){
					listener.Select("cancel");
				}

				dismiss();
				break;
			case R.id.ok:
				if(listener!=null){
					listener.Select("ok");
				}
				dismiss();
				break;
			case R.id.root:
				if(touch){
					dismiss();
				}
				break;
		}
	}

	/**
	 * On API 21 and up, this turns on drawing of system bar backgrounds and sets the status bar to
	 * the colour resource. On older versions nothing changes. Exceptions are printed, not thrown.
	 */
	public static void setWindowStatusBarColor(Activity activity, int colorResId){
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = activity.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(activity.getResources().getColor(colorResId));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * On API 23 and up, this makes the status bar transparent, lets content lay out under it and
	 * asks for dark status bar icons.
	 */
	private void setLightMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}

	public interface MyDialogListener{
		public abstract void Select(String which);
	}


}
