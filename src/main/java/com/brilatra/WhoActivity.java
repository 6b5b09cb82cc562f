/*
 * Edits a chat-partner filter made of a gender choice and a province/city pair, loaded from and
 * saved to the server. getInfo() fetches JSON on a worker thread, handler copies gender, province
 * and city into fields, and showInfo() writes them into the two Menu views. The pick methods open
 * a ListDialog, store the chosen values in the same fields and refresh the labels. The address
 * picker reuses one dialog, first for provinces and then for cities. save() posts the current
 * fields, and onClick() handles the menus and switches to the other screens.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dialog.ListDialog;
import com.dialog.Pop;
import com.my.Load;
import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Menu;
import tools.Title;
import tools.User;
import tools.myURL;

public class WhoActivity extends MyActivity {

	ListDialog dlg;
	public LayoutInflater inflater;

	User user;
	Context context;

	String sid = "", uid = "";

	Title title; /* 同时用于标题和更多按钮 */
	Menu menu_gender, menu_address;

	/**
	 * Defaults shown if loading fails or the JSON lacks a key; pid is set only by PickAddress()
	 * and selects the city list.
	 */
	String gender = "all", province = "", pid = "", city = "", cid = "",
			age1 = "18", age2 = "60";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.who);

		context = this;

		user = new User(context);
		uid = user.getUID();
		menu_gender = (Menu) findViewById(R.id.menu_gender);
		menu_address = (Menu) findViewById(R.id.menu_address);

		getInfo();

		title = (Title) findViewById(R.id.title);
		title.setMore("保存", more_click);
	}

	String response = "", url = "";
	static final int GET = 1;
	static final int SAVE = 2;

	public void getInfo() {
		Load.show(context);
		new Thread() {
			public void run() {
				// Built on the worker thread and shared through the url and response fields with
				// handler.
				url = App.getServer() + "week/who.get.jsp?uid=" + uid;
				response = myURL.get(url);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(GET);
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Pop pop = Pop.getInstance(context);
			pop.close();

			if (msg.what == GET) {
				Load.close();
				// getString throws on a missing key, so fields read before that key keep their new
				// values and later ones keep their previous values; showInfo() runs either way.
				try {
					JSONObject jo = new JSONObject(response);
					gender = jo.getString("gender");
					province = jo.getString("province");
					city = jo.getString("city");

				} catch (JSONException e) {
				}
				showInfo();

			}
			if (msg.what == SAVE) {
				pop.show("ok", "保存成功");
			}
			if (msg.what == -1) {
				Load.close();
				Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View v) {
			save();
		}
	};

	/**
	 * Posts uid with the three filter fields; the saving pop is closed by handler when the result
	 * arrives.
	 */
	public void save() {
		Pop.getInstance(context).show("loading", "正在保存");

		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", uid);
				map.put("gender", gender);
				map.put("province", province);
				map.put("city", city);
				String server = App.getServer();
				String url = server + "week/who.save.jsp";
				response = myURL.post(url, map);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(SAVE);
			}
		}.start();
	}

	public void PickGender() {
		dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("选择性别");
		ListDialog.ListDialogListener l = new ListDialog.ListDialogListener() {
			@Override
			public void Select(String s, String value) {
				// The first argument is stored, and showInfo() matches it against the ids all, boy
				// and girl.
				gender = s;
				dlg.dismiss();
				showInfo();
			}
		};
		dlg.listener = l;
		JSONArray ja = new JSONArray();

		try {
			ja = new JSONArray(
					"[{'id':'all','value':'不限制'},{'id':'boy','value':'只跟男生聊天'},{'id':'girl','value':'只跟女生聊天'}]");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dlg.SetJSON(ja);
	}

	public void PickAddress() {

		dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("选择省份");
		ListDialog.ListDialogListener l = new ListDialog.ListDialogListener() {
			@Override
			public void Select(String pid1, String value) {
				province = value;
				pid = pid1;
				// Id 0 is the "不限" row added below; it clears city and ends picking, while any
				// other province keeps the dialog open for a city choice.
				if (pid.equals("0")) {
					dlg.dismiss();
					city = "";
					showInfo();
				} else
					PickAAddress2();
			}
		};
		dlg.listener = l;

		String ss00 = "[{'id':'0','value':'不限'},";
		String ss = getString(R.string.provinces);
		// The "不限" row is inserted by replacing every "[" in the resource, which depends on the
		// resource being a single flat array.
		ss = ss.replace("[", ss00);

		JSONArray ja = new JSONArray();

		try {
			ja = new JSONArray(ss);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dlg.SetJSON(ja);
	}

	/**
	 * Shows only "不限" for an unrestricted province, otherwise province and city; an unknown gender
	 * value leaves the gender label unchanged.
	 */
	public void showInfo() {

		// 地区信息更新
		if (province.equals("不限"))
			menu_address.setText("不限");
		else
			menu_address.setText(province + " " + city);

		// 性别信息更新
		if (gender.equals("all"))
			menu_gender.setText("不限制");
		if (gender.equals("boy"))
			menu_gender.setText("只跟男生聊天");
		if (gender.equals("girl"))
			menu_gender.setText("只跟女生聊天");

	}

	/**
	 * Reuses the open province dialog with a new listener, so the city choice replaces only city
	 * and then closes it.
	 */
	public void PickAAddress2() {
		dlg.setTitle(province + "-" + "请选择");
		ListDialog.ListDialogListener l = new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String value) {
				city = value;
				dlg.dismiss();
				showInfo();
			}
		};
		dlg.listener = l;
		String s3 = "string";
		// The city list is looked up by resource name, e.g. pid "5" reads the string resource
		// city_5.
		int n = getResources().getIdentifier("city_" + pid, s3,
				getPackageName());
		String ss = getString(n);
		String ss00 = "[{'id':'0','value':'不限'},";
		ss = ss.replace("[", ss00);

		JSONArray ja = new JSONArray();
		try {
			ja = new JSONArray(ss);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dlg.SetJSON(ja);
	}

	/**
	 * The price, who and week ids open that screen with the open animation and finish this one, so
	 * this screen is not kept in the back stack.
	 */
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		case R.id.menu_gender:
			PickGender();
			break;
		case R.id.menu_address:
			PickAddress();
			break;
		case R.id.price:
			startActivity(new Intent(context, PriceActivity.class));
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			finish();
			break;
		case R.id.who:
			startActivity(new Intent(context, WhoActivity.class));
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			finish();
			break;
		case R.id.week:
			startActivity(new Intent(context, WeekActivity.class));
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			finish();
			break;
		}
	}
}
