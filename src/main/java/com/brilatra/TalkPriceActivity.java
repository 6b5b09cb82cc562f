/*
 * Lets the user pick a reward amount and whether one or several people may answer, then posts a
 * question to talk/add.jsp. onCreate builds two FlowLayouts of ReportTextView chips; their click
 * listeners keep one chip checked per group and write the choice into price and num. The title
 * button calls Ask, which asks for confirmation of any non-zero amount before submit. submit
 * gathers the question from cookies or the request, posts it on a background thread into the
 * shared response field, and signals the Handler, which parses res and text and either offers a
 * top-up or shows the text.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.flow.FlowLayout;
import com.my.MyActivity;
import com.my.ReportTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class TalkPriceActivity extends MyActivity {
	// 功能
   	final static int ADD = 1;
   	
	Context context;
	
	EditText c_content, c_num;
	
	User user;
	String uid = "";
	/**
	 * Written by the worker thread in submit and read by the Handler only after the ADD message is
	 * sent.
	 */
	String response = "";
	
	FlowLayout mLayout, mLayout2;
	
	/**
	 * These defaults match the preselected chips: index 4 ("10元") and index 1 ("多人"), which maps
	 * to "9".
	 */
	String price = "10";
	String num = "9";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_price);
		context = this;
		
		user = new User(this);
		uid = user.getUID2();
		
		mLayout = (FlowLayout) findViewById(R.id.layout);
		// The layouts are cleared first so only the generated chips remain.
		mLayout.removeAllViews();
		mLayout2 = (FlowLayout) findViewById(R.id.layout2);
		mLayout2.removeAllViews();
		
		String[] list = {"0元", "1元", "2元", "5元", "10元", "20元", "30元", "50元",
				"60元", "80元", "100元", "120元", "150元", "160元", "180元", "200元"};
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < list.length; i++) {
			ReportTextView tv = (ReportTextView) inflater.inflate(R.layout.report_text_one,null);
			tv.setText(list[i]);
			mLayout.addView(tv);
			// The tag holds the chip's index; clickListener2 maps it to num.
			tv.setTag(i);
			tv.setOnClickListener(clickListener);
			if (i == 4) {
				tv.setChecked(true);
				cur = tv;
			}
		}
		
		String[] list2 = {"一人", "多人"};
		for (int i = 0; i < list2.length; i++) {
			ReportTextView tv = (ReportTextView) inflater.inflate(R.layout.report_text_one,null);
			tv.setText(list2[i]);
			mLayout2.addView(tv);
			tv.setTag(i);
			tv.setOnClickListener(clickListener2);
			if (i == 1) {
				tv.setChecked(true);
				cur2 = tv;
			}
		}
	}
	
	public void Ask () {
		// A chip click stores text like "50元", so the unit is stripped to get "50"; an amount of
		// "0" skips the confirmation dialog.
		price = price.replaceAll("元", "");
		if (price.equals("0")) {
			submit();
			return;
		}
		MsgDialog d = new MsgDialog(context, "温馨提示", "将冻结您" + price + "元聊币，如果没有满意回答，可随时申请退款", "", "取消", "确定");
		d.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String id) {
				if (id.equals("ok"))
					submit();
			}
		};
		d.show();
	}
	
	public void submit () {
		// Stripping again makes submit correct when it is called without Ask; on an already
		// stripped value it changes nothing.
		price = price.replaceAll("元", "");
		Pop.getInstance(context).show("loading", "请稍后");
		
		// 提交的类容
		String title = user.getCookie("title");
		String content = user.getCookie("content");
		// 打开本页的链接也可带上问题
		if (title == null) title = user.Request("title");
		if (content == null) content = user.Request("content");
		String anon = user.Request("anon");
		
		final Map map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("title", title);
		map.put("content", content);
		map.put("price", price);
		map.put("num", num);
		map.put("anon", anon);
		map.put("nick", user.Request("nick"));
		map.put("gender", user.Request("gender"));
		map.put("head", user.Request("head"));
		map.put("address", user.Request("address"));
		map.put("age", user.Request("age"));
		
		// 提交的线程
		new Thread () {
			@Override
			public void run() {
				String url = getString(R.string.server) + "talk/add.jsp";
				response = myURL.post(url, map);
				// The string "error" is the failure signal and goes to the -1 branch; any other
				// body is treated as the server's JSON reply.
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(ADD);
			}
		}.start();
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.title_button:
				Ask();
				return;
		}
	}
	
	
	/**
	 * The currently checked chip of each group, so a click can uncheck it before checking the new
	 * one.
	 */
	public ReportTextView cur = null, cur2 = null;

	android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cur != null)
				cur.setChecked(false);
			cur = (ReportTextView) v;
			cur.setChecked(true);
			// price takes the chip's full text, unit included; Ask and submit strip it.
			price = cur.getText();
			int position = Integer.parseInt(cur.getTag().toString());
			int count = mLayout.getChildCount();
		}
	};
	
	android.view.View.OnClickListener clickListener2 = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cur2 != null)
				cur2.setChecked(false);
			cur2 = (ReportTextView) v;
			cur2.setChecked(true);
			// Tag 0 ("一人") gives "1"; any other tag gives "9".
			num = Integer.parseInt(cur2.getTag().toString()) == 0 ? "1" : "9";
		}
	};
	
	/**
	 * Created on the thread that builds the activity, so the UI work in handleMessage runs there,
	 * not on the worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jo;
			String res = "", text = "";
			switch (msg.what) {
			case -1:
				user.NetError();
				return;
			case ADD:
				Pop.getInstance(context).dismiss();
				// If parsing fails, res and text stay empty and the else branch shows an empty
				// alert.
				try {jo = new JSONObject(response);
					res = jo.getString("res");
					text = jo.getString("text");
				} catch (JSONException e) {}
				
				// A res of "less" opens a dialog that offers PayActivity; any other res just shows
				// the server text.
				if (res.equals("less")) {
					Less(text);
				} else 
					Alert.show(context, text);
				return;
			}
		}
	};
	
	public void Less (String text) {
		// Returns without showing a dialog when context is null.
		if (context == null)
			return;
		MsgDialog d = new MsgDialog(context, "", text, "取消", "去充值");
		d.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String id) {
				if (id.equals("ok"))
					context.startActivity(new Intent(context, PayActivity.class));
			}
		};
		d.show();
	}
}
