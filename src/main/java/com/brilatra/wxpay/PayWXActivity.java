/*
 * Registers itself with PayWeixin, then starts a WeChat payment with the user's UID2 and the fee,
 * name and remark extras.
 */
package com.brilatra.wxpay;

import android.os.Bundle;

import com.brilatra.R;
import com.my.MyActivity;
import com.pay.PayWeixin;

import tools.User;

/**
 * 微信支付页：收到 name、remark、fee 后交给 PayWeixin 下单并调起微信；结果回到 WXPayEntryActivity。
 */
public class PayWXActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_alipay);

		// The reference is stored before pay starts, so it is already in place during the payment.
		PayWeixin.PayWXActivity = this;
		Bundle bundle = getIntent().getExtras();
		String uid = new User(this).getUID2();
		PayWeixin.getInstance(this).pay(uid, bundle.getString("fee"),
				bundle.getString("name"), bundle.getString("remark"));
	}
}
