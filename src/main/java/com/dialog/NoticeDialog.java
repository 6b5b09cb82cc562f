/*
 * Shows a title and HTML text fetched from a URL, with ok and cancel buttons that report to a
 * listener. init builds the views and starts get(), whose thread stores the reply and posts GET.
 * get2 renders the reply. If the reply was "error" while the dialog shows, Server looks up a new
 * server on another thread, Server2 sets it globally, and BlockTime fetches again at most once
 * every 3 seconds. Until that window passes, BlockTime rechecks every 500 ms on a main-looper
 * handler.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;
import com.server.Server;

import tools.App;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class NoticeDialog extends SafeDialog implements View.OnClickListener {

	Context context = null;
	/** 对话框的LinearLayout容器 */
	LinearLayout content;
	/** 对话框根容器 */
	RelativeLayout root;

	/** -标题 */
	TextView title;

	/** -webview */
	TextView webview;

	/** 取消 */
	TextView cancel;
	/** 分界线 */
	View center;

	/** 确定 */
	TextView ok;

	/** 返回键是否有用 */
	public boolean backable = true;
	/** 点击窗口外部是否销毁对话框 */
	boolean touch = true;

	// 监听
	public NoticeDialogListener listener;
	String response = "";
	
	/**
	 * Every get(), including each retry, fetches this same field.
	 */
	public String url = "";

	public void SetListener(NoticeDialogListener listener) {
		this.listener = listener;
	}

	/** 功能 */
	public NoticeDialog(Context context, String _title, String _url,
			String _cancel, String _ok) {
		super(context, R.style.Dialog);
		this.context = context;
		user = new User(context);

		// Stored before init because init calls get(), which reads this field.
		url = _url;

		init(context, _title, _url, _cancel, _ok);
	}

	/** 设置触摸是否有效 */
	public void setTouch(boolean value) {
		touch = value;
	}
	
	User user;

	/** 客户函数只需调用本函数即可 */
	public void init(Context context, String _title, String _url,
			String _cancel, String _ok) {
		this.context = context;
		user = new User(context);

		setContentView(R.layout.dialog_notice);
		title = (TextView) findViewById(R.id.title);
		webview = (TextView) findViewById(R.id.webview);
		ok = (TextView) findViewById(R.id.ok);
		cancel = (TextView) findViewById(R.id.cancel);
		center = (View) findViewById(R.id.center);

		// Links in the title become clickable through LinkMovementMethod.
		title.setText(user.readHTML(_title));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		if (_title.equals(""))
			title.setVisibility(View.GONE);

		root = (RelativeLayout) findViewById(R.id.root);
		root.setOnClickListener(this);
		content = (LinearLayout) findViewById(R.id.content);
		// Giving content a click listener makes it clickable, so taps inside the box are consumed
		// and do not reach root's dismiss.
		content.setOnClickListener(this);

		cancel.setText(_cancel);
		ok.setText(_ok);

		// An empty cancel label hides both the button and its divider.
		if (_cancel.equals("")) {
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}

		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);

		get();
	}

	public void get() {
		// Placeholder text shown until get2 runs.
		webview.setText("...");
		new Thread() {
			public void run() {
				response = myURL.get(url);
				// GET is posted whatever the reply; get2 tells failure from success.
				handler.sendEmptyMessage(GET);
			}
		}.start();
	}

	public void get2() {
		// On "error" while the dialog shows, a new server is looked up, then the fetch is retried
		// via BlockTime.
		if (response.equals("error")) {
			// Retrying only while the dialog shows stops the loop once it is dismissed.
			if (isShowing())
				Server();
		} else {
			webview.setText(user.readHTML(response));
			webview.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	static final int GET = 8;
	static final int SERVER = 7;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case SERVER:
				Server2();
				break;
			case GET:
				get2();
				break;
			}
		}
	};

	public void Server() {// 换一个域名获取IP
		new Thread() {
			public void run() {
				// Blocking lookup on a worker thread; its result goes through the server field to
				// Server2.
				server = Server.start();
				handler.sendEmptyMessage(SERVER);
			}
		}.start();
	}

	String server;

	public void Server2() {// 设置新域名IP
		MyLog.show("res:最终结果是:" + server);
		// Changes the server for the whole app, not only for this dialog.
		App.setServer(server);
		BlockTime();
	}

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

	/** 确定取消按钮事件响应函数 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root:
			if (touch)
				this.dismiss();
			break;
		case R.id.cancel:
			if (null != listener)
				listener.Select("cancel");
			this.dismiss();
			break;
		case R.id.other:
			if (null != listener)
				listener.Select("other");
			this.dismiss();
			break;
		case R.id.ok:
			if (null != listener)
				listener.Select("ok");
			this.dismiss();
			break;
		}
	}

	/** 消息框接口抽象 */
	public interface NoticeDialogListener {
		/** 处理子窗口对话框的返回结果 */
		abstract void Select(String result);
	}
	
	// 获取失败，则重连，最快3秒一次
		long block_second = 0;
		/**
		 * block_second starts at 0, so the first BlockTime fetches at once.
		 */
		Runnable runnable_block = new Runnable() {
			@Override
			public void run() {
				BlockTime();
			}
		};

		public void BlockTime() {
			long now = System.currentTimeMillis() / 1000;
			// If the last fetch was at 100 s, a call at 101 s gives n=1 and rechecks in 500 ms; a
			// call at 103 s gives n=3 and fetches.
			long n = now - block_second;
			if (n >= 3) {// 3秒以内不执行
				get();
				MyLog.show("block-3秒一次，n=" + n);
				block_second = now;
			} else {
				MyLog.show("block-速度太快，n=" + n);
				Run(runnable_block, 500);
			}
		}

		public void Run(Runnable r, long ms) {
			// Removing any pending recheck first keeps at most one queued.
			getHandler().removeCallbacks(runnable_block);
			getHandler().postDelayed(r, ms);
		}

		public Handler handler2;

		/**
		 * Built lazily on the main looper, so delayed rechecks run on the UI thread whatever
		 * thread calls Run.
		 */
		public Handler getHandler() {
			if (null == handler2)
				synchronized (Handler.class) {
					handler2 = new Handler(Looper.getMainLooper());
				}
			return handler2;
		}
}
