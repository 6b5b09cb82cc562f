/*
 * Receives WeChat SDK callbacks. onCreate builds an IWXAPI from the stored appid and hands the
 * launching intent to handleIntent, which calls back onReq or onResp. A successful auth response
 * whose state is "login" or "pay" passes its code to WXLogin; any other success runs ShareAction.
 * A cancelled or denied response shows a toast and closes WXRedirectActivity if it is open.
 */
package com.like.liao.wxapi;

import android.content.Context;
import android.os.Bundle;

import com.brilatra.R;
import com.brilatra.ShareAction;
import com.brilatra.wxapi.WXLogin;
import com.brilatra.wxapi.WXRedirectActivity;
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

    public String appid="YOUR_WX_APP_ID";
    String openid="";
    String code="";
    String response="";


    private IWXAPI api;
    Context context;
    User user;
    Red red;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.show("--------123");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_redirect);
        context=this;
        user=new User(this);
        red=new Red(context);

        // The field's initial value is replaced here by the appid stored in the User cookies,
        // before the API object is created.
        appid=user.getCookie("appid");
        api = WXAPIFactory.createWXAPI(this, appid, false);
        api.handleIntent(getIntent(), this);

        BarUtils.setBar(WXEntryActivity.this);
    }

    @Override
    public void onReq(BaseReq req) {
        req.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        finish();
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:

                // 分享回调不是 SendAuth.Resp
                SendAuth.Resp authResp = resp instanceof SendAuth.Resp ? (SendAuth.Resp) resp : null;

                // Responses that are not SendAuth.Resp give a null state, which becomes "" so the
                // equals checks below cannot throw and the response goes to the share branch.
                String state = authResp != null ? authResp.state : null;

                if (state == null) {
                    state = "";
                }

                if(state.equals("login") || state.equals("pay")) {
                    // authResp is non-null here, because a "login" or "pay" state can only come
                    // from a SendAuth.Resp.
                    code = authResp.code;
                    (WXLogin.getInstance(context)).Login(code);
                }else{
                    (new ShareAction()).Do();
                }

                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                MyToast.show(context,"用户取消");
                // Static reference to the redirect screen; it is null-checked because that screen
                // may not be open.
                if(WXRedirectActivity.WXRedirectActivity!=null){
                    WXRedirectActivity.WXRedirectActivity.finish();
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if(WXRedirectActivity.WXRedirectActivity!=null){
                    WXRedirectActivity.WXRedirectActivity.finish();
                }
                MyToast.show(context,"用户拒绝");
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
