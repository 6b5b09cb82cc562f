/*
 * Lets the user pick a gender and one of the nicknames the server suggests, or type their own, and
 * then posts the choice. init reads the uid and sid, wires the views and fetches suggestions right
 * away. Changing the gender radio or pressing the change button fetches again. Each request runs
 * on its own thread, stores the reply in the shared response field and posts a message to handler.
 * On the main thread, handler then renders the labels (getNick2), closes after a save (save2), or
 * reports a network error when the reply was "error".
 */
package com.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flow.FlowLayout;
import com.brilatra.R;
import com.my.Label;
import com.my.MyEditTextSmall;

import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.App;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class NickDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;
	RelativeLayout root;

	/**
	 * When false, the back key does nothing; onKeyDown consumes it either way.
	 */
	public boolean backable = true;// 返回键是否有效
	boolean touch = true;// 点击外部是否关闭窗口

	TextView submit;
	View cancel, center;
	View btn_change;
	RadioButton radio_boy;
	RadioButton radio_girl;

	/**
	 * Read once in init and sent with every save.
	 */
	String uid = "", sid = "";
	User user;

	FlowLayout mLayout;

	/**
	 * Holds the last reply of either the suggestion fetch or the save; worker threads write it and
	 * handler reads it on the main thread.
	 */
	String response = "";
	/**
	 * Starts as "boy" and is then replaced by the content description of the checked radio button;
	 * both requests send it.
	 */
	String gender = "boy";
	String nick = "";

	MyEditTextSmall c_nick;

	// 监听
	public MsgDialogListener listener;

	public void SetListener(MsgDialogListener listener) {
		this.listener = listener;
	}

	// 功能
	public NickDialog(Context context) {
		super(context, R.style.BgDialog);
		init(context);
	}

	public void setTouch(boolean value) {
		touch = value;
	}

	public void init(Context context) {
		this.context = context;
		user = new User(context);
		uid = user.getUID2();
		sid = user.getSID2();
		setContentView(R.layout.dialog_nick);
		submit = (TextView) findViewById(R.id.submit);
		cancel = (View) findViewById(R.id.cancel);
		btn_change = (View) findViewById(R.id.btn_change);
		root = (RelativeLayout) findViewById(R.id.root);
		root.setOnClickListener(this);
		mLayout = (FlowLayout) findViewById(R.id.layout);
		c_nick = (MyEditTextSmall) findViewById(R.id.c_nick);
		radio_boy = (RadioButton) findViewById(R.id.radio_boy);
		radio_girl = (RadioButton) findViewById(R.id.radio_girl);

		if (cancel.equals("")) {
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}

		cancel.setOnClickListener(this);
		submit.setOnClickListener(this);
		btn_change.setOnClickListener(this);
		initRadio();

		// The first suggestions are fetched as soon as the dialog is built, using the default
		// gender.
		getNick();
	}

	public void initRadio() {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's content description is the value sent as gender, so each
				// radio in the layout must carry it there.
				RadioButton radioButton = (RadioButton) findViewById(group
						.getCheckedRadioButtonId());
				gender = (String) radioButton.getContentDescription();
				getNick();
			}
		});
	}

	public void getNick() {
		new Thread() {
			public void run() {
				String url = App.getServer() + "/regist/nick.rand.jsp?gender="
						+ gender;
				MyLog.show(url);
				response = myURL.get(url);
				// myURL returns "error" as its failure marker; any other reply is treated as a
				// comma-separated list.
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(NICK);
			}
		}.start();
	}

	static final int NICK = 1;
	static final int SAVE = 2;
	/**
	 * Created on the constructing thread, so the UI work in getNick2 and save2 runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case NICK:
				getNick2();
				break;
			case SAVE:
				save2();
				break;
			}
		}
	};

	// 显示获取到的昵称列表（逗号分隔）
	public void getNick2() {
		try {
			// Old labels are cleared so each reply replaces the list rather than adding to it.
			mLayout.removeAllViews();
			// "A,B,C" gives three labels tagged 0, 1 and 2: label 0 starts checked and label 2 is
			// coloured blue as the custom entry; an empty reply still gives one empty label.
			String[] s = response.split(",");
			getLayoutInflater();
			for (int i = 0; i < s.length; i++) {
				Label label = new Label(context);
				label.setText(s[i]);
				mLayout.addView(label);
				// The index tag lets clickListener tell whether this is the last label.
				label.setTag(i);
				label.setOnClickListener(clickListener);

				if (i == 0) {
					label.setChecked(true);
					cur = label;
				}
				if (i == s.length - 1)
					label.setColor(Color.parseColor("#ff0879E6"));
			}
		} catch (Exception e) {
			Alert.show(context, e.toString());
		}
	}

	/**
	 * The single checked label, which save reads; it stays null until a list is shown.
	 */
	public Label cur = null;
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Unchecking the previous label keeps exactly one label checked.
			if (cur != null)
				cur.setChecked(false);

			Label c = (Label) v;
			cur = c;
			c.setChecked(true);
			nick = c.getText().toString();

			// 最后一项为自定义昵称，显示输入框
			if (Integer.parseInt(c.getTag().toString()) < mLayout
					.getChildCount() - 1) {
				// With three labels, tags 0 and 1 are below childCount minus 1 and hide the box;
				// tag 2 shows it.
				c_nick.setVisibility(View.GONE);
			} else {
				c_nick.setVisibility(View.VISIBLE);
				c_nick.requestFocus();
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard so the user can type into the newly focused box.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	};

	public void save() {
		// The checked label's text is the default; a visible input box overrides it below.
		if (null != cur)
			nick = cur.getText().toString();

		if (c_nick.getVisibility() == View.VISIBLE) {
			if (c_nick.getText().equals("")) {
				MyToast.show(context, "请输入昵称");
				return;
			}
			nick = c_nick.getText();
		}

		// Checks run in order, empty first and then length, and each one stops the save with a
		// toast.
		if (nick.equals("")) {
			MyToast.show(context, "请先选择一个昵称");
			return;
		}

		// Counts UTF-16 chars, so an 11-char nickname is rejected.
		if (nick.length() > 10) {
			MyToast.show(context, "昵称不能超过10个字符");
			return;
		}

		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("sid", sid);
				params.put("gender", gender);
				params.put("nick", nick);
				
				String url = App.getServer() + "regist/nick.save.jsp";
				response = myURL.post(url, params);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(SAVE);
			}
		}.start();
	}

	public void save2() {
		// A successful save only closes the dialog and shows a toast; the listener hears only
		// "cancel".
		this.dismiss();
		MyToast.show2(context, "保存成功");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		case R.id.btn_change:
			getNick();
			break;
		case R.id.submit:
			save();
			break;
		case R.id.cancel:
			// The listener is told before the dialog closes.
			if (null != listener)
				listener.Select("cancel");
			this.dismiss();
			break;

		}
	}

	/** 消息框接口抽象 */
	public interface MsgDialogListener {
		/** 处理子窗口对话框的返回结果 */
		abstract void Select(String result);
	}
}
