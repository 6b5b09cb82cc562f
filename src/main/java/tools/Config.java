/*
 * Builds a query-string tail of device values from a process-wide singleton, which reads them
 * through a User made on the application context.
 */
package tools;

import android.content.Context;

import java.net.URLEncoder;

/**
 * 登录、注册检查时附带的设备参数，以 & 开头，接在已有的 ?a=b 之后。
 * 与 regist/give.jsp 上传的设备信息相同：oaid、fid、agent、电量、音量。
 */
public class Config {
	Context context;
	User user;

	private static Config instance;

	public static synchronized Config getInstance(Context context) {
		if (instance == null) {
			instance = new Config(context.getApplicationContext());
		}
		return instance;
	}

	private Config(Context context) {
		this.context = context;
		user = new User(context);
	}

	public String getParams() {
		String params = "";
		try {
			// An exception stops the remaining appends, for example when a URL-encoded value is
			// null, so the result keeps only the parts added before it and may be empty.
			params += "&oaid=" + URLEncoder.encode(user.getCookie2("oaid"), "UTF-8");
			params += "&fid=" + user.getFID();
			params += "&agent=" + URLEncoder.encode(user.getAgent() == null ? "" : user.getAgent(), "UTF-8");
			params += "&battery=" + user.getBattery();
			params += "&volume=" + URLEncoder.encode(user.getVolume(), "UTF-8");
		} catch (Exception e) {
			MyLog.show("config:" + e.toString());
		}
		return params;
	}
}
