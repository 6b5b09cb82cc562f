/*
 * Lets the user set up a withdrawal account, either Alipay-style (account, real name and ID card)
 * or WeChat-style (openid, nickname and avatar taken from the static fields of WXLogin). onCreate
 * starts getInfo, and showInfo then fills the form from the server and records the loaded identity
 * in old_data. submit validates the fields and rebuilds the same identity string. If it is
 * unchanged, save runs directly. Otherwise check posts the data for verification, and check2 calls
 * save on a "success" or "save" reply. Every request runs on a worker thread that writes the
 * shared field response and posts a code to handler, which runs the matching UI step on the main
 * thread.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.brilatra.wxapi.WXLogin;
import com.brilatra.wxapi.WXRedirectActivity;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Menu;
import tools.MyLog;
import tools.MyToast;
import tools.Title;
import tools.User;
import tools.myURL;

public class AccountActivity extends MyActivity {
    Context context;
    String sid;
    /**
     * Copies of the form values; check, save and submit re-read them from the widgets, and
     * showInfo overwrites them from the server reply.
     */
    String account = "", name = "", openid = "", wx_nick = "", wx_head = "";
    String identity_card;
    /**
     * Written by each worker thread and read by the handler step it triggers, so only the latest
     * request's reply is ever parsed.
     */
    String response;
    String url = "";
    /**
     * Concatenation of the identifying fields as last loaded by showInfo, with no separator, in
     * the same format submit builds for comparison.
     */
    String old_data = "";
    MyEditText c_account, c_name, c_identity_card, c_openid, c_nick;  //控件

    RadioButton radio1, radio2;
    RoundImageView c_head;

    /**
     * Static, so the chosen method is shared by every instance of this screen; it is set from the
     * server reply, from the radio buttons' content descriptions, and by SelectAlipay and
     * SelectWX.
     */
    public static String pay = "支付宝";
    Title title;
    Menu file_price;

    public static AccountActivity instance;
    /**
     * When true, onResume copies the WeChat login result into the form; onDestroy resets it.
     */
    public static boolean WX;
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        context = this;
        instance = this;
        user = new User(this);
        sid = user.getSID();

        c_account = (MyEditText) findViewById(R.id.c_account);
        c_name = (MyEditText) findViewById(R.id.c_name);
        c_openid = (MyEditText) findViewById(R.id.c_openid);
        c_nick = (MyEditText) findViewById(R.id.c_nick);
        c_head = (RoundImageView) findViewById(R.id.head);
        radio1 = (RadioButton) findViewById(R.id.radio1);
        radio2 = (RadioButton) findViewById(R.id.radio2);
        c_identity_card = (MyEditText) findViewById(R.id.c_identity_card);

        c_openid.setClick(onClickListener);
        c_nick.setClick(onClickListener);

        // Checked before initRadio attaches the listener, so this does not open the login dialog;
        // later re-checking an already checked button fires no change either.
        radio2.setChecked(true);
        // Returns at once; showInfo runs later on the main thread, after initRadio has attached
        // the listener, so its setChecked calls can reach that listener.
        getInfo();
        initRadio();
    }

    @Override
    public void onResume() {
        if (WX == true) {
            initWXData();
        }
        super.onResume();
    }

    public void initWXData() {
        SelectWX();
        c_openid.setText(WXLogin.openid);
        c_nick.setText(WXLogin.nick);
        wx_head = WXLogin.head;
        // A length above 10 is the test for a usable avatar URL; shorter values such as "" leave
        // the avatar view as it was.
        if (wx_head.length() > 10) {
            c_head.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(wx_head)
                    .placeholder(R.drawable.empty_pic)
                    .into(c_head);
            // The URL is kept as the content description so SelectWX can later decide whether to
            // show the avatar.
            c_head.setContentDescription(wx_head);
        }

    }

    public void submit() {
        String marker = "";
        name = c_name.getText();
        account = c_account.getText();
        openid = c_openid.getText();
        wx_nick = c_nick.getText();
        identity_card = c_identity_card.getText();

        // If pay matches neither literal, marker stays "" and is compared with old_data as is.
        if (pay.equals("支付宝")) {
            if (account.equals("")) {
                Alert.show(context, "请填写提现账号");
                return;
            } else if (name.equals("")) {
                Alert.show(context, "请填写真实姓名");
                return;
            } else if (identity_card.equals("") && c_identity_card.getVisibility() == View.VISIBLE) {
                Alert.show(context, "请填写身份证号码");
                return;
            }

            //检测
            account = account.trim();
            int len = account.length();
            if (len != 11 && account.indexOf("@") == -1) {
                Alert.show(context, "请输入正确支付宝账号");
                return;
            }

            marker = account + name + identity_card;
        }

        if (pay.equals("微信")) {
            if (name.equals("")) {
                Alert.show(context, "请填写真实姓名");
                return;
            } else if (identity_card.equals("") && c_identity_card.getVisibility() == View.VISIBLE) {
                Alert.show(context, "请填写身份证号码");
                return;
            }

            // The openid cannot be typed in, because tapping its field opens the login prompt, so
            // an empty value means WeChat login has not been done.
            if (openid.equals("")) {
                AskLogin();
                return;
            } else {
                marker = openid + name + identity_card;
            }
        }

        if (old_data.equals(marker)) {
            save();
        } else {
            check(pay);
        }
    }

    /**
     * The parameter shadows the static pay field. It reads the raw widget text again, so the
     * account sent here is untrimmed, and it adds the device id from User.
     */
    public void check(final String pay) {

        final String android_id = user.getAid();
        name = c_name.getText();
        account = c_account.getText();
        openid = c_openid.getText();
        wx_nick = c_nick.getText();
        identity_card = c_identity_card.getText();
        // The popup stays up until check2 dismisses it.
        Pop.getInstance(context).show("loading", "检测中");

        new Thread() {
            public void run() {

                Map<String, String> nameValuePairs = new HashMap<String, String>();
                nameValuePairs.put("sid", sid);
                nameValuePairs.put("pay", pay);
                nameValuePairs.put("account", account);
                nameValuePairs.put("name", name);
                nameValuePairs.put("identity_card", identity_card);
                nameValuePairs.put("openid", openid);
                nameValuePairs.put("wx_nick", wx_nick);
                nameValuePairs.put("wx_head", wx_head);
                nameValuePairs.put("android_id", android_id);
                url = App.getServer() + "withdraw/account.check.jsp";
                response = myURL.post(url, nameValuePairs);

                // myURL returns the literal "error" on failure; code -1 makes handler call
                // user.NetError instead of parsing.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CHECK);
                }
            }
        }.start();
    }

    /**
     * On a parse failure res stays "", so the else branch shows remark, which may also be "".
     */
    public void check2() {
        Pop.getInstance(context).dismiss();
        MyLog.show(response);
        String res = "";
        String remark = "";
        try {
            JSONObject jo = new JSONObject(response);
            res = jo.getString("res");
            remark = jo.getString("remark");
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }

        if (res.equals("success")) {
            // The server's remark becomes the message save2 shows once the save request finishes.
            alert = remark;
            save();
        } else if (res.equals("save")) {
            alert = "保存成功";
            save();
        } else {
            Alert.show(context, remark);
        }
    }


    /**
     * Unlike check, it sends no device id. When called straight from submit it leaves alert at its
     * previous value, initially "保存成功".
     */
    public void save() {
        name = c_name.getText();
        account = c_account.getText();
        openid = c_openid.getText();
        wx_nick = c_nick.getText();
        identity_card = c_identity_card.getText();
        Pop.getInstance(context).show("loading", "保存中");

        new Thread() {
            public void run() {
                Map<String, String> nameValuePairs = new HashMap<String, String>();
                nameValuePairs.put("sid", sid);
                nameValuePairs.put("pay", pay);
                nameValuePairs.put("account", account);
                nameValuePairs.put("name", name);
                nameValuePairs.put("identity_card", identity_card);
                nameValuePairs.put("openid", openid);
                nameValuePairs.put("wx_nick", wx_nick);
                nameValuePairs.put("wx_head", wx_head);
                url = App.getServer() + "file/account.set.jsp";
                response = myURL.post(url, nameValuePairs);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SAVE);
                }
            }
        }.start();
    }

    public void save2() {
        Pop.close();
        Alert.show(context, alert);
        // Reloading resets old_data to the saved values, so submitting again without changes goes
        // straight to save.
        getInfo();  // 更新
    }

    String alert = "保存成功";
    static final int GET = 1;
    static final int SAVE = 2;
    static final int CHECK = 3;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch views; each worker posts exactly one code.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET:
                    showInfo();
                    break;
                case CHECK:
                    check2();
                    break;
                case SAVE:
                    save2();
                    break;
                case -1:
                    user.NetError();
                    break;
            }
        }
    };

    /**
     * Attached to the openid and nickname fields so tapping them asks for WeChat login instead of
     * editing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AskLogin();
        }
    };

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.c_openid:
            case R.id.c_nick:
                SelectWX();
                break;
            case R.id.title_button:
            case R.id.submit:
                submit();
                break;
            case R.id.test:
                Intent intent = new Intent(context, WXRedirectActivity.class);
                startActivity(intent);
                break;

        }
    }

    public void getInfo() {
        Load.show(context);
        //从服务器获取信息
        new Thread() {
            public void run() {
                // sid is appended to the query string without encoding.
                url = App.getServer() + "file/account.get.jsp?sid=" + sid;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(GET);
                }
            }
        }.start();

    }

    /**
     * Each getString throws if its key is missing, which skips the remaining assignments, but the
     * marker block after the try still runs with whatever values the fields then hold.
     */
    public void showInfo() {
        Load.close();
        try {
            JSONObject jo = new JSONObject(response);
            pay = jo.getString("pay");
            account = jo.getString("account");
            name = jo.getString("name");
            identity_card = jo.getString("identity_card");
            openid = jo.getString("openid");
            wx_nick = jo.getString("wx_nick");
            wx_head = jo.getString("wx_head");

            c_account.setText(account);
            c_name.setText(name);
            c_openid.setText(openid);
            c_nick.setText(wx_nick);

            // "hide" means no ID card is needed; the text is also cleared so submit validates and
            // builds the marker with "".
            if (identity_card.equals("hide")) {
                c_identity_card.setVisibility(View.GONE);
                c_identity_card.setText("");
            } else {
                c_identity_card.setVisibility(View.VISIBLE);
                c_identity_card.setText(identity_card);
            }

            if (wx_head.length() > 10) {
                c_head.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(wx_head)
                        .placeholder(R.drawable.empty_pic)
                        .into(c_head);
                c_head.setContentDescription(wx_head);
            }

        } catch (JSONException e) {
            e.toString();
        }
        //做标记
        if (pay.equals("支付宝")) {
            old_data = account + name + identity_card;
            radio1.setChecked(true);
            SelectAlipay();
        } else {
            old_data = openid + name + identity_card;
            radio2.setChecked(true);
            SelectWX();
        }

    }


    /**
     * Only the account, nickname and avatar views change; the openid field keeps its visibility.
     */
    public void SelectAlipay() {
        pay = "支付宝";
        radio1.setChecked(true);
        c_account.setVisibility(View.VISIBLE);
        c_nick.setVisibility(View.GONE);
        c_head.setVisibility(View.GONE);
    }

    public void SelectWX() {
        pay = "微信";
        radio2.setChecked(true);

        String head = "";
        // The avatar URL stored by showInfo or initWXData decides whether it is shown; with none
        // stored, the view keeps its current visibility.
        if (c_head.getContentDescription() != null)
            head = c_head.getContentDescription().toString();

        if (head.length() > 10) {
            c_head.setVisibility(View.VISIBLE);
        }
        c_account.setVisibility(View.GONE);
        c_nick.setVisibility(View.VISIBLE);
    }

    public void AskLogin() {

        MsgDialog dialog = new MsgDialog(context, "",
                "需要使用微信登录自动获取提现账户", "", "取消", "微信登录");

        dialog.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String str) {
                // MsgDialog reports "ok" for the confirming button; the cancel case does nothing.
                if (str.equals("ok")) {
                    Intent intent = new Intent(context, WXRedirectActivity.class);
                    startActivity(intent);
                }
            }
        };
        dialog.show();
    }

    public void initRadio() {
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                // pay comes from the checked button's content description, so the layout's
                // descriptions must match the two literals exactly for submit to validate
                // anything.
                pay = (String) rb.getContentDescription();

                if (pay.equals("支付宝")) {
                    SelectAlipay();
                } else {
                    SelectWX();
                    // Choosing WeChat always prompts for login, even when an openid is already
                    // loaded.
                    AskLogin();
                }

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset so a later instance does not import stale login data in onResume.
        WX = false;
    }
}
