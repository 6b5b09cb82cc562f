/*
 * Posts a raw XML body, typed text/xml in UTF-8, through the shared myURL OkHttp client and
 * returns the reply text. The call is synchronous, so it must not run on the main thread.
 */
package com.brilatra.wxpay;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tools.MyLog;
import tools.myURL;

/**
 * 微信支付的网络请求：把 XML 原样 POST 到微信的接口，返回应答正文。
 */
public class Util {

	// 失败时返回空串：解析不出 prepay_id，PayWeixin 就转去网页支付
	public static String post(String url, String body) {
		try {
			Request request = new Request.Builder().url(url)
					.post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), body))
					.build();
			Response response = myURL.client.newCall(request).execute();
			// Reads the whole body as text; any exception, including a network failure, falls
			// through to the empty-string result.
			return response.body().string();
		} catch (Exception e) {
			MyLog.show("wxpay post error:" + e.toString());
			return "";
		}
	}
}
