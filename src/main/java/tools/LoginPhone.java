/*
 * Runs one-tap phone-number login. init configures the SDK's authorization screen, show asks for a
 * carrier token, and Login posts that token with the aid and inviter from a new thread. The
 * handler then hands the stored response to Login2 on the thread that built it. Login2 saves uid,
 * sid and role to App and to cookies, and starts MainActivity in a new task only after the role
 * write has reached disk. A failed token request falls back to LoginActivity instead.
 */
package tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brilatra.LoginActivity;
import com.brilatra.MainActivity;
import com.brilatra.MainTabs;
import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 本机号码一键登录：取到运营商 token 后交给服务器换登录状态；
 * 取不到（无 SIM、未开通等）就转到普通登录页。
 */
public class LoginPhone {
	Context context;
	User user;
	/**
	 * Filled by the worker thread and parsed later by Login2; a second login that finishes first
	 * overwrites it.
	 */
	String response = "";
	static final int LOGIN = 1;

	private static LoginPhone instance;

	public static synchronized LoginPhone getInstance(Context context) {
		if (instance == null) {
			instance = new LoginPhone(context);
		}
		instance.context = context;
		return instance;
	}

	// 每次进入页面都重新初始化授权页
	public static void create(Context context) {
		getInstance(context).init();
	}

	/**
	 * This constructor is public, so callers can build an instance outside the singleton; its User
	 * is bound to the context given here.
	 */
	public LoginPhone(Context context) {
		this.context = context;
		user = new User(context);
	}

	// 授权页设置
	public void init() {
		UnifyUiConfig uiConfig = new UnifyUiConfig.Builder()
				.setNavigationTitle("本机号码一键登录")
				.setLoginBtnText("一键登录")
				.setPrivacyTextStart("我已阅读并同意")
				.setProtocolText("用户协议")
				.setProtocolLink(App.getServer() + "doc/service.jsp")
				.build(context);
		QuickLogin.getInstance().setUnifyUiConfig(uiConfig);
	}

	// 弹出一键登录
	public void show() {
		QuickLogin.getInstance().onePass(new QuickLoginTokenListener() {
			@Override
			public void onGetTokenSuccess(String token, String accessCode) {
				QuickLogin.getInstance().quitActivity();
				Login(token, accessCode);
			}

			@Override
			public void onGetTokenError(String token, String msg) {
				QuickLogin.getInstance().quitActivity();
				MyLog.show("一键登录失败:" + msg);
				// 改用手机号登录
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtras(new Bundle());
				// The context may not be an activity, and starting an activity from a non-activity
				// context needs FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}

	public void Login(final String token, final String accessCode) {
		// Inviter and aid are read on the calling thread before the worker starts, so the request
		// carries the values from the moment of the tap.
		final String inviter = Invite.getInstance(context).getInviter();
		final String aid = user.getAid();
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				params.put("accessToken", accessCode);
				params.put("aid", aid);
				params.put("inviter", inviter);
				response = myURL.post(App.getServer() + "login/login.token.jsp", params);
				// A response of exactly "error" takes the network-error path; any other text goes
				// to Login2 to be parsed as JSON.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(LOGIN);
				}
			}
		}.start();
	}

	/**
	 * A Handler built without a looper binds to the looper of the thread that creates the
	 * instance, so both messages are handled on that thread rather than the worker.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					user.NetError();
					break;
				case LOGIN:
					Login2();
					break;
			}
		}
	};

	// 返回 {uid,sid,role,msg}，同 login.code.jsp
	public void Login2() {
		try {
			JSONObject object = new JSONObject(response);
			String uid = object.getString("uid");
			String sid = object.getString("sid");
			String role = object.getString("role");
			// A uid below 1 means the server refused the login; its msg is shown and nothing is
			// stored.
			if (Integer.valueOf(uid) < 1) {
				MyToast.show(context, object.getString("msg"));
				return;
			}
			App.setUID(uid);
			App.setSID(sid);
			user.setCookie("sid", sid);
			user.setCookie("uid", uid);
			// Only the last write carries a listener; Cookie's commit for it waits for all three
			// earlier applies, so sid, uid and role are on disk before home restarts.
			user.setCookie("role", role, new Cookie.CookieListener() {
				public void complete() {
					MyToast.show2(context, "登录成功");
					// 以登录身份重新进入首页
					if (MainTabs.MainTabs_2 != null) MainTabs.MainTabs_2.finish();
					Intent intent = new Intent(context, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		} catch (JSONException e) {
			MyLog.show("一键登录:" + e.toString());
		}
	}
}
