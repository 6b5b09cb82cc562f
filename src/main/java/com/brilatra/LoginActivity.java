/*
 * Runs the login screen in two modes, SMS code and password, switched from the title button.
 * onCreate binds the views, builds the agreement links, shows any stored inviter and then opens in
 * code mode. In code mode the phone number is handed to RegistCodeActivity. In password mode Login
 * sends a GET request on a worker thread, stores the body in response and posts a message, so
 * handler calls Login2 on the main thread. Login2 saves uid, sid and role, then FinishAll closes
 * other screens, and MainActivity opens when the request act is "main".
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.brilatra.wxapi.WXLogin;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Config;
import tools.Cookie;
import tools.MyToast;
import tools.Say;
import tools.User;
import tools.myURL;

public class LoginActivity extends MyActivity {

    /**
     * Message code that makes handler pass the server reply to Login2.
     */
    static final int LOGIN = 1;
    static final int WX = 2;

    String cur = "";
    /**
     * Current mode, "code" or "password"; AgreeAsk and TypeChange branch on it.
     */
    String type = "";
    /**
     * Holds the instance most recently created, set in onCreate so other screens can reach it
     * through the class.
     */
    public static LoginActivity LoginActivity;

    LinearLayout agree_div;
    MyTitle c_title;
    TextView c_inviter;
    TextView c_privacy;
    MyEditText c_phone;
    MyEditText c_password;
    CheckBox c_agree;
    ImageView c_wx;
    View c_forget;
    View btn_code;
    View btn_login;

    /**
     * Body of the last login reply, written by the worker thread in Login and read by Login2 only
     * after the handler message arrives.
     */
    String response;

    Context context;
    User user;

    /**
     * Created on the thread that builds the activity, so results from the login thread reach the
     * views through this handler.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent when myURL.get returns the text "error".
                case -1:
                    user.NetError();
                    break;
                case LOGIN:
                    Login2();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        this.LoginActivity = this;
        context = this;
        user = new User(this);

        //标题
        c_title = findViewById(R.id.title);

        //布局
        btn_code = findViewById(R.id.btn_code);
        btn_login = findViewById(R.id.btn_login);
        c_forget = findViewById(R.id.c_forget);
        agree_div = findViewById(R.id.agree_div);

        //邀请人
        c_inviter = findViewById(R.id.c_inviter);

        //内容
        c_phone = findViewById(R.id.c_phone);
        c_privacy = findViewById(R.id.privacy);
        c_password = findViewById(R.id.c_password);
        c_agree = findViewById(R.id.c_agree);
        c_wx = findViewById(R.id.c_wx);

        //用户服务协议
        String str = "同意<a href='brilatra://com.brilatra.Web?url=" + App.getServer() + "doc/service.jsp'>《用户服务协议》</a>和<a href='brilatra://com.brilatra.Web?url=" + App.getServer() + "doc/privacy.jsp'>《隐私政策》</a>";
        str += "\r\n和<a href='brilatra://com.brilatra.Web?url=" + App.getServer() + "doc/rule.jsp'>《用户行为规范》</a>";
        c_privacy.setText(user.readHTML(str));
        c_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        //微信登录
        WXLogin.getInstance(context).check(c_wx, c_agree);

        //邀请人
        String inviter = user.getCookie("inviter");
        // A missing inviter cookie counts as "0", which leaves the inviter label unset.
        if (inviter == null) {
            inviter = "0";
        }
        if (!inviter.equals("0")) {
            c_inviter.setText("v" + inviter);
        }

        //登录方式参数
        if (user.Request("type") != null) {
            type = user.Request("type");
        }

        //登录方式
        type = "code";
        if (type.equals("password")) {
            TypePassword();
        } else {
            TypeCode();
        }
    }

    //密码登录
    public void TypePassword() {
        // Shows the password field, login button and forgot link and hides the code button; the
        // title button then offers the way back to code mode.
        type = "password";
        c_password.setVisibility(View.VISIBLE);
        btn_code.setVisibility(View.GONE);
        btn_login.setVisibility(View.VISIBLE);
        c_forget.setVisibility(View.VISIBLE);
        c_title.setButton("使用验证码登录");
    }

    //验证码登录
    public void TypeCode() {
        // Opposite of TypePassword: only the phone field and the code button stay in use.
        type = "code";
        c_password.setVisibility(View.GONE);
        btn_code.setVisibility(View.VISIBLE);
        btn_login.setVisibility(View.GONE);
        c_forget.setVisibility(View.GONE);
        c_title.setButton("使用密码登录");
    }

    //切换登录方式
    public void TypeChange() {
        // Flips between the two modes; TypeCode and TypePassword also set type and the title
        // button text.
        if (type.equals("password")) {
            type = "code";
            TypeCode();
            c_title.setButton("使用密码登录");
        } else {
            type = "password";
            TypePassword();
            c_title.setButton("使用验证码登录");
        }
    }

    //服务协议
    public void AgreeAsk() {
        String temp = "<a href='" + App.getServer() + "doc/service.jsp'>《用户服务协议》</a>和<a href='brilatra://com.brilatra.Web?url=" + App.getServer() + "doc/privacy.jsp'>《隐私政策》</a>";
        MsgDialog dlg = new MsgDialog(context, "提示", "登录和注册需要同意" + temp, "不同意", "同意");
        dlg.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String flag) {
                // Only "ok" acts: it ticks the box and reruns the action for the current mode,
                // which now passes the agreement check.
                if (flag.equals("ok")) {
                    c_agree.setChecked(true);
                    if (type.equals("code")) {
                        code();
                    } else {
                        Login();
                    }
                }
            }
        };
        dlg.show();
    }

    //用户按钮
    public void code() {
        // Checks the number length first, then the agreement, and only then opens
        // RegistCodeActivity with act "login" and the phone, where the code step continues. Only
        // the length is tested, so any 11-character entry passes.
        String tel = c_phone.getText();

        //验证手机号
        if (tel.length() != 11) {
            MyToast.show2(context, "请输入11位手机号");
            return;
        }

        //验证协议
        if (!c_agree.isChecked()) {
            AgreeAsk();
            return;
        }

        //得到验证码
        Intent intent = new Intent(context, RegistCodeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("act", "login");
        bundle.putString("phone", tel);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

    }

    //用户按钮
    public void Login() {

        //获得参数
        final String c_phone_str = c_phone.getText();
        // The URL is built before validation; phone and password are URL-encoded and the string
        // from Config.getInstance(context).getParams() is appended.
        String c_password_str = c_password.getText();

        //登录地址
        final String url = App.getServer() + "login/login.do.jsp?phone=" + myURL.encode(c_phone_str) + "&password=" + myURL.encode(c_password_str) + Config.getInstance(context).getParams();

        //验证手机号
        if (c_phone_str.equals("")) {
            // Checks run in order phone, password, agreement; each failure shows a message,
            // focuses the field where one applies, and returns before any network call.
            Say.show(context, "info", "请输入手机号");
            Focus(c_phone);
            return;
        }

        //验证密码
        if (c_password_str.equals("")) {
            Say.show(context, "info", "请输入密码");
            Focus(c_password);
            return;
        }

        //验证协议
        if (!c_agree.isChecked()) {
            AgreeAsk();
            return;
        }

        // The loading message stays up while the request runs on the worker thread.
        Say.show(context, "loading", "登录中");

        new Thread() {
            public void run() {
                // The blocking call runs off the main thread; only a message code is posted, and
                // Login2 later reads the stored response.
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(LOGIN);
                }
            }
        }.start();

    }

    /**
     * Same flow as Login, but phone and password go into the URL without myURL.encode.
     */
    public void Login22() {

        //获得参数
        final String c_phone_str = c_phone.getText();
        final String c_password_str = c_password.getText();

        //登录地址
        final String url = App.getServer() + "login/login.do.jsp?phone=" + c_phone_str + "&password=" + c_password_str + Config.getInstance(context).getParams();

        //验证手机号
        if (c_phone_str.equals("")) {
            Say.show(context, "info", "请输入手机号");
            Focus(c_phone);
            return;
        }

        //验证密码
        if (c_password_str.equals("")) {
            Say.show(context, "info", "请输入密码");
            Focus(c_password);
            return;
        }

        //验证协议
        if (!c_agree.isChecked()) {
            AgreeAsk();
            return;
        }

        Say.show(context, "loading", "登录中");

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

    //处理登录结果
    public void Login2() {

        //关闭加载
        Pop.getInstance(context).close();

        // uid, sid, msg and role are all read with getString, so a reply lacking any of them
        // throws JSONException and ends in the catch with only a stack trace.
        try {

            //解析JSON
            JSONObject object = new JSONObject(response);
            String uid = object.getString("uid");
            String sid = object.getString("sid");
            String msg = object.getString("msg");
            String role = object.getString("role");

            //成功
            if (Integer.valueOf(uid) >= 1) {

                //记录APP全局变量
                App.setUID(uid);
                // Reached when uid parses to 1 or more, e.g. "25"; a uid of "0" takes the else
                // branch and shows msg from the reply.
                App.setSID(sid);

                user.setCookie("sid", sid);
                user.setCookie("uid", uid);
                // The role write takes a completion listener, so the follow-up steps run from that
                // callback rather than straight after the calls.
                user.setCookie("role", role, new Cookie.CookieListener() {
                    @Override
                    public void complete() {

                        //当前程序
                        String act = user.Request("act");
                        // A missing act becomes empty, so only an explicit "main" opens
                        // MainActivity; otherwise no new screen is started.
                        act = act == null ? "" : act;

                        //清理未用界面
                        FinishAll();

                        //回到主界面
                        if (act.equals("main")) {

                            Intent intent = new Intent(context, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                        }
                    }
                });

            } else {

                //提示
                Say.show(context, "info", msg);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //关闭所有界面
    public void FinishAll() {

        // Finishes each of MainActivity, FileActivity, PhoneActivity, RegistActivity and
        // RegistPhoneActivity whose static field is set, not this activity itself, then shows the
        // success popup.
        Say.close();

        if (MainActivity.MainActivity != null) {
            MainActivity.MainActivity.finish();
        }

        if (FileActivity.FileActivity != null) {
            FileActivity.FileActivity.finish();
        }

        if (PhoneActivity.PhoneActivity != null) {
            PhoneActivity.PhoneActivity.finish();
        }

        if (RegistActivity.RegistActivity != null) {
            RegistActivity.RegistActivity.finish();
        }

        if (RegistPhoneActivity.RegistPhoneActivity != null) {
            RegistPhoneActivity.RegistPhoneActivity.finish();
        }

        Pop.getInstance(context).show("ok2", "登录成功");

    }

    //文本聚焦
    public void Focus(MyEditText editText) {
        // Makes the field focusable in both normal and touch mode before requesting focus, so
        // focus can land there in either mode.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.requestFocusFromTouch();
    }

    /**
     * Builds a horizontal shake of up to 10 pixels either side; CycleInterpolator fits counts
     * back-and-forth cycles into each 1000 ms run, e.g. counts 4 gives four swings a second, and
     * the run repeats 100000 times.
     */
    public static Animation shakeAnimation(int counts) {
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setRepeatCount(100000);
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

    //提示勾选协议
    public void shake() {

        //提示
        MyToast.show(context, "请先勾选同意《用户服务协议》和《隐私政策》");

        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, and the checkbox animation on agree_div starts 300 ms
        // later.
        imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);

        //动画
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.checkbox);
                agree_div.startAnimation(shake);
            }
        }, 300);

    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.c_wx:
                // WXLogin starts only after the agreement box is ticked; otherwise shake draws
                // attention to it.
                if (!c_agree.isChecked()) {
                    shake();
                    return;
                }
                WXLogin.getInstance(context).start("login");
                break;
            case R.id.btn_code:
                code();
                break;
            case R.id.btn_login:
                Login();
                break;
            case R.id.c_forget:
                Forget();
                break;
            case R.id.agree_div:
            // Tapping the agreement row or its text toggles the box.
            case R.id.privacy:
                if (c_agree.isChecked()) {
                    c_agree.setChecked(false);
                } else {
                    c_agree.setChecked(true);
                }
                break;
            // The title button swaps between code and password modes.
            case R.id.title_button:
                TypeChange();
                break;
        }
    }

    //忘记
    public void Forget() {
        // Reuses RegistPhoneActivity with act "password".
        Intent intent = new Intent(context, RegistPhoneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("act", "password");
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    //询问注册
    public void AskRegist() {
        MsgDialog dlg = new MsgDialog(context, "温馨提示", "此手机号尚未注册", "", "取消", "注册");
        dlg.setTouch(false);
        dlg.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String flag) {
                // Only the "ok" choice opens RegistActivity, with an empty extras bundle.
                if (flag.equals("ok")) {
                    Intent intent = new Intent(context, RegistActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }
        };
        dlg.show();
    }

}
