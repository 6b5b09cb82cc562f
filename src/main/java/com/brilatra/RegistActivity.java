/*
 * First registration step: collects a nickname and gender, requires the agreement checkbox, and
 * hands them on to RegistPhoneActivity with act "regist". The static RegistActivity field points
 * at the latest created instance. Gender is set by the radio group listener from initRadio, and
 * the privacy text, agreement row and WeChat button all route through onClick, where an unchecked
 * agreement runs shake instead of going on.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.brilatra.wxapi.WXLogin;
import com.my.MyActivity;
import com.my.MyEditText;

import tools.App;
import tools.MyToast;
import tools.Say;
import tools.User;

public class RegistActivity extends MyActivity{
    public static RegistActivity RegistActivity;
    Context context;
    TextView remark;
    String nick="",gender="";
    String response = "";
    /**
     * Sent unchanged as the invitor extra; this class never changes it from "0".
     */
    String invitor = "0";
    User user;
    CheckBox c_agree;
    ScrollView scrollview;
    LinearLayout agree_div;
    ImageView c_wx;
    ListDialog dialog;
    TextView c_privacy;

    String uid;
    String url = "";
    String rom = "";

    static final int ADD = 1;
    static final int IP = 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.regist);
        context = this;
        RegistActivity = this;
        user = new User(this);

        agree_div = (LinearLayout) findViewById(R.id.agree_div);
        remark = (TextView)findViewById(R.id.remark);

        initRadio();

        scrollview = (ScrollView) findViewById(R.id.scrollview);
        c_privacy = (TextView) findViewById(R.id.privacy);
        c_agree = (CheckBox) findViewById(R.id.c_agree);
        // HTML with two links to the service agreement and privacy policy pages on
        // App.getServer(); readHTML plus link movement makes them tappable.
        String txt = "同意<a href='brilatra://com.brilatra.Web?url="+ App.getServer() +"doc/service.jsp'>《用户服务协议》</a>和<a href='brilatra://com.brilatra.Web?url="+ App.getServer() +"doc/privacy.jsp'>《隐私政策》</a>";
        c_privacy.setText(user.readHTML(txt));
        c_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        c_wx = (ImageView) findViewById(R.id.c_wx);
        WXLogin.getInstance(context).check(c_wx, c_agree);
    }

    //提交
    public void submit() {
        if(!c_agree.isChecked()){
            shake();
            return ;
        }

        MyEditText c_nick = (MyEditText) findViewById(R.id.c_nick);
        nick = c_nick.getText().toString();
        if(nick.equals("")){
            Say.show(context, "info","请输入昵称");
            return;
        }else {
            // Names of 8 or more characters are cut to their first 7, e.g. a 10-character name
            // keeps 7.
            if( nick.length()>=8 )
                nick = nick.substring(0, 7);
        }

        if(gender.equals("")){
            Say.show(context, "info","请选择性别");
            return;
        }

        // No network call happens here; the phone step receives nick, gender, act and invitor as
        // extras.
        Intent intent = new Intent(context,RegistPhoneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("nick",nick);
        bundle.putString("gender",gender);
        bundle.putString("act", "regist");
        bundle.putString("invitor", invitor);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    //震动
    public void shake(){
        MyToast.show(context,"请先勾选同意《用户服务协议》和《隐私政策》");
        // Hides the keyboard, then plays the checkbox animation on the agreement row.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);
        Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.checkbox);
        agree_div.startAnimation(alphaAnimation);
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.submit:
            case R.id.title_button: submit(); break;
            // Tapping the privacy text or its surrounding row flips the checkbox.
            case R.id.privacy:
            case R.id.agree_div:
                if(c_agree.isChecked())
                    c_agree.setChecked(false);
                else
                    c_agree.setChecked(true);
                break;
            case R.id.c_wx:
                // WeChat login goes through the same agreement check as submit.
                if(!c_agree.isChecked()) {
                    shake();
                }else
                    WXLogin.getInstance(context).WxConf("login");
                break;
        }
    }

    public void initRadio(){
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radio = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                // Each radio button's content description holds the gender value that is sent on;
                // gender stays empty, and submit refuses to continue, until one is checked.
                gender = (String)radio.getContentDescription();
            }
        });
    }
}
