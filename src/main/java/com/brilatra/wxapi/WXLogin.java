/*
 * Runs WeChat login and pay authorization against the app's server through a shared instance. Each
 * network step (check, WxConf, Login) fetches a URL on a new thread, stores the body in response,
 * and posts a message whose what value picks the matching parsing step (check2, WxConf2, Login2)
 * on the handler, or -1 for a failed request. WxConf2 saves the server's appid and sends a
 * SendAuth request tagged with state. WXEntryActivity returns the auth code to Login, and Login2
 * then shows the login page, opens AccountActivity for pay, or stores uid and sid. appid, state,
 * context and api are static, so all instances share them.
 */
package com.brilatra.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.brilatra.AccountActivity;
import com.brilatra.LoginActivity;
import com.brilatra.MainActivity;
import com.brilatra.R;
import com.brilatra.RegistActivity;
import com.brilatra.RegistPhoneActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Act;
import tools.App;
import tools.Cookie;
import tools.Invite;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class WXLogin {

	/**
	 * Message codes for the handler; -1 marks a failed request.
	 */
	final static int CHECK = 1, CONF = 2, LOGIN = 3;
	public static String appid = "YOUR_WX_APP_ID", state = "", openid = "",
			nick = "", head = "";
	String uid;
	/**
	 * Static but assigned by the constructor, so each new WXLogin replaces the context that every
	 * instance uses.
	 */
	static Context context;
	private static WXLogin instance;
	/**
	 * Shared by all three request steps; each parsing step reads whatever body is here when its
	 * message is handled.
	 */
	String response = "";
	User user;
	View view;
	int version_code = 0;
	CheckBox c_agree;
	String version_name = "";
	private static IWXAPI api;
	String act = "";

	public WXLogin(Context context) {
		this.context = context;
		user = new User(context);
	}

	/**
	 * Asks the server whether to show the WeChat login view and whether privacy is pre-agreed. The
	 * view and checkbox are kept for check2, and an exception while building the URL means no
	 * request is sent.
	 */
	public void check(final View view, final CheckBox c_agree) {
		try {

			getVersion();
			uid = user.getUID2();
			this.view = view;
			this.c_agree = c_agree;
			String androidid = user.getAid();
			String channel = user.getChannel();
			final String url = App.getServer() + "login/wx.show.jsp?uid=" + uid
					+ "&version_code=" + version_code + "&version_name="
					+ version_name + "&android_id=" + androidid + "&channel="
					+ channel + "&t=" + System.currentTimeMillis() + "&app="
					+ context.getPackageName();

			new Thread() {
				public void run() {

					response = myURL.get(url);

					// A body of exactly "error" counts as a network failure; any other body goes
					// to the parsing step.
					if (response.equals("error")) {
						handler.sendEmptyMessage(-1);
					} else {
						handler.sendEmptyMessage(CHECK);
					}
				}
			}.start();
		} catch (Exception e) {

		}

	}

	/**
	 * Only exact strings act: "true" ticks the checkbox, and "yes" or "no" shows or hides the
	 * view, while any other show value leaves it as it is. A missing key throws before any change.
	 */
	public void check2() {
		try {
			JSONObject jsonObject = new JSONObject(response);
			String show = jsonObject.getString("show");
			String privacy = jsonObject.getString("privacy");
			if (privacy.equals("true")) {
				c_agree.setChecked(true);
			}
			if (show.equals("no")) {
				view.setVisibility(View.GONE);
			}
			if (show.equals("yes")) {
				view.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * Fills version_code and version_name for check's query; on failure they keep 0 and empty.
	 */
	public void getVersion() {
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo;

			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
			version_code = packInfo.versionCode;
			version_name = packInfo.versionName;
		} catch (Exception e) {
		}
	}

	/**
	 * Starts an auth flow; WeChat echoes state back, and WXEntryActivity and Login2 use it to tell
	 * login from pay.
	 */
	public void start(String state) {
		this.state = state;
		WxConf(this.state);
	}
	/**
	 * Saves act under login_act and calls WxConf only after the write completes, so Login2 later
	 * reads this target.
	 */
	public void start(final String state,String act) {
		this.state = state;
		user.setCookie("login_act", act, new Cookie.CookieListener() {
			
			@Override
			public void complete() {
				WxConf(state);
			}
		});
		
	}

	/**
	 * Only the first call's context is used; later calls ignore con and return the same instance.
	 */
	public static WXLogin getInstance(Context con) {
		if (instance == null) {
			synchronized (WXLogin.class) {
				instance = new WXLogin(con);
			}
		}

		return instance;
	}

	/**
	 * The t parameter puts the current time into each URL.
	 */
	public void WxConf(String state) {
		this.state = state;
		final String url = App.getServer() + "login/wx.conf.jsp?t="
				+ System.currentTimeMillis() + "&app=" + context.getPackageName();
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(CONF);
				}
			}
		}.start();
	}

	public void WxConf2() {
		try {
			JSONObject jsonObject = new JSONObject(response);
			appid = jsonObject.getString("appid");
			// The API and request are built only after the appid cookie is saved, so
			// WXEntryActivity can read the same appid when the reply arrives.
			user.setCookie("appid", appid, new Cookie.CookieListener() {

				@Override
				public void complete() {
					api = WXAPIFactory.createWXAPI(context,
							appid, false);
					MyLog.show("hehe:" + appid);
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo"; // 拉取用户信息的scope
					req.state = state; // 在WXEntryActivity的回调中据此区分登录或支付
					api.sendReq(req);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.show(e.toString());
		}
		Log.e("--", response);
	}

	/**
	 * Sends the auth code to the server with the static appid from WxConf2, the device id and any
	 * inviter.
	 */
	public void Login(String code) {
		String inviter = Invite.getInstance(context).getInviter();
		final String url = App.getServer() + "login/wx.jsp?appid=" + appid
				+ "&code=" + code + "&app=" + context.getPackageName()+"&aid="+user.getAid()+"&inviter="+inviter;
		Log.e("--", "--appid:" + appid);
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(LOGIN);
				}
			}
		}.start();
	}

	public void Login2() {
		try {
			JSONObject jsonObject = new JSONObject(response);
			act = jsonObject.getString("act");
			uid = jsonObject.getString("uid");
			String sid = jsonObject.getString("sid");
			openid = jsonObject.getString("openid");
			nick = jsonObject.getString("nick");
			head = jsonObject.getString("head");

			Log.e("-", "appid:" + appid);
			// Closes the pay redirect screen, if it is open, before any branch runs.
			if (WXRedirectActivity.WXRedirectActivity != null) {
				WXRedirectActivity.WXRedirectActivity.finish();
			}
			// An empty openid means failure: login_act is reset to MainActivity, then the login
			// page opens with the raw response.
			if (openid.equals("")) {

				// 微信登录失败，跳转到登录页
				user.setCookie("login_act", "MainActivity", new Cookie.CookieListener() {
					
					@Override
					public void complete() {
						Log.e("--", "appid:微信登录失败");
						MyToast.show(context, "微信登录失败");
						Intent intent = new Intent(context, LoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("data", response);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});
				

			} else if (state.equals("pay")) {
				// On the pay path only the flag is set and AccountActivity opened; uid and sid are
				// not stored.
				AccountActivity.WX = true;
				Intent intent = new Intent(context, AccountActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				// A uid of "0" ends here, with no message and no navigation.
				if (!uid.equals("0")) {

					App.setUID("" + uid);
					App.setSID(sid);
					user.setCookie("sid", sid);
					// Navigation waits until the uid cookie is written. A "regist" act also calls
					// Act's add and RegistGive and shows the nickname dialog.
					user.setCookie("uid", "" + uid, new Cookie.CookieListener() {

						@Override
						public void complete() {
							if (act.equals("regist")) {
								Act.getInstance(context).add("regist", uid);
								Act.getInstance(context).RegistGive(uid);
								MyToast.show2(context, "注册成功");
								Invite.getInstance(context).showNickDialog();
							} else {
								MyToast.show2(context, "登录成功");
							}
							// This local hides the act field and holds the target saved by
							// start(state, act) or by the failure branch. Only "MainActivity"
							// opens the main screen, which requires the stored context to be an
							// Activity because of the cast below. Any other value only closes the
							// login screens.
							String act = user.getCookie2("login_act");
							MyLog.show("act:"+act);
							if(act.equals("MainActivity")){
								Intent intent = new Intent(context,
										MainActivity.class);
								context.startActivity(intent);
								((Activity) context).overridePendingTransition(
										R.anim.activity_open_enter,
										R.anim.activity_open_exit);
								FinishAll();
							}else{
								FinishAll();
							}
						}
					});
				}
			}

		} catch (Exception e) {
			Log.e("--", "appid:" + e.toString());
		}
	}

	/**
	 * Finishes each login or registration screen whose static instance reference is set.
	 */
	public void FinishAll() {
		if (LoginActivity.LoginActivity != null)
			LoginActivity.LoginActivity.finish();
		if (RegistActivity.RegistActivity != null)
			RegistActivity.RegistActivity.finish();
		if (RegistPhoneActivity.RegistPhoneActivity != null)
			RegistPhoneActivity.RegistPhoneActivity.finish();
	}

	/**
	 * Uses the Looper of the thread that builds WXLogin, so the parsing steps, which touch views,
	 * need WXLogin to be created on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case CHECK:
				check2();
				break;
			case CONF:
				WxConf2();
				break;
			case LOGIN:
				Login2();
				break;

			}
		}
	};
}
