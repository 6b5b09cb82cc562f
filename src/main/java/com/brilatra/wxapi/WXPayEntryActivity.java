/*
 * Receives WeChat Pay results. onCreate and onNewIntent pass the incoming intent to the SDK, which
 * calls onResp. Only pay-type responses are acted on: success records the payment through Act and
 * opens PaySuccessActivity with fee, while cancel or any other code shows a toast and finishes.
 * app_id and fee are static and read here, so other screens must set them before this activity
 * starts.
 */
package com.brilatra.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brilatra.PaySuccessActivity;
import com.brilatra.R;
import com.my.MyActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import tools.Act;
import tools.App;
import tools.MyLog;
import tools.MyToast;
import tools.User;

public class WXPayEntryActivity 
 extends MyActivity
implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	Context context;
	/**
	 * Read once in onCreate to build the API; changes after that don't affect the current
	 * instance.
	 */
	public static String app_id = "";
	public static String fee = "";
	User user;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.pay_alipay);
    	
    	context = this;
    	api = WXAPIFactory.createWXAPI(this, app_id);
    	user = new User(context);
        api.handleIntent(getIntent(), this);
        
        Bundle bundle = getIntent().getExtras();
        //通过遍历所有的key来获取所有的value 
        if (bundle != null) {
         for (String key : bundle.keySet()) {
        	 // Logs every extra on the launching intent, which helps when tracing what the SDK
        	 // delivered.
        	 MyLog.show( "Key: " + key + ", Value: " + bundle.get(key) );
          }
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent keeps getIntent current when this instance is reused, and handleIntent
		// delivers the new result to onResp.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	public void Success() {
		//写入流水
		Act.getInstance(context).add("pay", "weixin:"+fee);
		Intent intent = new Intent(context,PaySuccessActivity.class);
		Bundle bundle = new Bundle();
		// fee goes to the success screen as a string extra, the same static value that was written
		// to the ledger above.
		bundle.putString("fee", fee);
		intent.putExtras(bundle);
		context.startActivity(intent);
		finish();
	}
	/**
	 * Closes the listed pay-flow screens, this one included, by class name through App.
	 */
	public void Close() {
		App.getInstance().closeActvity("com.brilatra.PayActivity");
		App.getInstance().closeActvity("com.brilatra.PayWayActivity");
		App.getInstance().closeActvity("com.brilatra.wxpay.PayWXActivity");
		App.getInstance().closeActvity("com.brilatra.wxapi.WXPayEntryActivity");
	}
	
	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// Responses of any other type reach onResp and have no effect.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Success();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				// 用户取消
				MyToast.show(context, "支付取消");
				finish();
				break;
			default:
				// 支付出错
				MyToast.show(context, "支付出错");
				finish();
				break;
			}
		}
	}
}
