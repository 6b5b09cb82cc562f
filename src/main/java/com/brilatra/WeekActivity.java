/*
 * Loads the user's seven daily call-time windows from the server, shows them through a WeekAdapter
 * for editing, and posts them back on save. get() fetches on a worker thread into the shared
 * response field. handler then runs initWeeks() on the main thread, which builds the list that the
 * adapter edits in place. The snapshot in old, taken after loading and after each save, lets
 * close() decide whether to exit at once or ask first. save() rewrites each "HH:MM-HH:MM" entry
 * into the server's "HH,HH" form.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.Load;
import com.my.MyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tools.App;
import tools.Title;
import tools.User;
import tools.myURL;

public class WeekActivity extends MyActivity {

	ListView listview;

	String url = "";
	String sid = "", uid = "";

	/**
	 * String form of the list after the last load or save; close() compares it with
	 * adapter.array.toString() to detect unsaved edits.
	 */
	String old = "";
	User user;

	Context context;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.week);
		context = this;
		user = new User(context);
		uid = user.getUID();
		sid = user.getSID();
		String server = App.getServer();
		url = server + "week/week.get.long.jsp?uid=" + uid;
		listview = (ListView) findViewById(R.id.listview);
		adapter = new WeekAdapter(context, listview);
		title = (Title) findViewById(R.id.title);
		title.setMore("保存", more_click);

		get();

	}

	public void ask() {
		if (context == null)
			return;

		String t = "温馨提示";
		String m = "您的通话时段修改还没有保存，确定退出吗？";
		String btn1 = "保存";
		String btn2 = "退出";
		MsgDialog dialog = new MsgDialog(context, t, m, "", btn1, btn2);
		dialog.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String s) {
				// "保存" is passed as the dialog's cancel label and "退出" as its ok label, so
				// "cancel" saves and "ok" exits.
				if (s.equals("ok"))
					finish();
				if (s.equals("cancel"))
					save();
			}
		};
		dialog.show();
	}

	/**
	 * If the list has not loaded yet, adapter.array is null, toString() throws and the catch
	 * swallows it, so the call does nothing.
	 */
	public void close() {
		try {
			String s2 = adapter.array.toString();
			if (s2.equals(old)) {
				finish();
			} else
				ask();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first back event is handled, and it is consumed so close() decides whether the
	 * activity ends.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			close();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	String response;
	static final int GET = 1;
	static final int SAVE = 2;
	/**
	 * Runs on the thread that created it, so UI work here is safe after a worker thread posts GET,
	 * SAVE or -1; the pop.close() first dismisses the saving pop shown by save().
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			Pop pop = Pop.getInstance(context);
			pop.close();

			if (msg.what == -1) {
				Load.close();
				user.NetError();
			}

			if (msg.what == GET) {
				Load.close();
				initWeeks();
			}
			if (msg.what == SAVE) {
				Intent intent = getIntent();
				Bundle on = new Bundle();
				intent.putExtras(on);
				// Result code 9 with the launching intent tells the caller that the windows were
				// saved.
				setResult(9, intent);
				pop.show("ok2", "保存成功");
				if( adapter.array!=null)
					old = adapter.array.toString();
			}

		}
	};

	public void get() {
		Load.show(context);
		new Thread() {
			public void run() {
				// response is shared by both worker threads; initWeeks() reads it only after the
				// GET message has been posted, which happens after this assignment.
				response = myURL.get(url);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(GET);
			}
		}.start();
	}

	public void initWeeks() {
		String def = "00:00-24:00,00:00-24:00,00:00-24:00,00:00-24:00,00:00-24:00,00:00-24:00,00:00-24:00";
 
		// Each comma-separated item is one day's "HH:MM-HH:MM" window, and the adapter labels
		// index 0 as Sunday.
		String[] a = response.split(",");
		array = new ArrayList();
		for (int i = 0; i < a.length; i++)
			array.add(a[i]);
		old = array.toString();
		// The adapter holds this same list object, so its edits change array and old becomes the
		// only record of the loaded state.
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
		listview.setAdapter(adapter);

	}

	public void onClick(View v) {

		if (v.getId() == R.id.price) {
			finish();
			startActivity(new Intent(context, PriceActivity.class));
			((Activity) context).overridePendingTransition(0, 0);
		}

	}

	ArrayList array;
	Title title;
	WeekAdapter adapter;

	private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View v) {
			save();
		}
	};

	public void save() {
		Pop.getInstance(context).show("loading", "正在保存");

		int n = 0;
		if (adapter != null && adapter.array != null) {
			n = adapter.array.size();
		}

		// Example: "08:00-22:00" becomes "08:00,22:00" and then "08,22"; days are joined with "|",
		// as in "00,24|08,22".
		String week = "";
		for (int i = 0; i < n; i++) {
			String m = (String) adapter.array.get(i);
			m = m.replace("-", ",");
			m = m.replace(":00", "");// 12:00->12 标准格式
			if (i > 0)
				week += "|";
			week += m;
		}
		final String week2 = week;

		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				map.put("week", week2);
				String server = App.getServer();
				String url = server + "week/week.update.jsp";
				response = myURL.post(url, map);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(SAVE);

			}
		}.start();
	}
}
