/*
 * Runs the verification-code step used by phone binding, password recovery and registration. Code
 * asks the server to send an SMS or voice code on a worker thread, and the reply comes back
 * through handler as CODE. Coded then keeps the expected code in code2, and StartTime starts a
 * once-a-second countdown that posts TIMER messages to showTime. submit compares the typed code
 * with code2 and then, depending on action, calls Phone, Pass or Regist; Phone and Regist post to
 * the server and come back through handler as PHONE or REGIST. Every request writes the shared
 * response field before it sends its message, and each handler step reads that field on the main
 * thread.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Cookie;
import tools.Say;
import tools.User;
import tools.myURL;

public class CodeActivity extends MyActivity {

    /**
     * Set in onCreate so other classes can reach the running instance through the class.
     */
    static CodeActivity CodeActivity;
    static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    TimerTask task;
    Context context;
    Timer timer;
    User user;
    /**
     * Built on the main thread and read by the worker thread that Code or Phone starts.
     */
    String url = "";
    /**
     * Raw reply of the latest request. A worker thread writes it just before sending a handler
     * message; Coded or Registed then parses it on the main thread.
     */
    String response = "";
    TextView btn_send2;
    EditText c_code;
    /**
     * Overwritten by submit with the typed text before it is compared with code2.
     */
    String code = "1234";

    /**
     * Countdown length in seconds. second equals limit before any countdown and falls to 0 or
     * below when one ends, which is how Code tells that a countdown is still running.
     */
    static final int limit = 50;
    int second = limit;
    /**
     * What values handler switches on; -1 is the network-error code that the worker threads also
     * send.
     */
    final int TIMER = 1, CODE = 2, CODE2 = 3, PHONE = 4, REGIST = 5, INVITE = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CodeActivity = this;
        setContentView(R.layout.code);
        context = this;
        user = new User(this);
        btn_send2 = (TextView) findViewById(R.id.btn_send2);
        c_code = (EditText) findViewById(R.id.c_code);
        remark = (TextView) findViewById(R.id.remark);
        voice_div = (LinearLayout) findViewById(R.id.voice_div);
        if (user.Request("phone") != null && phone.equals("")) {
            phone = user.Request("phone");
        }
        // initBtn runs before initData, so the button label depends only on action and not on the
        // fields that initData loads.
        initBtn();
        initData();
    }

    public void initBtn() {
        Button btn = (Button) findViewById(R.id.submit);
        // Falls back to the launching request only while action is still empty, and turns a null
        // into "" so the later equals calls have a string to work on.
        if (action.equals("")) {
            action = user.Request("action");
        }
        if (action == null) {
            action = "";
        }

        if (action.equals("phone")) {
            btn.setText("确认绑定");
        }

        if (action.equals("password")) {
            btn.setText("下一步");
        }
    }

    /**
     * Hands the verified phone to ForgetPasswordActivity; this activity is not finished, so it
     * stays beneath the new screen.
     */
    public void Pass() {
        Intent intent = new Intent(context, ForgetPasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

    }

    String phone = "";
    String password = "";
    String nick = "";
    String gender = "";
    String year = "";
    String month = "";
    String day = "";
    String animal = "";
    String star = "";
    String invitor = "";
    String province = "";
    String city = "";
    String pid = "";
    String cid = "";
    String uid = "";
    String way = "";
    String code2 = "";
    String action = "";
    String template = "";
    String text = "";
    String text2 = "";
    LinearLayout voice_div;

    /**
     * Copies the registration fields from user.Request; a key that returns null leaves its field
     * null, and Regist then puts that null into the map.
     */
    public void initData() {
        nick = user.Request("nick");
        gender = user.Request("gender");

        year = user.Request("year");
        month = user.Request("month");
        day = user.Request("day");

        animal = user.Request("animal");
        star = user.Request("star");

        invitor = user.Request("invitor");

        province = user.Request("province");
        city = user.Request("city");

        pid = user.Request("pid");
        cid = user.Request("cid");

        phone = user.Request("phone");
        password = user.Request("password");
    }

    /**
     * Posts every registration field to regist/submit.jsp on a worker thread. The reply "error"
     * becomes message -1, and any other reply becomes REGIST.
     */
    public void Regist() {
        Say.show(context, "loading", "注册中...");
        new Thread() {
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", phone);
                map.put("password", password);
                map.put("nick", nick);

                map.put("gender", gender);
                map.put("year", year);
                map.put("month", month);
                map.put("day", day);

                map.put("animal", animal);
                map.put("star", star);

                map.put("province", province);
                map.put("city", city);

                map.put("pid", pid);
                map.put("cid", cid);
                map.put("invitor", invitor);

                String API = App.getServer() + "regist/submit.jsp";
                response = myURL.post(API, map);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(REGIST);
                }
            }
        }.start();
    }

    /**
     * Expects a JSON object with string keys uid and sid. If either key is missing or the reply is
     * not JSON, the dialog is closed, the exception text is shown and nothing is stored.
     */
    public void Registed() {
        String id = "", sid = "";
        uid = response;

        JSONArray array = new JSONArray();
        try {
            JSONObject obj = new JSONObject(response);
            id = obj.getString("uid");
            sid = obj.getString("sid");
        } catch (JSONException e) {
            Say.close();
            user.Toast(e.toString());
            return;
        }

        Say.show(context, "ok", "注册成功");

        // UID and SID go both to App and to cookies. role is written last, with a listener, so the
        // jump to MainActivity waits until that cookie has been saved.
        App.setUID(id);
        App.setSID(sid);
        user.setCookie("uid", id);
        user.setCookie("sid", sid);
        user.setCookie("new_letter", "0");
        user.setCookie("role", "user", new Cookie.CookieListener() {
            @Override
            public void complete() {
                // Waits 2000 ms so the success dialog stays visible, then opens MainActivity and
                // closes this screen.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(new Intent(context, MainActivity.class));
                        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                        finish();

                    }
                }, 2000);
            }
        });
    }



    /**
     * Created on the main thread, so every case runs on the UI thread even though the messages
     * come from worker threads and the Timer thread. The messages carry no data.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case CODE:
                    Coded();
                    break;
                case TIMER:
                    showTime();
                    break;

                case PHONE:
                    Phone2();
                    break;

                case REGIST:
                    Registed();
                    break;

            }

        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                submit();
                break;

            case R.id.btn_send:
                Code("sms");
                break;

            case R.id.btn_send2:
                Code("voice");
                break;

        }
    }

    /**
     * Binds phone using the stored session id; the URL is built on the main thread before the
     * worker thread reads it.
     */
    public void Phone() {
        String sid = user.getSID2();

        url = App.getServer() + "phone/save.jsp?phone=" + phone + "&sid=" + sid;
        Say.show(context, "loading", "请稍后...");
        new Thread() {
            public void run() {
                response = myURL.get(url);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(PHONE);
                }
            }
        }.start();
    }

    /**
     * After 2000 ms, closes FileActivity and PhoneActivity if their static instances are set,
     * closes this screen, and opens a fresh FileActivity.
     */
    public void Phone2() {
        Say.show(context, "ok", "手机绑定成功");
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (FileActivity.FileActivity != null) {
                    FileActivity.FileActivity.finish();
                }

                if (PhoneActivity.PhoneActivity != null) {
                    PhoneActivity.PhoneActivity.finish();
                }

                finish();

                context.startActivity(new Intent(context, FileActivity.class));
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

            }
        }, 2000);
    }

    public void submit() {
        // Rejects empty input and any text that differs from code2. code2 stays "" until Coded has
        // parsed a reply, so no code is accepted before one has been sent.
        code = c_code.getText().toString();
        if (code.equals("")) {
            Say.show(context, "info", "请输入验证码");
            return;
        }

        if (!code.equals(code2)) {
            Say.show(context, "info", "验证码错误");
            return;
        }

        if (action.equals("")) {
            action = user.Request("action");
        }

        // 根据 action 执行绑定手机、找回密码或注册
        if (action.equals("phone")) {
            Phone();
        }

        if (action.equals("password")) {
            Pass();
        }

        // An action other than phone, password or regist makes submit do nothing after the checks.
        if (action.equals("regist")) {
            Regist();
        }

    }


    TextView remark;

    /**
     * For example, if a countdown is at 30, second is 30 and the click is refused with a wait
     * message. Before the first countdown second is 50, and after one ends it is 0, so both of
     * those cases pass.
     */
    public void Code(String way) {
        if (second < limit && second > 0) {
            Say.show(context, "info", "请" + second + "秒后再尝试");
            return;
        }

        // Only the length is checked, so any 11-character phone passes.
        if (phone.length() != 11) {
            Say.show(context, "info", "请输入11位手机号");
            return;
        }

        if (way.equals("sms")) {
            url = App.getServer() + "code/send.jsp?phone=" + phone;
        }

        if (way.equals("voice")) {
            url = App.getServer() + "code/voice.jsp?phone=" + phone;
        }

        Say.show(context, "loading", "");
        new Thread() {
            public void run() {
                response = myURL.get(url);
                user.Log(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CODE);
                }
            }
        }.start();
    }

    /**
     * StartTime runs before parsing, so the countdown starts even when the reply cannot be parsed.
     */
    public void Coded() {

        Say.close();
        StartTime();

        try {
            JSONObject obj = new JSONObject(response);
            // The keys text, text2, way, code and template must all be present. getString throws
            // on the first missing key, and every step after it, including the label updates, is
            // skipped.
            text = obj.getString("text");
            text2 = obj.getString("text2");
            way = obj.getString("way");
            code2 = obj.getString("code");
            template = obj.getString("template");

            remark.setText(text);
            // text2 also decides in showTime whether voice_div is shown once the countdown ends.
            btn_send2.setText(text2);


        } catch (JSONException e) {
            user.Toast(e.toString());
        }
    }

    /**
     * Cancels and clears both so StartTime can build new ones; a cancelled Timer cannot be
     * scheduled again.
     */
    public void StopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void StartTime() {
        // Stopping first means a repeated call restarts the countdown from limit instead of
        // running two timers at once.
        StopTime();
        second = limit;
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                public void run() {
                    handler.sendEmptyMessage(TIMER);
                }
            };
        }
        if (timer != null && task != null) {
            // The first tick comes after 10 ms and then one every 1000 ms; each tick only posts
            // TIMER, so all view changes happen on the main thread.
            timer.schedule(task, 10, 1000);
        }

    }

    /**
     * For example, the first tick turns 50 into 49, shows 49 in the label and keeps the button
     * disabled. The fiftieth tick reaches 0, re-enables the button, stops the timer and shows
     * voice_div if text2 is not empty.
     */
    public void showTime() {
        second--;
        TextView sendbtn = (TextView) findViewById(R.id.btn_send);
        if (second <= 0) {
            sendbtn.setText("重新发送");
            sendbtn.setEnabled(true);
            StopTime();
            if (!text2.equals("")) {
                voice_div.setVisibility(View.VISIBLE);
            }
        } else {
            sendbtn.setText(second + "秒后重新发送");
            sendbtn.setEnabled(false);
        }
    }

    /**
     * Turns on focus for both touch and non-touch mode before requesting it, so the field can take
     * focus even if it was set non-focusable.
     */
    public void Focus(EditText Edit) {
        Edit.setFocusable(true);
        Edit.setFocusableInTouchMode(true);
        Edit.requestFocus();
        Edit.requestFocusFromTouch();
    }

    // 比较两个串的首尾，取出第一个串中与第二个串不同的部分
    public String getCode(String code1, String code2) {
        // For example, "abcXYZdef" and "abcQdef" first differ at index 3, leaving "XYZdef" and
        // "Qdef". Reversed these are "fedZYX" and "fedQ", which also differ at index 3, so "ZYX"
        // is kept and reversed back to "XYZ".
        String s1 = code1;
        String s2 = code2;
        int len1 = s1.length();
        int len2 = s2.length();

        int len = 0, n;
        n = code1.length();
        // Finds the first index where the strings differ; if none is found, len stays 0 and the
        // whole of code1 is kept.
        for (int i = 0; i < n; i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                len = i;
                break;
            }
        }

        String str1 = s1.substring(len);
        String str2 = s2.substring(len);

        StringBuffer sb1 = new StringBuffer(str1);
        StringBuffer sb2 = new StringBuffer(str2);

        String ss1 = sb1.reverse().toString();
        String ss2 = sb2.reverse().toString();

        int len3 = ss1.length();
        int len4 = ss2.length();

        // Repeats the comparison on the reversed strings, reusing len, to trim the shared ending.
        for (int i = 0; i < ss1.length(); i++) {
            if (ss1.charAt(i) != ss2.charAt(i)) {
                len = i;
                break;
            }
        }

        String str3 = ss1.substring(len);
        String str4 = ss2.substring(len);

        StringBuffer sb3 = new StringBuffer(str3);
        StringBuffer sb4 = new StringBuffer(str4);

        String ss3 = sb3.reverse().toString();
        String ss4 = sb4.reverse().toString();

        return ss3;
    }

}
