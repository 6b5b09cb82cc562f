/*
 * Builds a message dialog with a title, a body and up to three buttons, and reports the button
 * pressed as "ok", "cancel" or "other". The constructors build every view through init before the
 * dialog is shown, so onCreate adds nothing. The back key and taps outside the panel dismiss it
 * only while backable and touch allow.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import tools.User;

public class MsgDialog extends SafeDialog implements View.OnClickListener  {
	Context context=null;

	public MsgDialogListener listener;
	TextView title,msg,cancel,ok,other;
    public boolean backable=true;
	User user;
	RelativeLayout root;
	LinearLayout content;
	boolean touch=true;

	public MsgDialog(Context context,String title,String msg,String cancel,String ok) {
		super(context, R.style.BgDialog);
		this.context=context;
        user=new User(context);
		init(context,title,msg,cancel,ok);
	}

	View center;

	/**
	 * The extra button shows the given label, or is hidden again when that label is empty.
	 */
	public MsgDialog(Context context,String title,String msg,String other,String cancel,String ok) {
		super(context, R.style.BgDialog);
		init(context,title,msg,cancel,ok);
		this.other.setVisibility(View.VISIBLE);
		this.other.setText(other);
		if(other.equals("")){
			this.other.setVisibility(View.GONE);
		}
	}


	public void SetListener(MsgDialogListener l){
		listener=l;
	}

	public void setTouch(boolean t){
		touch=t;
	}

	/**
	 * setContentView runs here, before show, so all views are bound once a constructor returns.
	 * The title and body pass through User.readHTML and get LinkMovementMethod, so links in them
	 * respond to taps.
	 */
	public void init(Context context,String title,String msg,String cancel,String ok){
		this.context=context;
		user=new User(context);
		setContentView(R.layout.dialog_msg);
		this.title=(TextView) findViewById(R.id.title);
		this.msg=(TextView) findViewById(R.id.msg);
		this.other=(TextView) findViewById(R.id.other);
		this.ok=(TextView) findViewById(R.id.ok);
		this.cancel=(TextView) findViewById(R.id.cancel);
		center=(View)findViewById(R.id.center);
		other.setVisibility(View.GONE);
		this.title.setText(user.readHTML(title));
		this.title.setMovementMethod(LinkMovementMethod.getInstance());
		if(title.equals("")){
			this.title.setVisibility(View.GONE);
		}
		this.msg.setText(user.readHTML(msg));
		this.msg.setMovementMethod(LinkMovementMethod.getInstance());
		root=(RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(this);
		// content takes its own taps so they don't reach root; onClick has no case for its id.
		content=(LinearLayout)findViewById(R.id.content);
		content.setOnClickListener(this);
		this.cancel.setText(cancel);
		this.ok.setText(ok);
		// An empty cancel label hides that button and the center view next to it, leaving ok on
		// its own.
		if(cancel.equals("")){
			this.cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
        }
		this.cancel.setOnClickListener(this);
		this.ok.setOnClickListener(this);
		other.setOnClickListener(this);
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void setBackAble(boolean b){
		backable=b;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, and it dismisses only when backable is true.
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
				// The listener is optional and is called before dismiss.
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
			case R.id.other:
				if(listener!=null){
					listener.Select("other");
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


	public interface MsgDialogListener{
		public abstract void Select(String which);
	}


}
