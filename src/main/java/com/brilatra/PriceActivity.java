/*
 * Lets the user view and change a per-minute price. getInfo fetches the current settings on a
 * background thread and posts INFO, and the handler then runs getInfo2 on the UI thread to parse
 * the JSON into fields and views. Tapping the price opens a wheel of the allowed values between
 * min and max; choosing one stores it and calls save, which posts it to the server and ends in
 * save2. The shared response field carries each reply from the worker thread to the handler.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.dialog.Pop;
import com.dialog.WheelDialog;
import com.my.Load;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Menu;
import tools.User;
import tools.myURL;

public class PriceActivity extends MyActivity {
	Context context;

	User user;
	Menu menu_price;
	TextView remark;

	/**
	 * Read once from User; uid selects the settings to fetch, and sid is sent with each save.
	 */
	String sid = "", uid = "";

	/**
	 * Handler message codes; -1 marks a network failure.
	 */
	static final int INFO = 1;
	static final int SAVE = 2;

	String price = "";
	String min = "";
	String max = "";
	String response = "";
	String url = "";
	boolean change = false;
	String remark2 = "";

	String role = "";
	String level = "";

	String level_url;
	ListDialog dlg;

	public LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price);
		context = this;

		user = new User(this);
		uid = user.getUID();
		sid = user.getSID();

		menu_price = (Menu) findViewById(R.id.menu_price);
		menu_price.setText("点击设置", getResources().getColor(R.color.green));
		remark = (TextView) findViewById(R.id.remark);

		getInfo();
	}

	public void getInfo2() {
		// Closes the loading indicator opened by getInfo before parsing.
		Load.close();
		TextView role_text = (TextView) findViewById(R.id.role_text);

		JSONObject jsonObject = null;
		try {
			// Keys are read in order, so a missing key throws and leaves the remaining fields at
			// their previous values, which are empty on the first load.
			jsonObject = new JSONObject(response);

			price = jsonObject.getString("price");
			min = jsonObject.getString("min");
			max = jsonObject.getString("max");
			role = jsonObject.getString("role");
			level = jsonObject.getString("level");
			role_text.setText(jsonObject.getString("role_text"));

			ShowLevel(level);

			remark2 = jsonObject.getString("remark");
			try {
				// The remark arrives URL-encoded; if decoding fails, it is kept as received.
				remark2 = URLDecoder.decode(remark2, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

		} catch (JSONException e) {
			String error = e.toString();
		}

		// Strips the unit text so only the number remains; for example, "0.8元/分钟" becomes "0.8".
		// The combined unit is removed first, then any stray parts.
		price = price.replaceAll("元/分钟", "");
		price = price.replaceAll("元", "");
		price = price.replaceAll("分钟", "");
		price = price.replaceAll("/", "");

		menu_price.setText(price + "元/分钟");

		// LinkMovementMethod makes links in the text that readHTML produces respond to taps.
		remark.setText(user.readHTML(remark2));
		remark.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void PickPrice() {
		DecimalFormat df = new DecimalFormat("#.#");
		// Prices are stepped in tenths. min "0.5" and max "1.2" give 5..12, shown as 0.5 to 1.2 in
		// steps of 0.1. A (int) cast drops fractions, so a min of 0.29 starts at 0.2. Empty min or
		// max opens no picker.
		if (min.length() == 0 || max.length() == 0) {
			return;
		}
		int min2 = (int) (Double.parseDouble(min) * 10);
		int max2 = (int) (Double.parseDouble(max) * 10);

		String num = "";
		for (int i = min2; i <= max2; i++) {
			if (i > min2) {
				num = num + ",";
			}
			// df hides float noise: 7 * 0.1 is 0.7000000000000001 but formats as "0.7", and 10 *
			// 0.1 formats as "1".
			num = num + df.format(i * 0.1) + "元/分钟";
		}

		WheelDialog dlg = new WheelDialog(
				context, "", "资费", "取消", "确定");
		dlg.show();
		dlg.setNum(1);
		// The values are passed as one comma-joined string, for example "0.5元/分钟,0.6元/分钟".
		dlg.setData(num);
		dlg.SetListener(new WheelDialog.WheelDialogListener() {
			public void Select(String price2, String all2, String num2) {
				// The picked label is stripped back to a number and saved at once, without waiting
				// for the title button.
				price = price2;
				price = price.replaceAll("元/分钟", "");
				price = price.replaceAll("元", "");
				price = price.replaceAll("分钟", "");
				price = price.replaceAll("/", "");

				menu_price.setText(price + "元/分钟");
				save();
			}
		});
	}

	public void getInfo() {
		Load.show(context);
		new Thread() {
			public void run() {
				// A reply of exactly "error" means the request failed; anything else is treated as
				// JSON.
				url = App.getServer() + "file/price.max.jsp?uid=" + uid;
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}

	public void save() {
		Load.show(context);
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("sid", sid);
				// Updates only the price_voice column, with the bare numeric price as its content.
				params.put("colum", "price_voice");
				params.put("content", price);

				String url = App.getServer() + "file/update.one.jsp";
				response = myURL.post(url, params);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(SAVE);
				}
			}
		}.start();
	}

	public void save2() {
		// Result 9 is sent back with an empty bundle; the server reply is shown, but the activity
		// stays open.
		Load.close();
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		setResult(9, intent);
		Alert.show(context, response);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Pop.getInstance(context);
			Pop.close();
			// getInfo sends INFO and save sends SAVE. -1 means myURL returned "error".
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case INFO:
				getInfo2();
				break;
			case SAVE:
				save2();
				break;
			}
		};
	};

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_button:
			save();
			break;
		case R.id.file_level:
			ClickLevel();
			break;
		case R.id.menu_price:
			PickPrice();
			break;
		}
	}

	public void ClickLevel() {
		// Opens the level page in the Web activity, using App.getServer() followed by
		// "/home/level.jsp".
		Intent intent = new Intent(context, Web.class);
		Bundle bundle = new Bundle();
		String url = App.getServer() + "/home/level.jsp";
		bundle.putString("url", url);
		intent.putExtras(bundle);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

	}

	public void ShowLevel(String level) {
	}

}
