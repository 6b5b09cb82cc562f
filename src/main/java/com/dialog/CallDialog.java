/*
 * Shows a call panel for one callee inside a UserActivity, loads the callee's status and prices,
 * and starts a voice or phone call through ChatService. onCreate reads a per-callee cached reply
 * from Cache and renders it at once, then getInfo fetches a fresh one on a worker thread. Each
 * worker thread posts its raw reply to handler, which stores it in response on the dialog's thread
 * and passes it to showInfo or Call2. Before a call starts, the shared static ChatService.state is
 * checked. Call2 then sets that state to call-check and hands the reply fields to ChatService and
 * ChatActivity.
 */
package com.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chat.ChatActivity;
import com.chat.ChatService;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.brilatra.InviteActivity;
import com.brilatra.PayActivity;
import com.brilatra.R;
import com.brilatra.RegistPhoneActivity;
import com.brilatra.ShareAction;
import com.brilatra.UserActivity;
import com.my.Load;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Cache;
import tools.MyLog;
import tools.MyToast;
import tools.Title;
import tools.User;
import tools.myURL;

/**
 * The context passed in must be a UserActivity, because the constructor casts it and the voice
 * button calls back into it.
 */
public class CallDialog extends SafeDialog implements View.OnClickListener {
    Context context;
    UserActivity userActivity;

    String response = "";
    /**
     * Callee id, used in the cache key and in every request URL.
     */
    String uid = "";
    String sid = "";
    boolean first = true;
    boolean POP = false;
    Cache cache = null;

    /**
     * cache_key is "call:" plus the callee id, so each callee has its own stored ready reply.
     * getInfo treats a null cache_value as nothing stored.
     */
    String cache_key = "", cache_value = "";
    String myuid = "", myid = "", myname = "";
    /**
     * Filled by getVersion before getInfo builds its URL. If the package lookup fails, they stay 0
     * and empty.
     */
    int version_code = 0;
    String version_name = "";
    static final int CONTACT = 0;
    static final int GET = 1;
    static final int CALL = 2;
    User user;
    Title title;

    public CallDialog(Context context, String uid) {
        super(context, R.style.BgDialog);
        this.context = context;
        this.userActivity = (UserActivity) context;
        this.user = new User(context);
        this.uid = uid;
    }

    /**
     * Reads this app's own package info. Any failure is swallowed and the defaults are kept, so
     * the ready request still goes out.
     */
    public void getVersion() {
        try {
            PackageManager packageManager = this.context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
            version_code = packageInfo.versionCode;
            version_name = packageInfo.versionName;
        } catch (Exception e) {
        }
    }

    /**
     * setFillAfter keeps content in the animation's end state instead of snapping back when the
     * animation finishes.
     */
    public void show2() {
        content.setVisibility(View.VISIBLE);
        Animation scale = AnimationUtils.loadAnimation(this.context, R.anim.photo_down);
        scale.setFillAfter(true);
        content.startAnimation(scale);
    }

    /**
     * Status line that also acts as a button: clicking it runs CallTest(true).
     */
    TextView c_res;
    LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.call);
        user = new User(context);
        myuid = user.getUID();
        this.cache = new Cache(context);
        cache_key = "call:" + uid;
        cache_value = this.cache.get(cache_key);
        c_res = (TextView) this.findViewById(R.id.c_res);
        content = (LinearLayout) this.findViewById(R.id.content);
        voice_div = (LinearLayout) this.findViewById(R.id.voice_div);
        phone_div = (LinearLayout) this.findViewById(R.id.phone_div);
        call_text = (TextView) this.findViewById(R.id.call_text);
        // The order matters here. myuid, cache_value and the views must be set before getInfo,
        // which may render the cached reply at once. getVersion must run before getInfo puts the
        // version values into the URL.
        getVersion();
        getInfo();
        initClick();
    }

    /**
     * Routes every tappable view, including the background root, to onClick. Both the root and the
     * close icon dismiss the dialog.
     */
    public void initClick() {
        TextView call_no = (TextView) this.findViewById(R.id.call_no);
        ImageView call_close = (ImageView) this.findViewById(R.id.call_close);
        RelativeLayout root = (RelativeLayout) this.findViewById(R.id.root);

        LinearLayout call_voice = (LinearLayout) this.findViewById(R.id.call_voice);
        LinearLayout call_phone = (LinearLayout) this.findViewById(R.id.call_phone);

        LinearLayout menu_pay = (LinearLayout) this.findViewById(R.id.menu_pay);
        LinearLayout menu_share = (LinearLayout) this.findViewById(R.id.menu_share);
        LinearLayout menu_invite = (LinearLayout) this.findViewById(R.id.menu_invite);
        TextView c_nick = (TextView) this.findViewById(R.id.c_nick);

        call_no.setOnClickListener(this);
        call_close.setOnClickListener(this);
        root.setOnClickListener(this);

        call_voice.setOnClickListener(this);
        call_phone.setOnClickListener(this);
        menu_pay.setOnClickListener(this);
        menu_share.setOnClickListener(this);
        menu_invite.setOnClickListener(this);
        c_nick.setOnClickListener(this);
        c_res.setOnClickListener(this);
    }

    /**
     * Adds 0.5 before truncating, so the result rounds to the nearest pixel: 15 dp at density 1.5
     * gives 22.5 + 0.5 = 23.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shown when the check reply reports res coin. Its ok button opens PayActivity, and its cancel
     * button opens a ShareDialog that outside touches do not close.
     */
    public void Fail(String reason) {
        if (context == null) return;
        final MsgDialog dialog = new MsgDialog(this.context, "", reason
                , "免费领取聊币", "充值");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String action) {
                if (action.equals("ok")) {
                    context.startActivity(new Intent(context, PayActivity.class));
                }
                if (action.equals("cancel")) {
                    // ShareAction reads this static context, so it is set before the share dialog
                    // opens.
                    ShareAction.context = context;
                    ShareDialog dialog = new ShareDialog(context, true);
                    dialog.setTouch(false);
                    dialog.show();
                }
            }
        };
        dialog.show();
    }

    /**
     * Starts a phone call; the call_phone button passes is_voice false. Any ChatService state
     * other than init or finish means a call is in progress, so Hangup is offered instead and no
     * request is made.
     */
    public void Call(final boolean is_voice) {
        if (!ChatService.state.equals("init") && !ChatService.state.equals("finish")) {
            Hangup();
            return;
        }
        context.stopService(new Intent(context, ChatService.class));
        context.stopService(new Intent(context, ChatService.class));
        context.stopService(new Intent(context, ChatService.class));

        // This self check runs only after the service has already been stopped.
        if (myuid.equals(this.uid)) {
            MyToast.show(context, "不能跟自己通话");
            return;
        }
        final String uid2 = this.uid;
        c_res.setText("呼叫中 请稍后...");
        final String aid = user.getAid();
        t1 = System.currentTimeMillis();
        // The trailing t parameter is the current time, which makes every request URL unique.
        final String url = App.getServer() + "call/check.jsp?uid=" + myuid + "&uid2=" + uid2 + "&voice=" + is_voice + "&aid=" + aid + "&t=" + System.currentTimeMillis();
        Log.e("--", "call-url:" + url);

        // The network request runs off the dialog's thread. The reply comes back through handler
        // as a CALL message, or as -1 when myURL returns the literal error.
        new Thread() {
            @Override
            public void run() {
                String reply = myURL.get2(url);
                MyLog.show("check.jsp->res:" + reply);
                if (reply.equals("error")) handler.sendEmptyMessage(-1);
                else handler.obtainMessage(CALL, reply).sendToTarget();
            }
        }.start();
    }

    /**
     * Same flow as Call, but it adds the session id from getSID2 and fetches with myURL.get rather
     * than get2. The c_res click calls it with is_voice true.
     */
    public void CallTest(final boolean is_voice) {
        if (!ChatService.state.equals("init") && !ChatService.state.equals("finish")) {
            Hangup();
            return;
        }
        context.stopService(new Intent(context, ChatService.class));
        context.stopService(new Intent(context, ChatService.class));
        context.stopService(new Intent(context, ChatService.class));

        if (myuid.equals(this.uid)) {
            MyToast.show(context, "不能跟自己通话");
            return;
        }
        final String uid2 = this.uid;
        c_res.setText("呼叫中 请稍后...");
        final String aid = user.getAid();
        t1 = System.currentTimeMillis();
        final String url = App.getServer() + "call/check.jsp?sid=" + user.getSID2() + "&uid=" + myuid + "&uid2=" + uid2 + "&voice=" + is_voice + "&aid=" + aid + "&t=" + System.currentTimeMillis();
        Log.e("--", "call-url:" + url);

        new Thread() {
            @Override
            public void run() {
                String reply = myURL.get(url);
                MyLog.show("check.jsp->res:" + reply);
                if (reply.equals("error")) handler.sendEmptyMessage(-1);
                else handler.obtainMessage(CALL, reply).sendToTarget();
            }
        }.start();
    }

    /**
     * Offers to end the current call. Cancel does nothing; ok tears down ChatService and resets
     * the shared state to init.
     */
    public void Hangup() {
        MyDialog dialog = new MyDialog(context, "温馨提示", "您当前正在通话中，不能发起呼叫，可以先结束当前通话再尝试呼叫("
                + ChatService.state + ")", "取消", "挂断当前通话");
        dialog.listener = new MyDialog.MyDialogListener() {
            public void Select(String action) {
                if (action.equals("cancel")) {
                }
                if (action.equals("ok")) {

                    // When the state is anything but init, hangup and then call-cancel are sent
                    // through the service before it is stopped.
                    if (!ChatService.state.equals("init")) {
                        SendSignal("hangup");
                        SendSignal("call-cancel");
                    }
                    context.stopService(new Intent(context, ChatService.class));
                    context.stopService(new Intent(context, ChatService.class));
                    context.stopService(new Intent(context, ChatService.class));
                    // SendSignal starts the service with startService. So 2000 ms later the
                    // service is stopped again and the state is reset once more.
                    ChatService.state = "init";
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            context.stopService(new Intent(context, ChatService.class));
                            ChatService.state = "init";
                            MyLog.show("稍后再结束一次");
                        }
                    }, 2000);
                }
            }
        };
        dialog.show();
    }

    /**
     * Delivers cmd to ChatService as act signal. startService creates the service if it is not
     * running.
     */
    public void SendSignal(String cmd) {
        Intent intent = new Intent(context, ChatService.class);
        Bundle extras = new Bundle();
        extras.putString("act", "signal");
        extras.putString("code", cmd);
        intent.putExtras(extras);
        context.startService(intent);
    }

    TextView call_text;

    TextView c_line;
    /**
     * Set to the current time whenever a call request starts.
     */
    long t1;

    public void Call2() {
        Log.e("--", "call-res" + response);
        TextView call_no = (TextView) this.findViewById(R.id.call_no);
        try {
            // Each getString here throws JSONException on a missing key, which is caught below and
            // shown as a toast. A reply missing any of these seven keys therefore changes nothing
            // on screen.
            JSONObject result = new JSONObject(response);
            String create = result.getString("create");
            String res = result.getString("res");
            String text = result.getString("text");
            String remark = result.getString("remark");
            String is_voice = result.getString("voice");
            String nick2 = result.getString("nick2");
            String head2=result.getString("head2");

            c_res.setText(text);
            // Text containing the word for mobile phone means a bound phone number is needed, so
            // AskPhone opens. This check and the coin check are independent, so both dialogs can
            // appear for one reply.
            if (text.indexOf("手机") != -1) {
                AskPhone();
            }
            if (res.equals("coin")) Fail("对不起，您的聊币不足通话一分钟");
            if (myuid.equals("1002")) {
            }
            // Both res and create must be ok before the remark is shown or a call starts. When
            // voice is not true, the dialog stays open with only the text and remark updated.
            if (!res.equals("ok")) return;
            if (!create.equals("ok")) return;
            call_no.setText(remark);


            if (is_voice.equals("true")) {
                context.stopService(new Intent(context, ChatService.class));
                String head=result.getString("head2");
                String nick=result.getString("nick2");
                ServiceUtils.getInstance(context).StartChatTimeService(nick, "正在呼叫", head);
                ServiceUtils.getInstance(context).StartChatTimeService(nick, "正在呼叫", head);
                ServiceUtils.getInstance(context).StartChatTimeService(nick, "正在呼叫", head);
                MyLog.show("运行到这里=-----------");
                Intent intent = new Intent(context, ChatService.class);
                Bundle extras = new Bundle();
                extras.putString("act", "call");
                extras.putString("uid2", uid);
                extras.putString("role", "caller");
                // Each name in params is copied from the reply. A single missing key throws before
                // Mqtt is restarted or anything is launched.
                for (int i = 0; i < params.length; i++) {
                    String item = params[i];
                    extras.putString(item, result.getString(item));
                }
                // The shared Mqtt instance is closed and started again before the call activity
                // and service launch.
                Mqtt.getInstance(context).close();
                Mqtt.getInstance(context).start();
                intent.putExtras(extras);
                Intent intent2 = new Intent(context, ChatActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle extras2 = new Bundle();
                extras2.putString("state", "call-check");
                intent2.putExtras(extras2);
                // The static state is set before the activity and service start, so the guards in
                // Call and CallTest see a call in progress.
                ChatService.state = "call-check";
                context.startActivity(intent2);
                context.startService(intent);
                dismiss();
                return;
            }
        } catch (JSONException e1) {
            user.Toast(e1.toString());
            return;
        }
    }

    /**
     * Its ok button opens RegistPhoneActivity with act phone. Cancel only closes the dialog.
     */
    public void AskPhone() {
        final MsgDialog dialog = new MsgDialog(this.context, "温馨提示", "绑定手机号后才能使用专线电话聊天"
                , "取消", "绑定手机号");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String action) {
                if (action.equals("ok")) {
                    Intent intent = new Intent(context, RegistPhoneActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("act", "phone");
                    intent.putExtras(extras);
                    context.startActivity(intent);
                }
            }
        };
        dialog.show();
    }

    // Keys copied from the check response into the call service extras
    String[] params = {"callid", "seconds", "nick", "nick2", "head", "head2",
            "comment_second", "mqtt_server", "room_server", "room_server2",
            "pcm", "pcm2", "pcm_server", "endpoint", "bucket_record", "pcm_fast_interal",
            "pcm_fast_total", "pcm_interal", "pcm_total", "pcm_data", "always_record",
            "pcm_mode", "pcm_equal_interal", "pcm_equal_minute_act",
            "audioJitterBufferMaxPackets", "audioJitterBufferFastAccelerate", "iceTransportsType", "transport", "BitRate", "SimpleRate", "SampleRate",
            "mysdp", "volume", "volume2", "useOpenSLES", "disableBuildInAEC", "disableBuildInAGC", "disableBuildInNS"};

    /**
     * Both worker threads post their reply here as the message object, and response is set from it
     * on the thread that owns the dialog's views before every parse.
     */
    Handler handler = new Handler() {
        // -1 closes the loading indicator and shows a network failure message in c_res. For GET
        // and CALL, response first takes the message's reply, then GET renders it through
        // showInfoTry and CALL through Call2.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:
                    Load.close();
                    c_res.setText("网络连接失败 请重试");
                    break;
                case GET:
                    response = (String) msg.obj;
                    showInfoTry();
                    first = false;
                    break;
                case CALL:
                    response = (String) msg.obj;
                    Call2();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Toasts the current shared ChatService.state, the same as a click on c_nick.
     */
    public void f1() {
        MyToast.show(context, ChatService.state);
    }

    /**
     * Stops ChatService and toasts close, without resetting ChatService.state.
     */
    public void f2() {
        context.stopService(new Intent(context, ChatService.class));
        context.stopService(new Intent(context, ChatService.class));
        context.stopService(new Intent(context, ChatService.class));
        MyToast.show(context, "close");
    }

    /**
     * Swallows any exception from showInfo, so a bad cached or fresh reply does not propagate out
     * of the handler. JSON errors are already caught inside showInfo and shown as a toast.
     */
    public void showInfoTry() {
        try {
            showInfo();
        } catch (Exception e) {
        }
    }

    LinearLayout voice_div, phone_div;

    public void showInfo() {
        // Load.close runs first, so the loading indicator from getInfo closes even when parsing
        // fails.
        Load.close();
        RoundImageView c_head = (RoundImageView) this.findViewById(R.id.c_head);
        TextView c_nick = (TextView) this.findViewById(R.id.c_nick);
        TextView c_price = (TextView) this.findViewById(R.id.c_price);
        TextView c_cost_voice = (TextView) this.findViewById(R.id.c_cost_voice);
        TextView c_cost_phone = (TextView) this.findViewById(R.id.c_cost_phone);

        try {
            // A reply is written back to the cache at the end only if it parses with all eleven
            // keys, so the next open for this callee renders it immediately.
            JSONObject result = new JSONObject(this.response);
            String head = result.getString("head");
            String online = result.getString("online");

            // phone_div is set before the remaining keys are read, so a reply missing a later key
            // still changes it.
            String show_phone = result.getString("show_phone");
            if (show_phone.equals("no")) {
                phone_div.setVisibility(View.INVISIBLE);
            } else {
                phone_div.setVisibility(View.VISIBLE);
            }


            String nick = result.getString("nick");
            String price = result.getString("price");
            String price_cost_text = result.getString("price_cost_text");
            String price_service_text = result.getString("price_service_text");
            String price_detail = result.getString("price_detail");


            String show = result.getString("show");
            String price_voice = result.getString("price_voice");
            String price_phone = result.getString("price_phone");
            Glide.with(context.getApplicationContext()).load(head)
                    .placeholder(R.drawable.empty_circle)
                    .crossFade(10).into(c_head);
            c_nick.setText(nick);
            c_cost_voice.setText(Html.fromHtml(price_voice));
            c_cost_phone.setText(Html.fromHtml(price_phone));
            c_price.setText(price_service_text);
            // With online yes, the voice row is shown. Otherwise it is hidden but keeps its space,
            // because INVISIBLE is used rather than GONE.
            if (online.equals("yes")) {
                voice_div.setVisibility(View.VISIBLE);
                call_text.setText("专线电话呼叫");
                c_res.setText("对方在线");
            } else {
                voice_div.setVisibility(View.INVISIBLE);
                call_text.setText("接通对方电话");
                c_res.setText("对方不在线");
            }
            cache.set(cache_key, response);
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
    }

    /**
     * With no cached reply, a loading indicator shows until the fresh reply or a failure closes
     * it. With one, the cached reply is rendered first. The ready request is sent in both cases,
     * and its reply replaces what is shown.
     */
    public void getInfo() {
        if (cache_value == null) {
            Load.show(context);
        } else {
            response = cache_value;
            showInfoTry();
        }
        // The version values come from getVersion, which onCreate calls just before this.
        final String check_url = "call/ready.jsp?uid=" + myuid + "&uid2=" + uid + "&version_code=" + version_code + "&version_name=" + version_name;
        final String url = App.getServer() + check_url;
        new Thread() {
            @Override
            public void run() {
                String reply = myURL.get(url);
                if (reply.equals("error")) handler.sendEmptyMessage(-1);
                else handler.obtainMessage(GET, reply).sendToTarget();
            }
        }.start();
    }

    @Override
    public void onClick(View arg0) {

        // call_voice hands control to UserActivity.Check instead of calling Call here. c_res
        // starts CallTest(true) and call_phone starts Call(false).
        switch (arg0.getId()) {
            case R.id.c_res:
                CallTest(true);
                break;
            case R.id.call_no:
                // The doc page is opened through an ACTION_VIEW intent on a custom-scheme URI that
                // carries the page URL as its url parameter.
                String url = App.getServer() + "doc/call.no.jsp";
                String url2 = "brilatra://com.brilatra.Web?url=" + url;
                Intent intent_no = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                context.startActivity(intent_no);
                break;
            case R.id.call_close:
            case R.id.root:
                this.dismiss();
                break;
            case R.id.call_voice:
                userActivity.Check();

                break;
            case R.id.c_nick:
                MyToast.show(context, ChatService.state);
                break;
            case R.id.call_phone:
                Call(false);
                break;
            case R.id.menu_pay:
                context.startActivity(new Intent(context, PayActivity.class));
                break;
            case R.id.menu_invite:
                context.startActivity(new Intent(context, InviteActivity.class));
                break;
            case R.id.menu_share:
                ShareAction.context = context;
                ShareDialog dialog = new ShareDialog(context, true);
                dialog.setTouch(false);
                dialog.show();
                break;
            default:
                break;
        }
    }
}
