/*
 * Runs a WeChat Pay app payment in stages chained through a Handler. pay stores the order details
 * and starts Key, which fetches merchant settings from the app server on a background thread. Key2
 * parses them, and GetPrepayId posts a signed XML order to the unified-order address. The PRE
 * message then parses the reply, builds and signs a PayReq and sends it to WeChat, or opens a
 * failure page when no prepay id came back. The stages share the response, req, sb and key fields
 * of one cached instance, so one payment should finish before the next starts.
 */
package com.pay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.brilatra.R;
import com.brilatra.wxapi.WXPayEntryActivity;
import com.brilatra.wxpay.MD5;
import com.brilatra.wxpay.PayWXActivity;
import com.brilatra.wxpay.Util;
import com.my.Pop;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import tools.App;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class PayWeixin {

	public static PayWXActivity PayWXActivity;
	private static PayWeixin instance = null;
	/**
	 * 支付请求
	 */
	PayReq req;
	/**
	 * api
	 */
	IWXAPI msgApi = null;

	StringBuffer sb;

	Map<String, String> resultunifiedorder;

	String response = "";
	String uid;
	/**
	 * 商品信息
	 */
	String name = "";// 商品名称
	String remark = "";// 商品详情
	String fee = "";// 收费
	String fee2 = "";// 收费2

	User user;
	Context context;

	public String api_key = "";
	String app_id = "";
	String mch_id = "";
	String notify_url = "";

	public PayWeixin(Context context) {

		this.context = context;
		user = new User(context);

		msgApi = WXAPIFactory.createWXAPI(context, null);
		req = new PayReq();
		sb = new StringBuffer();
	}

	// 支付：失败
	public void PayFail() {
		String url = App.getServer() + "pay/fail.jsp?way=wx&uid=" + uid
				+ "&fee=" + fee2;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Lazily creates one shared instance; the context of the first caller is kept for every later
	 * payment.
	 */
	public static PayWeixin getInstance(Context context) {
		if (instance == null) {
			instance = new PayWeixin(context);
		}
		return instance;

	}

	/**
	 * 付钱
	 * 
	 * @param uid
	 * @param fee
	 * @param name
	 * @param remark
	 */
	public void pay(String uid, String fee, String name, String remark) {
		WXPayEntryActivity.fee = fee;
		fee2 = fee;
		com.like.liao.wxapi.WXPayEntryActivity.fee = fee;
		this.uid = uid;
		// Whole-number amount times 100, e.g. "12" becomes "1200" for total_fee, while fee2 keeps
		// "12" for the failure page; a non-integer such as "9.9" makes Integer.valueOf throw.
		this.fee = String.valueOf((Integer.valueOf(fee) * 100));

		this.name = name;
		this.remark = remark;

		Key();
	}

	/**
	 * 获取key
	 * */
	public void Key() {
		new Thread() {
			public void run() {
				String url = App.getServer() + "pay/wx.jsp?appid="
						+ context.getPackageName();

				if (uid.equals("1001")) {

				}

				response = myURL.get(url);
				MyLog.show(url);

				// The exact body "error" marks a failed fetch; the handler ignores message -1, so
				// the flow stops there.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(KEY);
				}

			};
		}.start();
	}

	/**
	 * Runs on the handler's thread after KEY. If a JSON field is missing, the fields read before
	 * it keep their new values and the later ones keep their old values, which are empty on a
	 * first payment.
	 */
	public void Key2() {
		try {

			JSONObject json = new JSONObject(response);
			app_id = json.getString("app_id");
			mch_id = json.getString("mch_id");
			api_key = json.getString("api_key");
			notify_url = json.getString("notify_url");

		} catch (JSONException e) {
		}

		log("-------获取Key:--app_id:" + app_id
				+ "mch_id:" + mch_id + "notify_url:"
				+ notify_url);

		WXPayEntryActivity.app_id = app_id;
		msgApi.registerApp(app_id);

		log("请稍后...获取pre_id");
		GetPrepayId();
	}

	/**
	 * 生成支付请求，微信支付
	 */
	private void genPayReq() {
		req.appId = app_id;
		req.partnerId = mch_id;
		req.prepayId = resultunifiedorder.get("prepay_id");
		req.packageValue = "prepay_id=" + resultunifiedorder.get("prepay_id");
		req.nonceStr = genNonceStr();
		req.timeStamp = String.valueOf(genTimeStamp());

		// Signed fields are listed in ascending name order, as the WeChat Pay signature rule
		// requires; a new field must keep that order.
		List<Param> signParams = new LinkedList<Param>();
		signParams.add(new Param("appid", req.appId));
		signParams.add(new Param("noncestr", req.nonceStr));
		signParams.add(new Param("package", req.packageValue));
		signParams.add(new Param("partnerid", req.partnerId));
		signParams.add(new Param("prepayid", req.prepayId));
		signParams.add(new Param("timestamp", req.timeStamp));

		req.sign = genAppSign(signParams);

		sb.append("sign\n" + req.sign + "\n\n");

		log("-----------genPayReq--" + signParams.toString());

		Log.e("orion", signParams.toString());
	}

	/**
	 * 发起支付请求
	 */
	private void sendPayReq() {
		log("-----------sendPayReq---finish");

		// A reply without prepay_id leaves prepayId null; mapping null to the string "null" lets
		// one check send the user to the failure page.
		if (req.prepayId == null) {
			req.prepayId = "null";
		}
		if (req.prepayId.equals("null")) {
			log("-----------支付失败--准备重试");
			PayFail();
		} else {
			msgApi.registerApp(app_id);
			msgApi.sendReq(req);
		}
	}

	/**
	 * 获取预付订单id
	 * */
	public void GetPrepayId() {
		log("-----------GetPrepayId---start");

		// 统一下单地址，来自资源 wx_pay_api
		final String url = context.getString(R.string.wx_pay_api);

		// The XML body is built here on the calling thread, after Key2 has filled the app_id,
		// mch_id and api_key that it signs with.
		final String entity = genProductArgs();

		new Thread() {
			public void run() {
				// The reply overwrites the shared response field, which the PRE case reads once
				// the message arrives.
				response = Util.post(url, entity);
				Log.e("123", response);

				handler.sendEmptyMessage(PRE);

			};
		}.start();

	}

	/**
	 * Created without a looper argument, so messages are handled on the thread that built this
	 * instance; the worker threads hand their results back through it.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:

				break;

			case KEY:
				Key2();

				break;

			case PRE:
				log("-----------GetPrepayId---finish");

				log("-----------GetPrepayId-->:" + response);

				Map<String, String> map = decodeXml(response);
				resultunifiedorder = map;

				genPayReq();
				sendPayReq();

				Pop.close();

				break;

			}
		}
	};

	static final int KEY = 1;
	static final int PRE = 2;

	private String genProductArgs() {

		StringBuffer xml = new StringBuffer();
		try {
			String nonceStr = genNonceStr();
			xml.append("</xml>");
			List<Param> packageParams = new LinkedList<Param>();

			packageParams.add(new Param("appid", app_id));
			packageParams.add(new Param("attach", remark));
			packageParams.add(new Param("body", name));
			packageParams.add(new Param("mch_id", mch_id));
			packageParams.add(new Param("nonce_str", nonceStr));
			packageParams.add(new Param("notify_url", notify_url));
			packageParams.add(new Param("out_trade_no", genOutTradNo()));

			packageParams.add(new Param("spbill_create_ip", "127.0.0.1"));
			packageParams.add(new Param("total_fee", fee));

			packageParams.add(new Param("trade_type", "APP"));

			// The sign covers every field above and is appended last, so it is not part of its own
			// input.
			String sign = genPackageSign(packageParams);
			packageParams.add(new Param("sign", sign));

			String xmlstring = toXml(packageParams);

			// Reinterprets the default-charset bytes (UTF-8 on Android) as ISO-8859-1, so each
			// byte becomes one char; any exception yields null.
			return new String(xmlstring.toString().getBytes(), "ISO8859-1");

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * 生成签名
	 */
	private String genPackageSign(List<Param> params) {

		// Joins name=value pairs with & in list order, ends with key=api_key and returns the
		// uppercased MD5 digest; e.g. appid=A and body=B give the input "appid=A&body=B&key=K".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}

		sb.append("key=");
		sb.append(api_key);

		String packageSign = MD5.getMessageDigest(sb.toString().getBytes())
				.toUpperCase();

		Log.e("orion", packageSign);
		return packageSign;
	}

	/**
	 * 生成签名
	 */
	private String genAppSign(List<Param> params) {
		// Same input layout as genPackageSign, but the digest is not uppercased and the signed
		// string is also appended to sb.
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(api_key);

		this.sb.append("sign str\n" + sb.toString() + "\n\n");
		String appSign = MD5.getMessageDigest(sb.toString().getBytes());
		Log.e("orion", appSign);
		return appSign;
	}

	/**
	 * 生成订单号
	 */
	private String genOutTradNo() {
		return "brilatra-" + uid + "-" + System.currentTimeMillis();
	}

	/**
	 * 生成nonce_str
	 */
	private String genNonceStr() {
		// Same format as the trade number: a fixed prefix, the uid and the current milliseconds.
		return "brilatra-" + uid + "-" + System.currentTimeMillis();
	}

	/**
	 * 生成时间戳
	 */
	private long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * 转换XML
	 */
	private String toXml(List<Param> params) {
		// Wraps each value in a tag of its own name inside one xml root, e.g. appid=A becomes
		// <appid>A</appid>.
		StringBuilder sb = new StringBuilder();
		sb.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			sb.append("<" + params.get(i).getName() + ">");

			sb.append(params.get(i).getValue());
			sb.append("</" + params.get(i).getName() + ">");
		}
		sb.append("</xml>");

		Log.e("orion", sb.toString());
		return sb.toString();
	}

	/**
	 * Reads a flat reply: every start tag except the xml root becomes a key holding its text, so
	 * <xml><a>1</a><b>2</b></xml> gives {a=1, b=2}. A repeated tag keeps its last text, and a
	 * parse error is logged and yields null.
	 */
	public Map<String, String> decodeXml(String content) {

		try {
			Map<String, String> xml = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {

				String nodeName = parser.getName();
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:

					if ("xml".equals(nodeName) == false) {
						xml.put(nodeName, parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}

			return xml;
		} catch (Exception e) {
			Log.e("orion", e.toString());
		}
		return null;

	}

	public void log(String text) {
		MyLog.show(text);

	}

	/**
	 * One name/value pair; lists of these keep the field order that the signing methods and toXml
	 * follow.
	 */
	class Param {
		public String name;
		public String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

}
