/*
 * Sharing dialog built around a share menu. When constructed with red set, init fetches reward
 * info as JSON and puts its text and an "action=...&amount=..." string on the share_pyq menu. It
 * also sets the static ShareAction.action. Tapping outside closes the dialog when touch is set,
 * and the close button always closes it.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilatra.R;
import com.brilatra.ShareAction;
import com.my.ShareMenu;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.User;
import tools.myURL;

public class ShareDialog extends SafeDialog implements View.OnClickListener {

	// 成员
	Context context = null;
	RelativeLayout root;
	RelativeLayout close;
	LinearLayout content;

	public boolean backable = true;// 返回键是否有效
	boolean touch = true;// 点击外部是否关闭窗口

	User user;
	String uid = "";
	String response = "";

	// 监听
	public ShareDialogListener listener;

	public void SetListener(ShareDialogListener listener) {
		this.listener = listener;
	}

	// 功能
	public ShareDialog(Context context) {
		super(context, R.style.BgDialog);
		init(context);
		user = new User(context);
	}

	public void setTouch(boolean value) {
		touch = value;
	}
	
	ShareMenu share_pyq;
	
	public boolean red=false;
	
	public ShareDialog(Context context, boolean red) {
		super(context, R.style.BgDialog);
		
		// Set before init, because init checks red to decide whether to fetch.
		this.red=red;

		init(context);
		user = new User(context);
	}
	
	/**
	 * Only changes the flag; the fetch happens only inside init.
	 */
	public void setRed(boolean r){
		red=r;
	}

	public void init(Context context) {
		this.context = context;
		user = new User(context);
		uid = user.getUID2();
		setContentView(R.layout.share);
		root = (RelativeLayout) findViewById(R.id.root);
		root.setOnClickListener(this);
		content = (LinearLayout) findViewById(R.id.content);
		close = (RelativeLayout) findViewById(R.id.close);
		
		share_pyq = (ShareMenu) findViewById(R.id.share_pyq);
		share_pyq.setDialog(this);
		
		content.setOnClickListener(this);
		close.setOnClickListener(this);
		
		if(red)
			Red();
	}
	
	public void Red(){
		// Uses the uid read in init.
		String url = App.getServer() + "share/red.check.jsp?uid=" + uid;
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(GET);
			}
		}.start();
	}

	String text_pyq="",text_qzone="",text_weibo="";
	/**
	 * Defaults kept when the reply lacks the keys: amounts "0", texts empty.
	 */
	String amount_pyq="0",amount_qzone="0",amount_weibo="0";
	String action="";

	public void Red2() {
		try {
			// If a getString throws, the fields read before it are already set and the rest keep
			// their earlier values; a missing "text_qzone" leaves text_qzone, text_weibo and
			// action unchanged.
			JSONObject mJson = new JSONObject(response);
			
			amount_pyq = mJson.getString("amount_pyq");
			amount_qzone = mJson.getString("amount_qzone");
			amount_weibo = mJson.getString("amount_weibo");
			text_pyq = mJson.getString("text_pyq");
			text_qzone = mJson.getString("text_qzone");
			text_weibo = mJson.getString("text_weibo");
			action = mJson.getString("action");
			
		} catch (JSONException e) {
		}
		
		share_pyq.setText(text_pyq);
		
		// Static field, so it is shared beyond this dialog.
		ShareAction.action = action;
		
		// For action "x" and amount_pyq "5" this gives "action=x&amount=5"; only the pyq amount is
		// used.
		String fk="action="+action+"&amount="+amount_pyq;
		
		share_pyq.setContentDescription(fk);
	}

	static final int GET = 1;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case GET:
				Red2();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** 设置返回键是否有效 */
	public void setBackAble(boolean value) {
		backable = value;
	}

	/** 按下返回键的处理 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backable == true)
				this.dismiss();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Taps on content are consumed by its own listener, so only taps outside it get here.
		case R.id.root:
			if (touch)
				this.dismiss();
			break;
		case R.id.close:
			this.dismiss();
			break;
		}
	}

	/** 消息框接口抽象 */
	public interface ShareDialogListener {
		/** 处理子窗口对话框的返回结果 */
		abstract void Select(String result);
	}
}
