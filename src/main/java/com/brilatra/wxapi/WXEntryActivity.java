/*
 * Receives WeChat SDK callbacks and routes the result by error code and by the state string set on
 * the auth request. onCreate builds the API with the appid that WXLogin saved and hands it the
 * launching intent, which calls onResp. A successful "login" or "pay" auth passes its code to the
 * shared WXLogin, and any other success runs ShareAction. A denial or cancel closes
 * WXRedirectActivity if it is open.
 */
package com.brilatra.wxapi;

import android.content.Context;
import android.os.Bundle;

import com.brilatra.R;
import com.brilatra.ShareAction;
import com.my.MyActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import tools.BarUtils;
import tools.MyLog;
import tools.MyToast;
import tools.Red;
import tools.User;

public class WXEntryActivity extends MyActivity implements IWXAPIEventHandler {

	public String appid = "YOUR_WX_APP_ID";

	private IWXAPI api;
	Context context;
	User user;

	String openid = "", code = "", response = "";
	Red red;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.show("--------123");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_redirect);
		context = this;
		user = new User(this);
		red = new Red(context);
		// Replaces the field's default with the cookie that WXLogin.WxConf2 writes before it sends
		// the auth request, so the reply is handled with the same appid.
		appid = user.getCookie("appid");
		
		api = WXAPIFactory.createWXAPI(this, appid, false);
		api.handleIntent(getIntent(), this);

		BarUtils.setBar(this);
	}

	@Override
	public void onReq(BaseReq req) {
		req.getType();
	}

	@Override
	public void onResp(BaseResp resp) {
		finish();
		// 分享的回调不是 SendAuth.Resp
		SendAuth.Resp authresp = resp instanceof SendAuth.Resp ? (SendAuth.Resp) resp : null;
		String state = authresp != null ? authresp.state : null;
		// A null state, as on share responses, becomes empty so the equals checks below can't
		// throw and ERR_OK goes to ShareAction.
		if (state == null)
			state = "";
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// 用户拒绝授权
			if (WXRedirectActivity.WXRedirectActivity != null) {
				WXRedirectActivity.WXRedirectActivity.finish();
			}
			MyToast.show(context, "用户拒绝");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:

			// 用户取消
			MyToast.show(context, "用户取消");
			if (WXRedirectActivity.WXRedirectActivity != null) {
				WXRedirectActivity.WXRedirectActivity.finish();
			}
			break;
		case BaseResp.ErrCode.ERR_OK:

			if (state.equals("login") || state.equals("pay")) {
				// authresp is non-null here, because state can only be "login" or "pay" when it
				// came from a SendAuth.Resp.
				code = authresp.code;
				WXLogin.getInstance(context).Login(code);
			} else {				
				new ShareAction().Do();
			}

			break;

		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
