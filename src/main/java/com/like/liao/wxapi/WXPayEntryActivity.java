/*
 * Receives WeChat Pay results. The static app_id creates the IWXAPI, and both the launching intent
 * and any later intent from onNewIntent go through handleIntent to onResp. Only pay-type responses
 * are acted on. On success the payment is recorded and PaySuccessActivity opens with the fee; on
 * cancel or error a toast appears and this screen closes.
 */
package com.like.liao.wxapi;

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
import tools.User;

public class WXPayEntryActivity extends MyActivity implements IWXAPIEventHandler {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;
    Context context;
    /**
     * Static values expected to be set before this screen opens: app_id is read once in onCreate,
     * and fee when a payment succeeds.
     */
    public static String app_id="";
    public static String fee="";
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_alipay);
        context=this;
        api = WXAPIFactory.createWXAPI(this, app_id);
        user=new User(context);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest result instead of the intent
        // that first launched the screen.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    public void Success(){
        // Recorded as "weixin:" plus the fee; for example, fee "6" gives the entry "weixin:6", and
        // the same fee is passed on to PaySuccessActivity.
        Act.getInstance(context).add("pay","weixin:"+fee);
        Intent intent = new Intent(context, PaySuccessActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("fee",fee);
        intent.putExtras(bundle);
        context.startActivity(intent);
        finish();
    }

    /**
     * Closes each activity in the payment flow by its class name through the App registry.
     */
    public void Close(){
        App.getInstance().closeActvity("com.brilatra.PayActivity");
        App.getInstance().closeActvity("com.brilatra.PayWayActivity");
        App.getInstance().closeActvity("com.brilatra.wxpay.PayWXActivity");
        App.getInstance().closeActvity("com.brilatra.wxapi.WXPayEntryActivity");
    }


    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

        // 微信支付回调
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch(resp.errCode){
                // Any code other than success and user cancel is reported as a payment error.
                case BaseResp.ErrCode.ERR_OK:
                    Success();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    user.Toast("支付取消");
                    finish();
                    break;
                default:
                    user.Toast("支付出错");
                    finish();
                    break;
            }
        }
    }
}
