/*
 * Shows a call that ChatService runs and turns the user's taps into commands for it. State arrives
 * in two ways: through static fields on ChatService, read at creation, and through JSON strings
 * posted on EventBus, which getMessage routes to Show, the log view, Act or Warn. Most actions go
 * out as "signal" intents through startService. Mute, device switching, reconnect, ring stop and
 * volume need the bound service, so they do nothing until onServiceConnected sets chatService.
 * Only one screen is current at a time, recorded in ChatService.chatActivity, and only that screen
 * clears the shared flags when it is destroyed.
 */
package com.chat;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilatra.PayActivity;
import com.brilatra.R;
import com.brilatra.UserActivity;
import com.dialog.MsgDialog;
import com.dialog.MyDialog;
import com.my.AudioMenu;
import com.my.AutoVerticalScrollTextView;
import com.my.ButtonCall;

import java.util.HashSet;
import java.util.Set;

import org.bradarex.apprtc.AppRTCAudioManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.myURL;

/**
 * 通话界面：ChatService 负责整个通话，这里只显示它在 EventBus 上发来的状态，把用户的操作作为
 * signal 发给它（和 CallDialog.SendSignal 一样），并绑定它以便静音、切换声音设备和接收回调。
 */
public class ChatActivity extends Activity implements ChatService.ChatActivityCallback {

    /**
     * True while a current call screen exists. It is set in onCreate after the no-call check and
     * cleared only by the screen that is still ChatService.chatActivity when it is destroyed.
     */
    public static boolean isOpen = false;

    /**
     * Handler message code, posted once the tips request returns something other than "error".
     */
    static final int WARN = 1;

    Context context;
    ChatService chatService;
    /**
     * Holds the result of bindService, so onDestroy unbinds only when a bind was made. It stays
     * false when onCreate finishes early.
     */
    boolean bound = false;
    ChatUtils chatUtils;
    ChatPermission chatPermission;

    ImageView c_head;
    TextView c_nick, c_time, c_msg;
    EditText c_log;
    View tips_div, audio_div, ask_hangup, ask_reconnect;
    AutoVerticalScrollTextView c_tips;
    ButtonCall btn_cancel, btn_refuse, btn_accept, btn_hangup, btn_mute, btn_speaker;
    AudioMenu[] audio_menus;
    /**
     * Same order as audio_menus: index i of one array pairs with index i of the other in
     * onAudioDeviceChanged, so the two arrays must be changed together.
     */
    AppRTCAudioManager.AudioDevice[] audio_devices = {AppRTCAudioManager.AudioDevice.SPEAKER_PHONE,
            AppRTCAudioManager.AudioDevice.EARPIECE, AppRTCAudioManager.AudioDevice.WIRED_HEADSET,
            AppRTCAudioManager.AudioDevice.BLUETOOTH};
    /**
     * Replaced on each device callback. The speaker button reads it to choose between the device
     * menu and a plain speaker signal.
     */
    Set<AppRTCAudioManager.AudioDevice> availableDevices = new HashSet<>();

    String response_warn;
    String[] tips;
    /**
     * Index of the next tip to show. It is taken modulo tips.length, so it can grow without limit.
     */
    int tip_num = 0;
    /**
     * Once the user closes the tips bar this stays false, which stops both the first display and
     * the rotation.
     */
    boolean tips_show = true;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type gives no local service object, so chatService stays null
            // and every bound-only action stays off.
            if (!(service instanceof ChatService.LocalBinder)) return;
            chatService = ((ChatService.LocalBinder) service).getService();
            chatService.setChatActivityCallback(ChatActivity.this);
            // Refreshes from the service's current state, which may have changed between onCreate
            // and the moment the bind completes.
            chatService.activityRunning = true;
            onServiceFunction();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the reference; every use checks chatService for null first.
            chatService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen show over the lock screen, turn the display on and keep it on, so an
        // incoming call appears while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        context = this;

        //没有通话时不显示
        if (ChatService.state.equals("init") || ChatService.state.equals("finish")) {
            finish();
            return;
        }
        setContentView(R.layout.chat);
        //ChatService 可能再次打开本界面，只保留最新的一个
        if (ChatService.chatActivity != null) {
            // finish() only schedules destruction. By the time the old screen's onDestroy runs,
            // chatActivity already points here, so the old screen leaves the shared fields alone.
            ChatService.chatActivity.finish();
        }
        isOpen = true;
        ChatService.chatActivity = this;

        c_head = (ImageView) findViewById(R.id.c_head);
        c_nick = (TextView) findViewById(R.id.c_nick);
        c_time = (TextView) findViewById(R.id.c_time);
        c_msg = (TextView) findViewById(R.id.c_msg);
        c_log = (EditText) findViewById(R.id.c_log);
        tips_div = findViewById(R.id.tips_div);
        c_tips = (AutoVerticalScrollTextView) findViewById(R.id.c_tips);
        audio_div = findViewById(R.id.audio_div);
        ask_hangup = findViewById(R.id.ask_hangup);
        ask_reconnect = findViewById(R.id.ask_reconnect);
        btn_cancel = (ButtonCall) findViewById(R.id.btn_cancel);
        btn_refuse = (ButtonCall) findViewById(R.id.btn_refuse);
        btn_accept = (ButtonCall) findViewById(R.id.btn_accept);
        btn_hangup = (ButtonCall) findViewById(R.id.btn_hangup);
        btn_mute = (ButtonCall) findViewById(R.id.btn_mute);
        btn_speaker = (ButtonCall) findViewById(R.id.btn_speaker);
        // Order must match audio_devices.
        audio_menus = new AudioMenu[]{(AudioMenu) findViewById(R.id.audio_menu_speaker),
                (AudioMenu) findViewById(R.id.audio_menu_earpiece),
                (AudioMenu) findViewById(R.id.audio_menu_wired_headset),
                (AudioMenu) findViewById(R.id.audio_menu_bluetooth_headset)};

        chatUtils = new ChatUtils(context, c_log);
        chatPermission = new ChatPermission(context);
        // Accepting is gated on permissions. The accept button runs chatPermission.Check(), and
        // call-accept is sent only when this listener's start() is called.
        chatPermission.SetPermissionListener(new ChatPermission.PermissionListener() {
            @Override
            public void start() {
                SendSignal("call-accept");
            }
        });

        Glide.with(getApplicationContext()).load(ChatService.head2).placeholder(R.drawable.empty).into(c_head);
        c_nick.setText(ChatService.nick2);
        // First paint from the static state, before any bus event or bind callback arrives.
        Show(ChatService.state, ChatService.state_text);

        // Registered before binding, so status posts made while the bind is pending still get
        // shown.
        EventBus.getDefault().register(this);
        bound = bindService(new Intent(context, ChatService.class), connection, Context.BIND_AUTO_CREATE);

        //响铃时通知对方已弹屏，ChatService 只对被叫处理
        if (ChatService.state.equals("ring")) {
            SendSignal("act-call-pop");
        }
    }

    @Override
    protected void onDestroy() {
        // Only the current screen resets the shared fields and detaches the callback. An older
        // screen that was finished in favour of a newer one skips this.
        if (ChatService.chatActivity == this) {
            ChatService.chatActivity = null;
            isOpen = false;
            if (chatService != null) {
                chatService.setChatActivityCallback(null);
                chatService.activityRunning = false;
            }
        }
        // The check covers the early-finish path, which never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    /**
     * 发给 ChatService 的指令，extras act="signal"、code=指令
     */
    public void SendSignal(String code) {
        // Sent through startService rather than the binder, so it works before the bind completes
        // or if it never does. ChatService reads act and code from the extras.
        Intent intent = new Intent(context, ChatService.class);
        Bundle extras = new Bundle();
        extras.putString("act", "signal");
        extras.putString("code", code);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * 按状态显示按钮：响铃时拒绝/接听，呼叫中取消，通话和重连中挂断；静音和免提在呼叫和通话中都有。
     */
    public void Show(String state, String state_text) {
        c_time.setText(state_text);
        // Example: "recall" does not start with "call", so it counts only as chat. Hangup, mute
        // and speaker are shown, and cancel stays hidden.
        boolean ring = state.equals("ring");
        boolean calling = state.startsWith("call");
        boolean chat = state.equals("chat") || state.equals("recall") || state.equals("wait");
        btn_refuse.setVisibility(ring ? View.VISIBLE : View.GONE);
        btn_accept.setVisibility(ring ? View.VISIBLE : View.GONE);
        btn_cancel.setVisibility(calling ? View.VISIBLE : View.GONE);
        btn_hangup.setVisibility(chat ? View.VISIBLE : View.GONE);
        btn_mute.setVisibility(calling || chat ? View.VISIBLE : View.GONE);
        btn_speaker.setVisibility(calling || chat ? View.VISIBLE : View.GONE);

        //通话中每6秒换一条提示
        if (state.equals("chat") && tips_show && tips != null && tips.length > 1 && ChatService.chat_second % 6 == 0) {
            c_tips.next();
            c_tips.setText(tips[tip_num % tips.length]);
            tip_num++;
        }
    }

    /**
     * Delivered on the main thread, so it can change views. Every String posted on the bus arrives
     * here; one that is not JSON or lacks a needed key throws JSONException and is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String msg) {
        try {
            JSONObject jo = new JSONObject(msg);
            String type = jo.getString("type");
            if (type.equals("show")) {
                Show(jo.getString("state"), jo.getString("state_text"));
            }
            if (type.equals("log")) {
                chatUtils.Log(jo.getString("content"));
            }
            if (type.equals("act")) {
                Act(jo.getString("content"));
            }
            if (type.equals("voice-check") || type.equals("voice-check2")) {
                // Only an act of "warn" shows anything; other voice-check messages are dropped
                // here.
                if (jo.getString("act").equals("warn")) Warn(jo.getString("msg"), jo.getString("id"));
            }
        } catch (JSONException e) {
            //不是给通话界面的消息
        }
    }

    public void Act(String content) {
        // finish() does not end this method, but the later checks cannot match "finish".
        if (content.equals("finish")) {
            finish();
        }
        if (content.equals("less")) {
            BalanceLess();
        }
        if (content.equals("hangup-ask-close")) {
            // Closes the hangup prompt from the service side, the same collapse that HangupAsk
            // does locally.
            ask_hangup.setVisibility(View.INVISIBLE);
            ask_reconnect.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 违规警告，可以申诉
     */
    public void Warn(String msg, final String id) {
        c_msg.setVisibility(View.VISIBLE);
        c_msg.setText(msg);
        MsgDialog msgDialog = new MsgDialog(context, "警告", msg, "误报申诉", "我知道了");
        // Only a selection reported as "cancel" sends the id to chatUtils.Review; other choices do
        // nothing here.
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String info) {
                if (info.equals("cancel")) {
                    chatUtils.Review(id);
                }
            }
        };
        msgDialog.show();
    }

    public void BalanceLess() {
        MyDialog dialog = new MyDialog(context, "温馨提示", "您的聊币不足通话两分钟，请及时充值", "取消", "充值");
        dialog.listener = new MyDialog.MyDialogListener() {
            @Override
            public void Select(String info) {
                // Only "ok" opens the payment screen; any other choice leaves the call as it is.
                if (info.equals("ok")) {
                    startActivity(new Intent(context, PayActivity.class));
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }
        };
        dialog.show();
    }

    /**
     * 第一次点挂断显示确认挂断和重新连接，再点一次收起
     */
    public void HangupAsk() {
        // The visibility of ask_hangup is the only record of whether the prompt is open.
        // hangup-ask is sent to the service only when the prompt opens, not when it collapses.
        if (ask_hangup.getVisibility() == View.VISIBLE) {
            ask_hangup.setVisibility(View.INVISIBLE);
            ask_reconnect.setVisibility(View.INVISIBLE);
        } else {
            SendSignal("hangup-ask");
            ask_hangup.setVisibility(View.VISIBLE);
            ask_reconnect.setVisibility(View.VISIBLE);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mute://静音
                if (chatService != null) chatService.Chat_Mute();
                break;
            case R.id.btn_speaker://有耳机时选择声音设备，否则切换免提
                // With a wired or Bluetooth headset present, the device menu opens. Otherwise
                // switch-speaker is sent and the service handles the switch.
                if (availableDevices.contains(AppRTCAudioManager.AudioDevice.WIRED_HEADSET) || availableDevices.contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
                    audio_div.setVisibility(audio_div.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    SendSignal("switch-speaker");
                }
                break;
            case R.id.btn_hangup:
                HangupAsk();
                break;
            case R.id.ask_hangup://确定挂断
                SendSignal("hangup");
                break;
            case R.id.ask_reconnect://重新连接
                // The reconnect button belongs to the open prompt, so HangupAsk here collapses it
                // before the bound service restarts the call.
                HangupAsk();
                if (chatService != null) chatService.ReCall();
                break;
            case R.id.btn_cancel:
                SendSignal("act-call-cancel");
                break;
            case R.id.btn_refuse:
                SendSignal("act-call-refuse");
                break;
            case R.id.btn_accept:
                // Accept is not signalled directly; the permission check sends call-accept through
                // the listener set in onCreate.
                chatPermission.Check();
                break;
            case R.id.audio_menu_speaker:
            case R.id.audio_menu_earpiece:
            case R.id.audio_menu_wired_headset:
            case R.id.audio_menu_bluetooth_headset:
                audio_div.setVisibility(View.GONE);
                // The menu is hidden first, then the tapped menu view itself is passed to the
                // service.
                if (chatService != null) chatService.changeDevice(view);
                break;
            case R.id.call_min://最小化，通话在后台继续
                // The flag is set on ChatService before the task goes to the back; this screen is
                // not finished.
                ChatService.show_float = true;
                moveTaskToBack(true);
                break;
            case R.id.c_nick://查看日志
                c_log.setVisibility(c_log.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;
            case R.id.c_head://查看用户
                Intent intent = new Intent(context, UserActivity.class);
                Bundle bundle = new Bundle();
                // The other party's id comes from ChatService's static field.
                bundle.putString("uid", ChatService.uid2);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.tips_close:
                tips_show = false;
                tips_div.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes to chatPermission first, the object whose Check() starts the accept.
        chatPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 返回键不结束通话，只把界面放到后台；响铃时顺便停止铃声
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The ring is stopped only when the service is bound; without it, the key still sends
            // the screen to the back.
            if (ChatService.state.equals("ring") && chatService != null) {
                chatService.RingStop();
            }
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //--------------------- ChatService.ChatActivityCallback

    @Override
    public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices, boolean microphoneMute, BluetoothHeadset bluetoothHeadset) {
        // Each menu entry is shown only when its device is available and is checked only for the
        // selected device. For example, with only speaker and earpiece available, the wired and
        // Bluetooth entries are hidden.
        availableDevices = availableAudioDevices;
        for (int i = 0; i < audio_menus.length; i++) {
            audio_menus[i].setVisibility(availableAudioDevices.contains(audio_devices[i]) ? View.VISIBLE : View.GONE);
            audio_menus[i].setChecked(audio_devices[i] == selectedAudioDevice);
        }
        boolean speaker = selectedAudioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
        btn_speaker.setBackgroundResource(speaker ? R.drawable.btn_speaker_on : R.drawable.btn_speaker_off);
        btn_speaker.setIcon(speaker ? R.drawable.btn_speaker_on_icon : R.drawable.btn_speaker_off_icon);
        // Mute reuses the speaker button's backgrounds for its on and off states; only the icons
        // differ.
        btn_mute.setBackgroundResource(microphoneMute ? R.drawable.btn_speaker_on : R.drawable.btn_speaker_off);
        btn_mute.setIcon(microphoneMute ? R.drawable.btn_mute_on_icon : R.drawable.btn_mute_off_icon);
    }

    /**
     * 音量测试
     */
    @Override
    public void test() {
        // Sets volume 10 on the bound service and does nothing before the bind.
        if (chatService != null) chatService.setVolue(10);
    }

    /**
     * 通话开始时取本次通话的提示语（"|"分隔），在通话中轮流显示
     */
    @Override
    public void getWarn(final String callid, final String uid1, final String uid2, final String role, final int pcm) {
        // The request runs off the main thread. Its result is handed over through response_warn
        // and a WARN message, because this thread cannot change views.
        new Thread() {
            public void run() {
                response_warn = myURL.get(App.getServer() + "call_voice/tips.jsp?role=" + role + "&callid=" + callid + "&uid=" + uid1 + "&uid2=" + uid2 + "&pcm=" + pcm);
                // A response of "error" ends here, so no tips are shown and no rotation starts.
                if (!response_warn.equals("error")) {
                    handler.sendEmptyMessage(WARN);
                }
            }
        }.start();
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may change
     * views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WARN) {
                // Split on a literal bar, escaped because split takes a regex. "a|b|c" gives three
                // tips: the first is shown now, and tip_num 1 makes the next rotation show b. An
                // empty first tip leaves the bar hidden.
                tips = response_warn.split("\\|");
                if (tips_show && tips[0].length() > 0) {
                    tips_div.setVisibility(View.VISIBLE);
                    c_tips.setText(tips[0]);
                    tip_num = 1;
                }
            }
        }
    };

    @Override
    public void onChatStart() {
        // Any open hangup prompt is closed once the call is established, then the buttons switch
        // to the chat layout.
        ask_hangup.setVisibility(View.INVISIBLE);
        ask_reconnect.setVisibility(View.INVISIBLE);
        Show("chat", "正在通话");
    }

    /**
     * 按 ChatService 当前的状态刷新界面
     */
    @Override
    public void onServiceFunction() {
        // Also called by onServiceConnected right after the bind.
        Show(ChatService.state, ChatService.state_text);
    }
}
