/*
 * Lets the user pick a recharge amount from a row of preset chips or type a custom one, choose
 * Alipay or WeChat, and start payment. onCreate fills the amount field with 50, starts a
 * background balance request and builds the chips. Chip clicks copy the amount into c_fee; Sumbit
 * reads c_fee, checks the uid, and hands off to PayAlipay or PayWX according to way, which
 * SelectWay sets. A failed balance request is posted to handler, which reports a network error
 * through User.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alipay.AlipayActivity;
import com.flow.FlowLayout;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.ReportTextView;
import com.pay.PayWeixin;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import tools.Alert;
import tools.App;
import tools.Say;
import tools.User;
import tools.myURL;

public class Pay2Activity extends MyActivity {
	public static Pay2Activity PayActivity;
	public Context context;
	String response = "";
	String uid = "";
	User user;
	MyEditText c_fee;

	static final int SUM = 1;

	/**
	 * Runs on the main thread; only message -1 has an effect here, calling user.NetError().
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			}
		}
	};

	FlowLayout mLayout;
	public ReportTextView cur = null;

	/**
	 * The default matches the first chip "50元" and the initial c_fee text.
	 */
	String fee = "50";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pay2);

		PayActivity = this;
		context = this;
		user = new User(this);
		uid = user.getUID2();

		c_fee = (MyEditText) findViewById(R.id.c_fee);
		c_fee.setText("50");

		Sum();
		initList();
	}

	@Override
	public void onResume() {
		// Re-reads the uid each time the screen comes back, so uid holds whatever User returns at
		// that moment.
		uid = user.getUID2();
		super.onResume();
	}

	public void Sum() {
		// The request runs on a new thread; a result of "error" becomes message -1, and any other
		// result becomes SUM.
		String url = App.getServer() + "pay/sum.jsp?uid=" + uid;
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(SUM);
				}
			}
		}.start();
	}

	public void initList() {
		mLayout = (FlowLayout) findViewById(R.id.layout);
		mLayout.removeAllViews();

		final String[] data = { "50元", "30元", "20元", "10元", "100元", "200元", "300元",
				"500元", "1000元", "其他金额" };

		LayoutInflater inflater = this.getLayoutInflater();
		ReportTextView textView;
		// Builds ten chips, one per data entry, each tagged with its index. The first chip is
		// checked and stored in cur so that the next click can uncheck it.
		for (int i = 0; i < 10; i++) {
			textView = (ReportTextView) inflater.inflate(
					R.layout.report_text_one, null);
			textView.setText(data[i]);
			mLayout.addView(textView);
			textView.setTag(i);
			textView.setOnClickListener(clickListener);
			if (i == 0) {
				textView.setChecked(true);
				cur = textView;
			}
		}

	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cur != null) {
				cur.setChecked(false);
			}
			ReportTextView rv = (ReportTextView) v;
			cur = rv;
			rv.setChecked(true);
			fee = rv.getText();
			// Example: "30元" hides the field and puts "30" in it, while "其他金额" shows the field
			// empty for typing. Either way, Sumbit reads the amount from c_fee.
			if (fee.indexOf("其他") == -1) {
				c_fee.setVisibility(View.GONE);
				fee = fee.replaceAll("元", "");
				c_fee.setText(fee);
			} else {
				c_fee.setVisibility(View.VISIBLE);
				c_fee.setText("");
			}
		}
	};

	public void Sumbit() {
        // A null uid becomes "0" so the string checks below cannot fail. A placeholder value
        // triggers one reload from User, and if the uid is still a placeholder the submit stops
        // silently.
        if(uid==null){
        	uid="0";
        }
		if (uid.equals("null") || uid.equals("0") || uid.equals("")) {
			uid = user.getUID2();
		}

		if (uid.equals("null") || uid.equals("0") || uid.equals("")) {
			return;
		}
		fee = c_fee.getText();
		if (fee.equals("")) {
			Alert.show(context, "请输入充值金额");
			return;
		}
		// way starts as "wx", so WeChat is used unless SelectWay("alipay") has run.
		if (way.equals("alipay")) {
			PayAlipay();
		}
		if (way.equals("wx")) {
			PayWX();
		}
	}

	public void PayAlipay() {
        if(uid==null){
        	uid="0";
        }
		// Repeats the uid check from Sumbit because this method is public and can be called on its
		// own.
		if (uid.equals("null") || uid.equals("0") || uid.equals("")) {
			uid = user.getUID2();
		}

		if (uid.equals("null") || uid.equals("0") || uid.equals("")) {
			return;
		}

		Intent intent = new Intent(context, AlipayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", "充值聊币 UID:" + uid);
		// Example with uid 7 and fee 50: "uid=7,fee=50,num=50".
		bundle.putString("remark", "uid=" + uid + ",fee=" + fee + ",num=" + fee);
		bundle.putString("fee", fee);
		intent.putExtras(bundle);
		context.startActivity(intent);
		// 没有淡入淡出效果
		((Activity) context).overridePendingTransition(0, 0);
	}

	public void PayWX() {
		if (uid.equals("0")) {
			uid = user.getUID2();
		}
		if (uid.equals("0")) {
			return;
		}
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(this,
				"", true);
		msgApi.registerApp("");

		// Stops with a message when WeChat is not installed; otherwise PayWeixin receives the same
		// name and remark format as the Alipay path.
		if (!msgApi.isWXAppInstalled()) {
			Say.show(context, "info", "您还未安装微信");
			return;
		}
		String name = "充值聊币 UID:" + uid;
		String remark = "uid=" + uid + ",fee=" + fee + ",num=" + fee;
		PayWeixin.getInstance(context).pay(uid, fee, name, remark);
	}

	String way = "wx";

	/**
	 * Only "alipay" and "wx" change the radio images. Any other type still replaces way, and
	 * Sumbit then starts neither payment.
	 */
	public void SelectWay(String type) {
		ImageView alipay = (ImageView) findViewById(R.id.radio_alipay);
		ImageView wx = (ImageView) findViewById(R.id.radio_wx);

		way = type;
		if (type.equals("alipay")) {
			alipay.setImageResource(R.drawable.check_true);
			wx.setImageResource(R.drawable.check_false);
		}
		if (type.equals("wx")) {
			alipay.setImageResource(R.drawable.check_false);
			wx.setImageResource(R.drawable.check_true);
		}
	}

	public void Login() {

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// title_button and submit both fall through to Sumbit.
		case R.id.title_button:
		case R.id.submit:
			Sumbit();
			break;
		case R.id.alipay:
			SelectWay("alipay");
			break;
		case R.id.wx:
			SelectWay("wx");
			break;
		}
	}

}
