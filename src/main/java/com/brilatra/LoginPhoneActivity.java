/*
 * Sets up one-tap phone-number login through the QuickLogin SDK. onCreate shows a placeholder
 * layout and hands the work to a LoginPhone helper, whose show method runs on any click. init
 * builds a UnifyUiConfig that opens the authorization page as a dialog sized from the screen in
 * dp. login requests the one-pass token and closes the SDK page on success and on error alike. The
 * static helpers convert between pixels and dp using the display density.
 */
package com.brilatra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.my.MyActivity;
import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

import tools.LoginPhone;

public class LoginPhoneActivity extends MyActivity {

    Context context;
    QuickLogin quickLogin;

    LoginPhone loginPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp);
        context = this;

        // LoginPhone gets this activity and is initialised before any click can reach onClick.
        loginPhone = new LoginPhone(this);
        loginPhone.init();

    }

    public void init() {

        getResources().getDisplayMetrics();
        // The dialog takes the full screen width and half its height, both in dp; a 1080 by 2340
        // px screen at density 3 gives 360 by 390.
        int screenWidthDip = getScreenDpWidth(context);
        int screenHeightDip = getScreenDpHeight(context) / 2;

        UnifyUiConfig uiConfig = new UnifyUiConfig.Builder()
                .setStatusBarDarkColor(true) // 状态栏字体为深色
                .setStatusBarColor(Color.parseColor("#ffffff")) // 授权页状态栏为白色
                .setStatusBarDarkColor(true) // 状态栏字体为深色
                .setNavigationHeight(48) // 授权页导航栏高度
                .setNavigationTitle("欢迎来到一键登录") // 授权页导航栏标题
                .setNavigationIcon("login_demo_close") // 授权页导航返回图标
                .setNavigationIconGravity(Gravity.RIGHT) // 导航图标右对齐
                .setNavTitleBold(true) // 授权页导航标题加粗
                .setNavigationIconMargin(dip2px(1)) // 导航图标边距
                .setHideLogo(true) // 隐藏授权页logo
                .setMaskNumberColor(Color.BLACK) // 设置号码颜色
                .setMaskNumberSize(25) // 设置号码大小
                .setMaskNumberTypeface(Typeface.SERIF) // 自定义字体
                .setMaskNumberTopYOffset(60) // 设置号码 Y 偏移
                .setSloganSize(13) // 设置标语文字大小
                .setSloganColor(Color.parseColor("#9A9A9A")) // 设置标语文字颜色
                .setSloganTopYOffset(90) // 设置标语 Y 偏移
                .setLoginBtnText("易盾一键登录") // 一键登录按钮文字
                .setLoginBtnTextColor(Color.BLACK) // 一键登录按钮文字颜色
                .setLoginBtnBackgroundRes("login_demo_auth_bt") // 一键登录按钮背景
                .setLoginBtnWidth(240) // 设置一键登录按钮宽度
                .setLoginBtnHeight(45) // 设置一键登录按钮高度
                .setLoginBtnTextSize(15) // 设置一键登录按钮字体大小
                .setLoginBtnTopYOffset(130) // 设置一键登录按钮 Y 偏移
                .setPrivacyTextStart("我已阅读并同意") // 隐私协议文字前缀
                .setProtocolText("用户协议") // 用户协议文字
                .setProtocolLink("https://www.baidu.com") // 用户协议链接
                .setPrivacyTextEnd("") // 隐私协议文字后缀
                .setPrivacyTextColor(Color.parseColor("#292929")) // 设置隐私协议文字颜色
                .setPrivacyProtocolColor(Color.parseColor("#3F51B5")) // 设置隐私协议名称颜色
                .setPrivacySize(13) // 设置隐私协议文字大小
                .setPrivacyBottomYOffset(24) // 设置隐私协议 Y 偏移
                .setPrivacyMarginLeft(40) // 设置隐私协议左右间距
                .setPrivacyMarginRight(40) // 设置隐私协议左右间距
                .setPrivacyTextMarginLeft(8) // 设置 checkbox 和隐私协议文字间距
                .setPrivacyTextGravityCenter(true) // 设置隐私栏居中展示
                .setPrivacyTextLayoutGravity(Gravity.CENTER) // 设置隐私栏总布局居中展示
                .setPrivacyCheckBoxWidth(20) // 设置 checkbox 大小
                .setPrivacyCheckBoxHeight(20) // 设置 checkbox 大小
                .setHidePrivacySmh(true) // 隐藏隐私协议默认的 "且" 符号
                .setCheckedImageName("login_demo_check_cus") // 设置选中隐私协议图标
                .setUnCheckedImageName("login_demo_uncheck_cus") // 设置没有勾选状态下图标
                .setProtocolPageNavTitle("移动服务及隐私协议", "联通服务及隐私协议", "电信服务及隐私协议")
                .setProtocolPageNavColor(Color.parseColor("#FFFFFF"))
                .setDialogMode(true, screenWidthDip, screenHeightDip, 0, 0, true)
                .setProtocolDialogMode(true) // 设置协议页弹窗模式
                .setPrivacyDialogAuto(true) // 开启协议页自动弹窗
                .setActivityTranslateAnimation("page_up", "page_down")
                .build(context);

        // Registers the built config on the shared QuickLogin instance that login also calls.
        QuickLogin.getInstance().setUnifyUiConfig(uiConfig);

    }

    public void login() {
        // Success and error both end by closing the SDK's page.
        QuickLogin.getInstance().onePass(new QuickLoginTokenListener() {
            @Override
            public void onGetTokenSuccess(String accessToken, String response) {
                QuickLogin.getInstance().quitActivity();
            }
            @Override
            public void onGetTokenError(String accessToken, String response) {
                QuickLogin.getInstance().quitActivity();
            }
        });
    }

    //分辨率转换1
    public int dip2px(float dpValue) {
        // Rounds to the nearest pixel by adding 0.5 before truncating; at density 2.75, 1 dp gives
        // 2.75 + 0.5 = 3.25, so 3 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static float px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 but returns a float, so the rounding only takes effect when callers cast to
        // int, as getScreenDpWidth and getScreenDpHeight do.
        return (pxValue / scale + 0.5f);
    }
    public static int getScreenPxWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int px = dm.widthPixels;
        return px;
    }
    public static int getScreenDpWidth(Context context) {
        // Same lookup as getScreenPxWidth, then converted through px2dip and truncated to whole
        // dp.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int px = dm.widthPixels;
        return (int) px2dip(context, px);
    }
    public static int getScreenPxHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int px = dm.heightPixels;
        return px;
    }
    public static int getScreenDpHeight(Context context) {
        // Same as getScreenDpWidth but from heightPixels.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int px = dm.heightPixels;
        return (int) px2dip(context, px);
    }

    public void onClick(View view) {
        // Every click, whatever the view, opens the LoginPhone page.
        loginPhone.show();
    }

}
