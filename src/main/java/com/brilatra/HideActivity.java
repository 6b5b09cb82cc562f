/*
 * Loads the user's state from file/state.jsp to set the hide switch, and on each tap flips the
 * switch and sends the new hide value through FileUpdateOne. The network read runs on a worker
 * thread and reports to handler. handler closes the loading indicator and either reports a network
 * error or sets the switch.
 */
package com.brilatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.my.Load;
import com.my.MyActivity;
import com.my.MySwitch;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.FileUpdateOne;
import tools.User;
import tools.myURL;

/**
 * 隐身设置：开关存到服务器资料的 hide 项（yes/no）。
 */
public class HideActivity extends MyActivity {
	MySwitch switch_hide;
	FileUpdateOne one;
	String response = "";
	static final int INFO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hide);
		user = new User(this);
		switch_hide = (MySwitch) findViewById(R.id.switch_hide);
		switch_hide.setListener(hide_listener);
		one = new FileUpdateOne(context, user.getSID());
		getInfo();
	}

	View.OnClickListener hide_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tap does not toggle the switch by itself: the listener reads the state, inverts
			// it, shows it at once and sends "yes" or "no" without waiting for the server.
			boolean hide = !switch_hide.getChecked();
			switch_hide.setChecked(hide);
			one.Do("hide", hide ? "yes" : "no");
		}
	};

	public void getInfo() {
		Load.show(context);
		final String url = App.getServer() + "file/state.jsp?uid=" + user.getUID();
		new Thread() {
			public void run() {
				response = myURL.get(url);
				// Only the exact reply "error" is treated as a network failure.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Load.close();
					user.NetError();
					break;
				case INFO:
					Load.close();
					try {
						// 没有 hide 项时为未隐身
						switch_hide.setChecked2(new JSONObject(response).optString("hide", "no").equals("yes"));
					} catch (JSONException e) {
					}
					break;
			}
		}
	};
}
