/*
 * A three-step application wizard: a notes page in a WebView, a checklist of profile items with
 * their review status, and a self-check table that leads to submission. `page` records the current
 * step, and PageNext/PagePre switch on it to move between steps. Each network call runs on its own
 * thread through myURL.get and stores the text in a shared field. It then posts a message code to
 * `handler`, which calls the matching "…2" method on the main thread to parse the text and update
 * views. A final successful check submits the application and switches the stored role.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.dialog.WebDialog;
import com.like.im.ServiceUtils;
import com.my.Load;
import com.my.MyActivity;
import com.bramerel.Pic;
import com.renmetix.SetURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Cookie;
import tools.Menu;
import tools.User;
import tools.myURL;

public class ApplyActivity extends MyActivity {

    Context context;
    LinearLayout file_div, set_div;
    Button btn_pre, btn_next;
    WebView webview;
    /**
     * Profile rows whose status text getFile2 colours green or red; onClick tells them apart by
     * view id to open the screen that edits each item.
     */
    Menu file_nick, file_head, file_file, file_pay, file_phone, file_voice;

    /**
     * Current wizard step. Only PageDes, PageFile and PageSet set it, each as its last statement.
     * It is 0 until onCreate calls PageDes.
     */
    int page;
    static final int  //页数
            page_des = 1,
            page_file = 2,
            page_set = 3;

    int api;
    /**
     * Message codes that worker threads post to handler, which also treats -1 as a network
     * failure; every code must be distinct from the others and from -1.
     */
    static final int
            SUBMIT = 4,
            FILE = 3,
            SET = 5,
            SET_DES = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apply);
        context = this;
        user = new User(context);
        uid = user.getUID();

        file_nick = (Menu) findViewById(R.id.file_nick);
        file_head = (Menu) findViewById(R.id.file_head);
        file_file = (Menu) findViewById(R.id.file_file);
        file_pay = (Menu) findViewById(R.id.file_pay);
        file_phone = (Menu) findViewById(R.id.file_phone);
        file_voice = (Menu) findViewById(R.id.file_voice);

        set_div = (LinearLayout) findViewById(R.id.set_div);
        file_div = (LinearLayout) findViewById(R.id.file_div);

        btn_pre = (Button) findViewById(R.id.btn_pre);
        btn_next = (Button) findViewById(R.id.btn_next);

        webview = (WebView) findViewById(R.id.webview);
        setURL = new SetURL(context);

        // PageDes loads the notes page into the WebView while SetDes fetches the self-check text
        // on a background thread, so the two requests run at the same time.
        PageDes();
        SetDes();
    }

    //自查表
    public void SetDes() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Appending the current time makes every request URL different.
                String url = App.getServer() + "apply/set.jsp?t" + System.currentTimeMillis();
                set_des_response = myURL.get(url);
                //判断网络是否正常
                if (set_des_response.equals("error")) {
                    // myURL.get reports a failed request by returning the literal "error", which
                    // is routed to user.NetError through handler.
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SET_DES);
                }
            }
        };
        thread.start();
    }

    public void SetDes2() {
        TextView set_des = (TextView) findViewById(R.id.set_des);
        // Runs on the main thread via handler once SetDes has filled set_des_response.
        set_des.setText(set_des_response);
    }

    //上一步
    public void PagePre() {
        // There is no page_des case, so Back on the first step does nothing; PageDes also hides
        // btn_pre there.
        switch (page) {
            case page_file:
                PageDes();
                break;
            case page_set:
                PageFile();
                break;
        }
    }

    //下一步
    public void PageNext() {
        switch (page) {
            // The first step does not advance directly; the rule dialog must be accepted before
            // PageFile runs.
            case page_des:
                Rule();
                break;
            case page_file:
                PageSet();
                break;
            case page_set:
                SetCheck();
                break;
        }
    }

    //自查表--答题
    SetURL setURL;

    public void SetCheck() {
        // SetURL builds the self-check request URL; the reply lands in the shared response field
        // and comes back as SET to SetCheck2.
        String url = setURL.getURL();
        Log.e("--", url);
        Load.show(context);
        Thread thread = new Thread() {
            @Override
            public void run() {
                response = myURL.get(url);
                //判断网络是否正常
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SET);
                }
            }
        };
        thread.start();
    }

    public void SetCheck2() {
        Load.close();
        try {
            // The reply must be JSON with "set" and "text". "yes" submits at once; any other value
            // shows "text" in AskSet. Malformed JSON or a missing key is swallowed, so only the
            // loader closes.
            JSONObject json = new JSONObject(response);
            String success, failure_text;
            success = json.getString("set");
            failure_text = json.getString("text");
            if (success.equals("yes")) {
                submit();
            } else {
                AskSet(failure_text);
            }
        } catch (JSONException exception) {

        }
    }

    //自查表-有的项没通过
    public void AskSet(String text) {
        MsgDialog dialog = new MsgDialog(context, "温馨提示", text,
                "", "取消", "去设置");
        dialog.setTouch(false);
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String action) {
                //ok
                if (action.equals("ok")) {
                    Intent intent = new Intent(context, SetActivity.class);
                    Bundle bundle = new Bundle();
                    // The bundle is empty, so SetActivity receives no extras from this screen.
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }
        };
        dialog.show();
    }

    //注意事项
    public void PageDes() {
        // The notes step shows only the WebView, hides the Back button and labels Next as "下一步".
        webview.setVisibility(View.VISIBLE);
        set_div.setVisibility(View.GONE);
        file_div.setVisibility(View.GONE);
        RadioButton radio_des = (RadioButton) findViewById(R.id.radio_des);
        radio_des.setChecked(true);
        btn_pre.setVisibility(View.GONE);
        btn_next.setVisibility(View.VISIBLE);
        btn_next.setText("下一步");
        String url = App.getServer() + "apply/note.jsp";
        // showPage keeps the loader open until the WebView reports full progress.
        showPage(url);
        page = page_des;
    }

    //规则
    public void Rule() {
        String URL = App.getServer() + "doc/rule.angel.jsp";
        // The dialog shows the rules page with "不同意"/"同意" buttons; only the "ok" action moves on
        // to the file step.
        WebDialog dialog = new WebDialog(context, URL, "不同意", "同意");
        dialog.listener = new WebDialog.WebDialogListener() {
            @Override
            public void Select(String action) {
                //ok
                if (action.equals("ok")) {
                    PageFile();
                }
            }
        };
        dialog.show();
    }

    //上传文件
    public void PageFile() {
        webview.setVisibility(View.GONE);
        set_div.setVisibility(View.GONE);
        file_div.setVisibility(View.VISIBLE);
        RadioButton radio_file = (RadioButton) findViewById(R.id.radio_file);
        radio_file.setChecked(true);
        btn_pre.setVisibility(View.VISIBLE);
        btn_next.setVisibility(View.VISIBLE);
        btn_next.setText("下一步");
        // Status is re-fetched every time this step is shown, so edits made on other screens
        // appear after going Back and Next again.
        getFile();
        page = page_file;
    }

    //自查表
    public void PageSet() {
        if (context == null) {
            return;
        }
        // Only a state that is exactly "error" blocks advancing. "ok" or any other value lets the
        // user through, so all six rows must be free of "error".
        if (
            nick_state.equals("error") ||
            head_state.equals("error") ||
            file_state.equals("error") ||
            pay_state.equals("error") ||
            phone_state.equals("error") ||
            voice_state.equals("error")
        ) {
            MsgDialog dialog = new MsgDialog(context, "提示", "您的资料尚未完善 请完善资料后再提交",
                    "", "我知道了");
            dialog.show();
            return;
        }
        webview.setVisibility(View.GONE);
        set_div.setVisibility(View.VISIBLE);
        file_div.setVisibility(View.GONE);
        RadioButton radio_set = (RadioButton) findViewById(R.id.radio_set);
        radio_set.setChecked(true);
        btn_pre.setVisibility(View.VISIBLE);
        btn_next.setVisibility(View.VISIBLE);
        // On this step Next becomes "提交审核", and PageNext routes it to SetCheck instead of another
        // page.
        btn_next.setText("提交审核");
        page = page_set;
    }

    //文件
    public void getFile() {
        Load.show(context);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The uid is appended to the query string as is, without encoding.
                String url = App.getServer() + "apply/file.jsp?uid=" + uid;
                response = myURL.get(url);

                //判断网络是否正常
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(FILE);
                }
            }
        };
        thread.start();
    }

    public void getFile2() {
        Load.close();
        try {
            // Keys are read in order. A missing key throws at that point, so the fields after it
            // keep their earlier values, or "" on the first fetch. The rows below are still
            // coloured from whatever the fields hold.
            JSONObject json = new JSONObject(response);
            nick = json.getString("nick");
            nick_state = json.getString("nick_state");
            nick_text = json.getString("nick_text");

            head_url = json.getString("head");
            head_state = json.getString("head_state");
            head_text = json.getString("head_text");

            file_state = json.getString("file_state");
            file_text = json.getString("file_text");

            pay_state = json.getString("pay_state");
            pay_text = json.getString("pay_text");

            phone_state = json.getString("phone_state");
            phone_text = json.getString("phone_text");

            voice_state = json.getString("voice_state");
            voice_text = json.getString("voice_text");

            json.getString("result_text");
            json.getString("result_state");
        } catch (JSONException exception) {
        }

        int green = context.getResources().getColor(R.color.green);
        int red = context.getResources().getColor(R.color.red);

        //头像
        if (head_state.equals("ok")) {
            file_head.setText(head_text, green);
        } else {
            file_head.setText(head_text, red);
        }
        //资料认证
        if (file_state.equals("ok")) {
            file_file.setText(file_text, green);
        } else {
            file_file.setText(file_text, red);
        }

        //银行卡
        if (pay_state.equals("ok")) {
            file_pay.setText(pay_text, green);
        } else {
            file_pay.setText(pay_text, red);
        }
        //手机验证
        if (phone_state.equals("ok")) {
            file_phone.setText(phone_text, green);
        } else {
            file_phone.setText(phone_text, red);
        }
        //声音
        if (voice_state.equals("ok")) {
            file_voice.setText(voice_text, green);
        } else {
            file_voice.setText(voice_text, red);
        }
        //昵称
        file_nick.setText(nick);
        if (nick_state.equals("ok")) {
            file_nick.setText(nick_text, green);
        } else {
            file_nick.setText(nick_text, red);
        }
    }

    //提交审核
    public void submit() {
        Load.show(context);
        Thread thread = new Thread() {
            @Override
            public void run() {
                String url = App.getServer() + "apply/submit.jsp?uid=" + uid;
                // Shares the response field with getFile and SetCheck; handler reads whatever text
                // was written last when SUBMIT arrives.
                response = myURL.get(url);
                //判断网络是否正常
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SUBMIT);
                }
            }
        };
        thread.start();
    }

    public void submit2() {
        if (context == null) {
            return;
        }
        Load.close();
        // The server's submit reply is shown to the user as plain text, whether it reports success
        // or not.
        Alert.show(context, response);
        // Once the "angel" role cookie is stored, complete stops the angel service, refreshes the
        // settings button on MainTabs_2 if that tab exists, and only then starts the service
        // again. Starting after stopping means the service runs with the new role.
        user.setCookie("role", "angel", new Cookie.CookieListener() {
            @Override
            public void complete() {
                ServiceUtils.getInstance(context).ForceStopAngelService();
                if (MainTabs.MainTabs_2 != null) {
                    MainTabs.MainTabs_2.showSetBtn();
                }
                ServiceUtils.getInstance(context).StartAngelService();
            }
        });
    }

    //跳去设置头像
    public void setHead() {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "head");
        // The photo screen gets a one-item list holding the current head URL. Request code 100
        // makes onActivityResult re-fetch the status when it returns.
        List<Pic> pics = new ArrayList<>();
        Pic pic = new Pic(head_url);
        pics.add(pic);
        // The cast is needed because putSerializable takes a Serializable, and the declared List
        // type is not one; the ArrayList behind it is.
        bundle.putSerializable("pics", (Serializable) pics);
        intent.putExtras(bundle);
        startActivityForResult(intent, 100);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.file_head:
                setHead();
                break;
            case R.id.file_nick: {
                Intent intent = new Intent(context, InputActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("item", "nick");
                intent.putExtras(bundle);
                // Request code 9 has no branch in onActivityResult; the refresh on return comes
                // from onResume while the file step is shown.
                startActivityForResult(intent, 9);
                ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            }
            case R.id.file_file:
                startActivity(new Intent(context, FileBasicActivity.class));
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.file_pay:
                startActivity(new Intent(context, AccountActivity.class));
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.file_phone: {
                Intent intent = new Intent(context, RegistPhoneActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("act", "phone");
                intent.putExtras(bundle);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            }
            case R.id.file_voice: {
                Intent intent = new Intent(context, VoiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("act", "save");
                intent.putExtras(bundle);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            }
            case R.id.btn_next:
                PageNext();
                break;
            case R.id.btn_pre:
                PagePre();
                break;
            case R.id.btn_set:
                startActivity(new Intent(context, SetActivity.class));
                ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
        }
    }

    public void showPage(String url) {
        Load.show(context);
        webview.loadUrl(url);
        // The client is set after loadUrl. When progress reaches 100 it shows the WebView and
        // closes the loader that showPage opened.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    webview.setVisibility(View.VISIBLE);
                    Load.close();
                }
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any screen launched from the checklist returns through onResume, so the status rows are
        // reloaded while the file step is shown.
        if (page == page_file) {
            getFile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 comes from setHead. The re-fetch happens whatever the result code, even if the
        // photo screen was cancelled.
        if (requestCode == 100) {
            getFile();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, so
     * handleMessage and every "…2" method touch views on the main thread.
     */
    Handler handler = new Handler() {
        //处理返回
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case SUBMIT:
                    submit2();
                    break;
                case SET_DES:
                    SetDes2();
                    break;
                case FILE:
                    getFile2();
                    break;
                case SET:
                    SetCheck2();
                    break;
            }
        }
    };

    /**
     * Shared between the worker threads that write them and the main-thread handler that reads
     * them. response is reused by getFile, SetCheck and submit.
     */
    String uid = "";
    String response = "";
    String set_des_response = "";
    /**
     * Each state string is compared with "ok" for its colour and with "error" by PageSet; "" is
     * the value before any fetch.
     */
    String head_state = "", head_text = "";
    String file_state = "", file_text = "";
    String pay_state = "", pay_text = "";
    String phone_state = "", phone_text = "";
    String voice_state = "", voice_text = "";
    String nick_state = "";
    String nick = "";//昵称
    String nick_text = "";
    String brand = "";
    String release = "";
    String rom = "";
    String head_url = "";
    User user;
}
