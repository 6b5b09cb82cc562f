/*
 * Runs a payment through the Alipay SDK. pay stores the order fields and fetches the app id,
 * signing key and callback URLs from the server on a worker thread; the KEY message moves this
 * back to handler's thread, where Key2 parses them and calls payV2. payV2 builds and signs the
 * order string, runs PayTask on another thread, and the result returns to mHandler; status "9000"
 * leads to Success, any other status to Fail. The context must be an Activity, because PayTask and
 * overridePendingTransition cast it. Both Handlers bind to the looper of the thread that builds
 * the object.
 */
package com.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.alipay.AuthResult;
import com.alipay.H5PayDemoActivity;
import com.alipay.PayResult;
import com.alipay.sdk.app.PayTask;
import com.alipay.util.OrderInfoUtil2_0;
import com.brilatra.PayActivity;
import com.brilatra.PaySuccessActivity;
import com.brilatra.PayWayActivity;
import com.brilatra.R;
import com.my.Pop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Act;
import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class PayAlipay {
	String APPID="";
	String PID="";
	String TARGET_ID="";
	String RSA2_PRIVATE="";
	String RSA_PRIVATE="";

	String notify_url="";
	String return_url="";
	/**
	 * Built with the first caller's context; later getInstance calls keep that context.
	 */
	private static PayAlipay instance;
	Context context;
	User user;
	String biz_content="";
	String fee="1";
	public String name="";
	public String remark="";

	public PayAlipay(Context context) {
		this.context=context;
		user=new User(context);
 		TARGET_ID=System.currentTimeMillis()+""; 	
	}
	public static PayAlipay getInstance(Context context) {
		if(instance==null) {
			instance=new PayAlipay(context);
		}
			return instance;
	}
	String uid;
	/**
	 * getBizContent runs before the fields change here, but payV2 rebuilds it, so the order sent
	 * uses this call's values.
	 */
	public void pay(String uid,String fee,String name,String remark) {
		getBizContent();
		this.uid=uid;
		this.fee=fee;
		this.name=name;
		this.remark=remark;
     	Key();
		
	}
	/**
	 * The JSON is built by string concatenation: JSONObject.quote escapes remark and name, while
	 * fee goes in as-is, e.g. "0.01" gives "total_amount":"0.01".
	 */
	public void getBizContent() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.format(new Date());
		//订单业务参数 (JSON)
		biz_content="";
		biz_content+="{";
			biz_content+="\"body\":"+JSONObject.quote(remark)+","; 
			// The trade number combines a prefix, uid and the current milliseconds, so each build
			// gets a new value.
			biz_content+="\"out_trade_no\":\""+getOutTradeNo()+"\","; 
			biz_content+="\"product_code\":\"QUICK_MSECURITY_PAY\","; 
			biz_content+="\"subject\":"+JSONObject.quote(name)+","; 
			biz_content+="\"total_amount\":\""+fee+"\""; 
		biz_content+="}";
	}	 
 
	public void Key() {
		String url=App.getServer()+"pay/alipay.info.jsp";
		// The network fetch runs off the main thread; an "error" reply posts -1, which
		// handleMessage ignores, so the flow ends there.
		new Thread() {
			@Override
			public void run() {
				// response is written on the worker thread and read by Key2 after the KEY message
				// arrives.
				response =myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(KEY);
				}
			}
		}.start();		
	}	
	public void Key2() {
		// If parsing fails, the key fields keep their earlier values and payV2 still runs, so
		// empty fields lead to its alert.
		try {
			JSONObject json = new JSONObject(response);	 
			APPID=json.getString("appid");
			PID=json.getString("pid");
			RSA2_PRIVATE=json.getString("rsa2_private");
			notify_url=json.getString("notify_url");
			return_url=json.getString("return_url");
		} catch (JSONException e) {}	
		
		payV2();
	}	
	String response="";
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KEY:
				Key2(); 
				break;
			}
		}
	};
	static final int KEY = 1;


	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;
	
	public void payV2 (){
		getBizContent();
		// Needs an app id and at least one private key; otherwise it shows the alert, closes Pop
		// and stops.
		if (TextUtils.isEmpty(APPID) || (TextUtils.isEmpty(RSA2_PRIVATE) && TextUtils.isEmpty(RSA_PRIVATE))) {
			showAlert(context, context.getString(R.string.error_missing_appid_rsa_private));
			Pop.close();
			return;
		}
				
		// RSA2 is used whenever its key is present, and this flag selects both the key and the
		// sign type.
		boolean rsa2 = (RSA2_PRIVATE.length() > 0); 
		
		Map<String, String> map=OrderInfoUtil2_0.buildOrderParamMap(APPID,rsa2,return_url,notify_url,biz_content); 
		String orderParam = OrderInfoUtil2_0.buildOrderParam(map);
		String sign = OrderInfoUtil2_0.getSign(map,rsa2?RSA2_PRIVATE:RSA_PRIVATE, rsa2);
		final String orderInfo =  orderParam + "&" + sign;
		Log.e("--",""+orderInfo);		
		// PayTask.payV2 blocks until the payment ends, so it runs on its own thread and posts the
		// result map to mHandler.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(((Activity) context));
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				
				Log.e("--","result:"+result.toString());
				
				mHandler.sendMessage(msg);
			}
		};

		// 在子线程中调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
		
		// Runs right after the thread starts, without waiting for the payment result.
		Pop.close();
	}


	private String getOutTradeNo() {
		return "brilatra-"+uid+"-"+System.currentTimeMillis();
	}
	
	public void h5Pay(View v) {
	    WebView.setWebContentsDebuggingEnabled(true);
	    Intent intent = new Intent(context, H5PayDemoActivity.class);
	    Bundle extras = new Bundle();
	    String url = "https://m.taobao.com";
	    extras.putString("url", url);
	    intent.putExtras(extras);
	    context.startActivity(intent);
	}

	
	
	public void Fail() {
 		MyToast.show(context, "支付失败");
	}
	public void Success() {
		// Records "alipay:<fee>" through Act, then finishes the payment screens that are still
		// open through their static references.
		Act.getInstance( context).add("pay", "alipay"+":"+fee);
		MyToast.show(context, "支付成功");
		
		if (PayActivity.PayActivity!=null) {
			PayActivity.PayActivity.finish();
		}
	
		if (PayWayActivity.PayWayActivity!=null) {
			PayWayActivity.PayWayActivity.finish();
		}
		
		Intent intent=new Intent(context,PaySuccessActivity.class);			
		Bundle bundle=new Bundle();  
		bundle.putString("fee", fee);
		intent.putExtras(bundle);
		
		context.startActivity(intent);	
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	
	
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {	 
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Success();
				} else {
					Fail();
				}
				break;
			}			
			case SDK_AUTH_FLAG: {
				// Treated as success only when the status is "9000" and the result code is "200".
				@SuppressWarnings("unchecked")
				AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
				String resultStatus = authResult.getResultStatus();

				// 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
				if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
					showAlert(context,
							context.getString(R.string.auth_success) + authResult);
				} else {
					// 其他状态值则为授权失败
					showAlert(context,
							context.getString(R.string.auth_failed) + authResult);
				} 

				break;
			}
				
			default:
				break;
			}
		};
	};

 
	private static void showAlert(Context ctx, String info) {
		showAlert(ctx, info, null);
	}

	/**
	 * The confirm button has no listener, so it only dismisses; onDismiss may be null.
	 */
	private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
		new AlertDialog.Builder(ctx).setMessage(info).setPositiveButton(R.string.confirm, null)
				.setOnDismissListener(onDismiss).show();
	}
	
}
