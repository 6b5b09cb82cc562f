/*
 * Shows the redirect layout while a WeChat pay authorization runs. It stores itself in a static
 * field so WXLogin and WXEntryActivity can finish it, then starts WxConf with state "pay".
 */
package com.brilatra.wxapi;

import android.content.Context;
import android.os.Bundle;

import com.brilatra.R;
import com.my.MyActivity;

import tools.BarUtils;

public class WXRedirectActivity extends MyActivity{
	
	Context context;
	public static WXRedirectActivity WXRedirectActivity;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_redirect);
		WXRedirectActivity = this;
		context = this;
		BarUtils.setBar(this);
		WXLogin.getInstance(context).WxConf("pay");
	}
}
