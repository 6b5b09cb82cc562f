/*
 * Runs one peer-to-peer voice call at a time as a bound and started Android service, driven by
 * intents whose 'act' extra selects a new call, a signal code, a peer's reconnect request or a
 * voice-check result. A one-second scheduler calls Time(), which advances a string state machine
 * (call-check, call-entering, ring, calling, call-ring, call-pop, chat, recall, accept, wait,
 * finish) using the static second counter, timeouts and retry counts. Media work runs on the main
 * looper through handler2: Start() builds the WebRTC peer connection and signaling client, and the
 * AppRTC callbacks carry the offer/answer exchange until onConnected() enters chat. Messages to
 * the peer go out through the Mqtt singleton, progress goes to Reply and the bill log, and the UI
 * is updated through EventBus strings, a foreground notification and a floating window. While
 * chatting, PcmTime() rolls recording segments and queues them in ChatRecord.
 */
package com.chat;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.calnozo.Mqtt;
import com.calnozo.MqttUtils;
import com.calnozo.MyBroadcastReceiver;
import com.calnozo.Play;
import com.like.im.ServiceUtils;
import com.brilatra.R;
import com.ralvatia.MsgNotice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bradarex.apprtc.AppRTCAudioManager;
import org.bradarex.apprtc.AppRTCClient;
import org.bradarex.apprtc.DirectRTCClient;
import org.bradarex.apprtc.PeerConnectionClient;
import org.bradarex.apprtc.RecordedAudioToFileController;
import org.bradarex.apprtc.WebSocketRTCClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import oss.VoiceCheck;
import oss.YunUpload;

import tools.App;
import tools.CrashHandler;
import tools.FloatService;
import tools.MyLog;
import tools.MyToast;
import tools.Ring;
import tools.User;
import tools.Vibrate;
import tools.myURL;

/**
 * Implements both the signaling and the peer-connection callbacks; most callbacks post their work
 * to handler2 so that it runs on the main looper, the same thread that builds and tears down the
 * media objects.
 */
public class ChatService extends Service implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {

    private String TAG = ChatService.class.getSimpleName();
    private String chatActivityName = ChatActivity.class.getSimpleName();
    /**
     * Checked one by one in Start(); if any is not granted, Start() shows a toast and returns
     * before any signaling client or peer connection is created.
     */
    public static final String[] MANDATORY_PERMISSIONS = {  "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"};

    Context context;
    User user;
    MyPhoneCallListener myPhoneCallListener;
    TelephonyManager tm;
    private final IBinder binder = new LocalBinder();
    String uid;
    String role="",nick="",head="";
    /**
     * Peer's user id, set from the call intent in initParams(); it is static, so Phone() addresses
     * the peer as ChatService.uid2.
     */
    public static String uid2 = "";
    String callid="", popid="";
    String seconds="";
    /**
     * Epoch seconds: finish_second marks when a call ended and state_second is refreshed on every
     * Time() tick; ActCall() uses both to treat a state older than 5 seconds as stale.
     */
    long finish_second=0, state_second=0;
    /**
     * Seconds spent in the current state; Time() increments it each tick and most transitions
     * reset it to 0, so every timeout in Time() is measured from the last reset.
     */
    public static int second = 0;
    /**
     * recall_count counts reconnection attempts since the last successful connection (Chat_Start
     * resets it); entering_num counts Call_Entering() attempts and enter_num counts EnterRoom()
     * calls, and together they decide the switch to room_server2.
     */
    int recall_count = 0;
    int entering_num=0,enter_num=0;

    /**
     * pcm_second counts seconds inside the current recording segment and wraps at 60 in PcmTime();
     * chat_second counts seconds in chat state across reconnections and is zeroed only in
     * finish().
     */
    public static int pcm_second, chat_second;

    boolean speaker=false;
    boolean mute=false;
    String endpoint = "http://oss-cn-shanghai.aliyuncs.com";
    String bucket_record = "brilatra-record";
    public String pcm_folder;

    /**
     * Call state shared through static fields; Time() dispatches on it each second and ActCall()
     * only accepts a new call while it is "init".
     */
    public static String state = "init";
    public static String state_text = "初始化";

    public AppRTCClient.RoomConnectionParameters roomConnectionParameters;


    public AppRTCAudioManager audioManager;

    public PeerConnectionClient peerConnectionClient;

    public long callStartedTimeMs;

    public static ChatActivity chatActivity;

    /**
     * room_id is made per attempt by Create_RoomId() on the caller side and taken from the intent
     * on the called side; room_server2 is the backup server that Call_Entering() switches to.
     */
    public String room_id;
    String room_server="",room_server2="";
    String roomUrl="https://chat-room.example";
    Uri roomUri = Uri.parse(roomUrl);

    public AppRTCClient appRtcClient;

    public PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

    /**
     * Set true in onConnected() and false on disconnection or a full room; this class writes them
     * but never branches on them.
     */
    public boolean iceConnected,connected;

    public boolean commandLineRun;

    public SurfaceViewRenderer pipRenderer;
    public SurfaceViewRenderer fullscreenRenderer;

    public VideoFileRenderer videoFileRenderer;
    private Handler handler2;

    public boolean isError;



    /**
     * Message codes for handler; only SECONDS is acted on, after ReSeconds() has fetched the
     * remaining seconds.
     */
    final static int SECONDS=3,TIME=2,CALL=1,TIPS=4,TIME_TEXT=6,RECALL=5,CONF=7;


    /**
     * Set true by the hangup, refuse and cancel paths so that ChatError() does not start a
     * ReCall() while a call is being ended on purpose.
     */
    public boolean real_hangup;

    public AppRTCClient.SignalingParameters signalingParameters;

    public static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;


    public static final int NOTICE_ID = 9;

    /**
     * Raw text returned by the seconds request in ReSeconds(); ReSeconds2() copies it into seconds
     * only when it is all digits.
     */
    String response_seconds;
    String response_conf;
    String response_tips;

    /**
     * Set by the bound activity; every use is null-checked, so the service keeps working the same
     * way when no activity is bound.
     */
    private ChatActivityCallback chatActivityCallback;

    /**
     * Recording defaults, each replaceable from the intent in initParams(): in "add" mode a
     * segment entry is queued every pcm_fast_interal seconds up to pcm_fast_total seconds of chat,
     * then every pcm_interal seconds; in "equal" mode every pcm_equal_interal seconds; nothing is
     * queued after pcm_total seconds.
     */
    int pcm_interal=20;

    /**
     * Used only when pcm is 0: a segment is closed each minute while chat_second is at most this
     * value, after which recording stops.
     */
    int always_record=600;

    /**
     * Passed through to the peer in CallRemote() and to chatUtils.Finish(); nothing else in this
     * class reads it.
     */
    int comment_second = 0;

    String pcm_mode = "equal";
    int pcm_equal_interal = 10;
    String pcm_equal_minute_act = "upload";

    /**
     * pcm is this side's recording setting from the intent and picks the branch in PcmTime() and
     * PcmLast(); pcm2 is what CallRemote() and ReCallRemote() send to the peer as its 'pcm'.
     * record turns true when pcm or always_record is positive and false once the recording limit
     * passes.
     */
    int pcm=0,pcm2=0;
    boolean record=false;
    int pcm_fast_interal= 12;
    int pcm_fast_total = 600;

    int pcm_total = 1200;        

    public Toast logToast;
    String mqtt_server="";
    /**
     * Timeouts in seconds measured with the second counter: wait_second ends ringing and the
     * outgoing waits, wait_ring_second changes the calling text, timeout_second triggers ReCall()
     * in recall, accept and wait, and timeout_num caps recall_count.
     */
    int wait_second=60;
    int wait_ring_second=15;
    int timeout_second=6;
    int timeout_num=12;

    /**
     * Audio settings from the call intent; Start() passes them into PeerConnectionParameters and
     * CallRemote() forwards them so both sides use the same values. volume is also what Phone()
     * restores playback to.
     */
    int volume= 3;
    int BitRate = 16;
    int SampleRate = 16000;
    String mysdp="";
    String iceTransportsType="all";
    String transport="udp";
    String audioJitterBufferMaxPackets="";
    String audioJitterBufferFastAccelerate="";
    String codec="OPUS";
    boolean useOpenSLES=true;
    boolean disableBuildInAEC=true;
    boolean disableBuildInAGC = true;
    boolean disableBuildInNS = true;

    String pcm_data = "";
    public boolean micEnabled = true;
    public final List<VideoSink> remoteSinks = new ArrayList<>();

    ChatUtils chatUtils;

    /**
     * Single-thread scheduler that runs Time() once per second; ActCall() creates it, StopTime()
     * and onDestroy() shut it down, and onPeerConnectionStatsReady() replaces it if it finds it
     * shut down.
     */
    ScheduledExecutorService scheduler;

    String pcm_server = "";

    public boolean activityRunning;

    /**
     * Proxy sinks let the video targets be swapped without touching the peer connection;
     * ClearData() detaches them and sets the fields to null.
     */
    ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();

    ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();

    public static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * Voice-check outcome that ActCheck() records when it hangs up; finish() passes it to
     * chatUtils.Finish() in the call summary.
     */
    String voice_check_act="";
    String voice_check_msg="";
    String voice_check_id="";

    /**
     * Queue of recorded segment entries, replaced by a new instance for each call in initParams().
     */
    ChatRecord chatRecord;

    /**
     * Peer avatar for the notification; head_bitmap_load turns true only after Glide delivers a
     * bitmap with a positive width, and finish() and onDestroy() reset both fields.
     */
    boolean head_bitmap_load = false;
    Bitmap head_bitmap = null;



    public void setChatActivityCallback(ChatActivityCallback callback) {
        this.chatActivityCallback = callback;
    }

    /**
     * Callbacks to the bound activity: audio route changes, the start of chat, and the call
     * identifiers it needs for warnings.
     */
    public interface ChatActivityCallback {
        void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices, boolean microphoneMute, BluetoothHeadset bluetoothHeadset);

        void test();

        void getWarn(
                String callid,
                String uid1,
                String uid2,
                String role,
                int pcm);



        void onChatStart();

        void onServiceFunction();

    }

    /**
     * Binder returned by onBind(); a client in the same process calls getService() to reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        ChatService getService() {
            return ChatService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }



    /**
     * Sets the playback volume of the first audio track of the stream once the parameters and the
     * stream exist; otherwise it does nothing.
     */
    public void setVolue(int value) {
        if(peerConnectionParameters!=null)
        if(peerConnectionParameters.stream!=null)
            if (peerConnectionParameters.stream.audioTracks != null)
                if (peerConnectionParameters.stream.audioTracks.get(0) != null)
                    peerConnectionParameters.stream.audioTracks.get(0).setVolume(value);
    }

    //服务功能
    public void serviceFunction() {
        // 这里是你要提供给 ChatActivity 的服务功能
        if (chatActivityCallback != null) {
            chatActivityCallback.onServiceFunction();
        }
    }

    /**
     * Same effect as serviceFunction(): both forward to onServiceFunction() on the activity
     * callback when one is set.
     */
    public void callActivityFunction() {
        if (chatActivityCallback != null) {
            chatActivityCallback.onServiceFunction();
        }
    }

    //record
    int pcm_file_second=0;

    /**
     * Second attempts for Call_Cancel() and Call_Refuse(), which Call_Cancels() and Call_Refuses()
     * schedule one second later through Run().
     */
    Runnable runnable_cancel = new Runnable() {
        public void run() {
            Call_Cancel();
        }
    };

    Runnable runnable_refuse = new Runnable() {
        public void run() {
            Call_Refuse();
        }
    };

    /**
     * Epoch second of the last ReCall() that got past its throttle; ReCall() drops any call that
     * comes within 2 seconds of it.
     */
    long second_recall=0;
    /**
     * Forwards audio device changes from AppRTCAudioManager to the activity; startCall() passes it
     * to audioManager.start().
     */
    AppRTCAudioManager.AudioManagerEvents audioManagerEvents = new AppRTCAudioManager.AudioManagerEvents() {
        @Override
        public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices, boolean microphoneMute, BluetoothHeadset bluetoothHeadset) {
            if (chatActivityCallback != null) {
                chatActivityCallback.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices, microphoneMute, bluetoothHeadset);
            }
        }
    };

    /**
     * When false, SendFloatWindow() sends nothing; initParams() sets it back to true for every
     * call.
     */
    public static boolean show_float=true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.show("chatservice:onStartCommand");
        // The intent must carry extras with an 'act' string or this line throws; the four values
        // differ, so at most one handler runs.
        String act = intent.getExtras().getString("act");

        if(act.equals("call")) {
            ActCall(intent);
        }
        if(act.equals("signal")) {
            ActSignal(intent);
        }
        if(act.equals("recall2")) {
            ActReCall2(intent);
        }
        if(act.equals("check")) {
            ActCheck(intent);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated just to
        // receive a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Turns the screen on with a wake lock flagged ACQUIRE_CAUSES_WAKEUP, then asks the keyguard
     * through the legacy KeyguardLock API to disable itself; called before a voice-check warning
     * brings ChatActivity forward.
     */
    public void wakeUpAndUnlock(){
        //获取电源管理器对象
        PowerManager pm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //点亮屏幕
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "brilatra:voice-check");
        // Without reference counting, the single release() below frees the lock no matter how many
        // acquires came before it.
        wl.setReferenceCounted(false);
        //点亮10秒
        wl.acquire(10000);
        wl.release();
        //得到键盘锁管理器对象
        KeyguardManager km= (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        kl.reenableKeyguard();
        //解锁
        kl.disableKeyguard();
    }

    /**
     * Handles a voice-check result delivered as JSON in the 'content' extra. The keys act, id,
     * msg, msg2, label and type are required; a missing one throws JSONException, which the catch
     * at the end swallows, so the whole message is ignored. act2 defaults to "ok" and second to an
     * empty string.
     */
    public void ActCheck(Intent intent) {

        String content = intent.getExtras().getString("content");
        log("内容："+content);
        try {

            JSONObject jsonObject = new JSONObject(content);
            String act = jsonObject.getString("act");
            String act2="ok";
            if(jsonObject.has("act2")) {
                act2 = jsonObject.getString("act2");
            }


            String id = jsonObject.getString("id");
            String msg = jsonObject.getString("msg");
            String msg2 = jsonObject.getString("msg2");
            String label = jsonObject.getString("label");
            String type = jsonObject.getString("type");
            String second="";
            if(jsonObject.has("second")){
                second = jsonObject.getString("second");
            }

            // Any 'second' value that contains the letter s ends handling here: "30s" is ignored,
            // while "30" or a missing key goes on.
            if(second.indexOf("s")!=-1) {
                return;
            }

            // type "voice-check" is this side's own result and is forwarded to the peer retyped as
            // "voice-check2" with msg2; "voice-check2" is a result the peer forwarded, so it is
            // acted on locally and not sent back.
            if(act.equals("hangup")) {
                if(type.equals("voice-check")) {
                    Reply("voice-check-hangup:"+label);
                    voice_check_msg = msg;
                    voice_check_id = id;
                    //表示主动推送违规信息
                    jsonObject.put("type","voice-check2");
                    jsonObject.put("msg",msg2);
                    SendMsg(uid2, jsonObject.toString());

                    voice_check_act = "hangup";
                    Reply("hangup-reason:voice-check");
                    // voice_check_act, voice_check_id and voice_check_msg are already set, so the
                    // finish() run by Chat_Hangups() includes them in the call summary.
                    Chat_Hangups();
                }
                if(type.equals("voice-check2")) {

                    Reply("voice-check2-hangup:"+label);
                    voice_check_msg = msg;
                    voice_check_id = id;

                    voice_check_act = "hangup";
                    Reply("hangup-reason:voice-check2");
                    Chat_Hangups();
                }
            }
            // The forwarded warning carries act2 as its act, so a local warning can reach the peer
            // as a hangup, a warning or an ok depending on act2.
            if(act.equals("warn")) {
                if(type.equals("voice-check")) {
                    Reply("voice-check-warn:"+label);

                    jsonObject.put("type","voice-check2");
                    jsonObject.put("msg",msg2);
                    jsonObject.put("act",act2);
                    SendMsg(uid2, jsonObject.toString());

                    wakeUpAndUnlock();
                    Start_ChatActivity();
                    //pcm mode
                    if(pcm_mode.equals("add")) {
                        chatRecord.DelPcm(callid + "-"+role+"-" + pcm_file_second + ".xml");
                        Pcm();
                    }

                    chatUtils.VibrateWarn();
                    Play.getInstance(context).playLow(R.raw.warn);
                }

                if(type.equals("voice-check2")) {
                    Reply("voice-check2-warn:"+label);
                    wakeUpAndUnlock();
                    Start_ChatActivity();

                    chatUtils.VibrateWarn();
                    Play.getInstance(context).playLow(R.raw.warn);
                }
            }

            // An "ok" result still reaches the peer when act2 is not "ok", carrying act2 as its
            // act; when both are "ok", nothing is sent.
            if(act.equals("ok")) {
                if(type.equals("voice-check")) {

                    if(!act2.equals("ok")) {
                        Reply("voice-check-ok-but-voice-check2-notok:"+label);
                        jsonObject.put("type", "voice-check2");
                        jsonObject.put("msg", msg2);
                        jsonObject.put("act", act2);
                        SendMsg(uid2, jsonObject.toString());
                        //pcm mode
                        if (pcm_mode.equals("add")) {
                            chatRecord.DelPcm(callid + "-" + role + "-" + pcm_file_second + ".xml");
                            Pcm();
                        }
                    }
                }
            }

        } catch (JSONException e) {

        }

    }

    /**
     * Queues the last, still open segment when a call ends. With pcm_total 1200: a 1300-second
     * chat clears the queue and adds nothing, a 0-second call adds nothing, and a 300-second chat
     * with record true adds "callid-role-<pcm_file_second>.xml,300,add,del" when pcm > 0 or
     * ",add,nocheck" when pcm is 0.
     */
    public void PcmLast() {//final-upload

        if(chat_second >pcm_total){
            chatRecord.clear();
            return;
        }

        if(chat_second ==0) return;

        if(record) {
            if (pcm > 0) {
                chatRecord.add(callid + "-"+role+"-" + pcm_file_second + ".xml," + chat_second+",add,del");
            } else {
                chatRecord.add(callid + "-"+role+"-" + pcm_file_second + ".xml," + chat_second+",add,nocheck");
            }
        }
    }

    /**
     * Dispatches on the 'code' extra; each code matches at most one branch below, and an unknown
     * code does nothing.
     */
    public void ActSignal(Intent intent) {

        String code = intent.getExtras().getString("code");

        if(code.equals("stop-time")){
            StopTime();
        }
        if(code.equals("balance-less")){
            BalanceLess();//余额不足
        }
        if(code.equals("test")) {
            Test();
        }
        if(code.equals("hangup-callid")) {
            Reply("hangup-reason:hangup-callid");
            Chat_Hangups();
        }
        // Only the called side answers a pop request: it sends call-pop to the peer three times
        // and stores callid as the 'popid' cookie, which ActCall() later compares against to drop
        // a repeated invitation.
        if(code.equals("act-call-pop")) {
            if(role.equals("called")) {
                Reply("pop");
                SendMsg(uid2, "call-pop");
                SendMsg(uid2, "call-pop");
                SendMsg(uid2, "call-pop");
                user.setCookie("popid", callid);
            }
        }

        if(code.equals("switch-speaker")){
            Switch_Speaker();
        }
        // 'less' is the code BalanceLess() sends to the peer; here the music stream is set to its
        // maximum before the low-balance sound plays.
        if(code.equals("less")){

            Reply("balance-less2");
            setMusicVolume();//最大音量
            Play.getInstance(context).playLow(R.raw.less);
        }


        if(code.equals("reseconds")){
            ReSeconds();
        }

        // Both cancel codes end the same way, through Call_Cancels(), and differ only in the
        // reason reported.
        if(code.equals("act-call-cancel")) {//和user-cancel一样
            log("act-call-cancel");
            finish_second = System.currentTimeMillis() /1000;
            Reply("hangup-reason:user-cancel");
            Call_Cancels();
        }
        if(code.equals("call-cancel")){

            log("call-cancel2");
            finish_second = System.currentTimeMillis() /1000;

            Reply("hangup-reason:user-cancel2");
            Call_Cancels();
        }

        if(code.equals("call-accept")){
            Reply("accept");
            Call_Accept();
        }

        // Only reported; the call state does not change.
        if(code.equals("hangup-ask")){
            Reply("hangup-ask");

        }
        // 'call-refuse' means the peer refused, so Call_Refuse2() ends locally without messaging
        // back; 'act-call-refuse' is a local refusal, which Call_Refuses() sends to the peer
        // twice.
        if(code.equals("call-refuse")) {
            Reply("hangup-reason:user-refuse2");
            Call_Refuse2();
        } else {
            if(code.equals("act-call-refuse")) {
                Reply("hangup-reason:user-refuse");
                Call_Refuses();
            }
        }

        if(code.equals("hangup")){
            Reply("hangup-reason:user-hangup");
            Chat_Hangups();
            finish();
        }

        if(code.equals("warn-hangup")){
            Reply("hangup-reason:warn-user-hangup");
            Chat_Hangups();
            finish();
        }

        // The peer has hung up; Chat_Hangup2() ends locally without sending chat-hangup back.
        if(code.equals("chat-hangup")) {
            Chat_Hangup2();
        }

        if(code.equals("recall")){
            Reply("code ReCall()");
            ReCall();
        }
        // Only the first ring signal resets second and changes state, so repeated call-ring
        // messages do not restart the wait_second timeout.
        if(code.equals("call-ring")){
            if(!ChatService.state.equals("call-ring")) {
                ChatService.second = 0;
                changeState("call-ring","对方响铃");

            }
            Reply("ring2");
        }

        // Same guard as call-ring: a repeated pop signal does not restart the timeout.
        if(code.equals("call-pop")){
            if(!ChatService.state.equals("call-pop")) {
                ChatService.second = 0;

                changeState("call-pop","对方弹屏");

            }
            Reply("pop2");
        }
        // phone-remote means the peer is in a cellular call, so playback is silenced; phone-no
        // means that call has ended and playback volume comes back.
        if(code.equals("phone-remote")){
            Phone("remote");
        }
        if(code.equals("phone-no")) {
            Phone("no2");
        }

    }

    @Override
    public void onCreate() {
        MyLog.show("chatservice:onCreate");
        context=this;
        user = new User(this);
        chatUtils = new ChatUtils(context);
        // handler2 targets the main looper; most media and UI work is posted to it so that it runs
        // on one thread even when it is triggered from the scheduler or WebRTC threads.
        handler2 = new Handler(Looper.getMainLooper());

        // Registers the phone-state listener once for the service's lifetime; onDestroy()
        // unregisters it.
        telephony();

        chatPermission = new ChatPermission(context);

    }

    @Override
    public void onDestroy() {

        // The tick is stopped first so that Time() starts no new step while resources are being
        // torn down.
        if(scheduler!=null) {
            scheduler.shutdown();
        }

        head_bitmap_load = false;
        head_bitmap = null;

        SetSpeaker(false);
        // ClearData() only posts its teardown, so the WebRTC objects are released on the main
        // looper after this method returns.
        ClearData();

        stopForeground(true);

        state = "init";
        log("chatservice onDestroy()");

        RingStop();

        phone = "no";
        if(tm!=null) {
            tm.listen(myPhoneCallListener, PhoneStateListener.LISTEN_NONE);
        }

        MqttUtils.getInstance(context).wakeUpAndUnlock();

        SendFloatWindow("finish","");

        // Releases all four wake locks that the call states may hold.
        Wake.getInstance(context).releaseWakeLockChat();
        Wake.getInstance(context).releaseWakeLockReply();
        Wake.getInstance(context).releaseWakeLockCall();
        Wake.getInstance(context).releaseWakeLockRing();

        super.onDestroy();
    }


    /**
     * Marks the activity as no longer running and queues the media teardown; it does not change
     * state or notify the peer.
     */
    public void disconnect() {
        activityRunning = false;

        ClearData();
    }

    /**
     * Posts the teardown of every media object to the main looper, in the order audio routing,
     * video sinks, signaling, renderers, local audio track and recorder, then the peer connection.
     * Each object is set to null after release, so a later run finds nothing left to release.
     * Callers that post Start() afterwards on the same looper therefore always get the teardown
     * first.
     */
    public void ClearData() {
        handler2.post(new Runnable() {
            @Override
            public void run() {

                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
                if (remoteProxyRenderer != null) {
                    remoteProxyRenderer.setTarget(null);
                    remoteProxyRenderer = null;
                }
                if (localProxyVideoSink != null) {
                    localProxyVideoSink.setTarget(null);
                    localProxyVideoSink = null;
                }
                if (appRtcClient != null) {
                    appRtcClient.disconnectFromRoom();
                    appRtcClient = null;
                }
                if (pipRenderer != null) {
                    pipRenderer.release();
                    pipRenderer = null;
                }
                if (videoFileRenderer != null) {
                    videoFileRenderer.release();
                    videoFileRenderer = null;
                }
                if (fullscreenRenderer != null) {
                    fullscreenRenderer.release();
                    fullscreenRenderer = null;
                }
                if (peerConnectionClient != null) {
                    if (peerConnectionClient.localAudioTrack != null) {
                        peerConnectionClient.localAudioTrack.setEnabled(false);
                        peerConnectionClient.localAudioTrack.dispose();
                        peerConnectionClient.localAudioTrack = null;
                    }
                    if (peerConnectionClient.saveRecordedAudioToFile != null) {
                        peerConnectionClient.saveRecordedAudioToFile.stop();
                    }

                    peerConnectionClient.close();
                    peerConnectionClient = null;
                }

                mediaProjectionPermissionResultData = null;


            }
        });
    }

    public boolean callControlFragmentVisible = true;



    // --------------- method

    public void setMusicVolume(){
        // Sets the music stream to its maximum level; flags 0 means no volume UI or sound is
        // shown.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int k = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, k, 0);
    }

    /**
     * Posts {'type':'act','content':...} on EventBus; content goes in unescaped, so it must not
     * contain a single quote.
     */
    public void SendAct(String content){
        String message = "{'type':'act','content':'"+content+"'";
        message +="}";

        EventBus.getDefault().post(message);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     */
    public void Start_ChatActivity() {
        log("Start_ChatActivity()");
        Intent dialogIntent = new Intent(context, ChatActivity.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    /**
     * Appends to the call's bill log: the caller writes under callid+"-a", any other role under
     * callid+"-b"; a null role skips logging.
     */
    public void Bill(String content) {
        if(role==null) return;
        if(role.equals("caller")) ChatBill.getInstance(context).log(callid+"-a",content);
        else ChatBill.getInstance(context).log(callid+"-b",content);
    }

    /**
     * Uploads the bill log; finish() schedules it 3 seconds after the call ends, and any exception
     * is swallowed.
     */
    Runnable runnable_bill = new Runnable() {
        public void run() {
            try{
                ChatBill.getInstance(context).upload();
            }catch (Exception e){

            }
        }
    };

    /**
     * Ends the call on the main looper: resets state and counters, tears the media down, closes
     * the activity and float window, clears notices, queues the last recording segment, releases
     * wake locks, sends the call summary, and stops the service and the scheduler.
     */
    public void finish() {

        handler2.post(new Runnable() {

            public void run() {

                head_bitmap_load = false;
                head_bitmap = null;

                // Time() also handles "finish": if it is still ticking, after 3 more ticks it
                // stops the service and sets state back to "init".
                state = "finish";
                ChatService.second = 0;

                disconnect();

                SetSpeaker(false);

                SendAct("finish");

                if(chatActivity!=null) {
                    chatActivity.finish();
                }

                SendFloatWindow("init","");

                SendFloatWindow("finish","");
                MsgNotice.getInstance(context).clearCall();

                ServiceUtils.getInstance(context).StopChatTimeService();

                chatUtils.Finish();

                Reply("hangup");


                // Read by ActCall(), which accepts a new call 5 seconds after this moment.
                finish_second = System.currentTimeMillis() /1000;


                // Must run before chat_second is zeroed below, because PcmLast() decides
                // everything from chat_second.
                PcmLast();

                Wake.getInstance(context).releaseWakeLockChat();
                Wake.getInstance(context).releaseWakeLockReply();
                Wake.getInstance(context).releaseWakeLockCall();
                Wake.getInstance(context).releaseWakeLockRing();



                // Only a call that reached chat sends the summary with its duration and
                // voice-check outcome.
                if(chat_second>0) {
                    log("chatUtils.Finish");
                    chatUtils.Finish(callid, uid2, nick2, head2, role,
                            chat_second, comment_second, getChatTime(),
                            voice_check_act,
                            voice_check_id,
                            voice_check_msg
                    );
                }

                // Zeroing chat_second here makes the next call's Chat_Start() see a first
                // connection and report "chat" rather than "rechat".
                chat_second = 0;
                stopSelf();
                StopTime();
                String package_name =  context.getPackageName();


                //打开保活
                if(role.equals("called")) {

                    // On the called side a keep-alive service is started after the call: for one
                    // specific package name only when the 'foreground' cookie is "yes" (a missing
                    // cookie counts as "no"), and for any other package always.
                    if (package_name.equals("com.brilatra")) {
                        String key3 = "foreground";
                        String value3 = user.getCookie(key3);
                        if (value3 == null) {
                            value3 = "no";
                        }
                        if (value3.equals("yes")) {
                            ServiceUtils.getInstance(context).StartAngelService();
                        }
                    } else {
                        ServiceUtils.getInstance(context).StartAngelService();
                    }
                }

                // Run() cancels any pending upload first, so a repeated finish() leaves a single
                // upload 3 seconds later.
                Run(runnable_bill,3000);
            }
        });

    }

    // 每秒执行一次的状态处理
    public void Time() {
        // Runs on the scheduler thread once per second: each tick increments second and then
        // handles the current state, so a state's clock runs from whichever step last reset
        // second. Every exception is caught here because a scheduleAtFixedRate task that throws is
        // never run again.
        try {
            // Every 5 ticks the Mqtt link is checked, based on second before this tick's
            // increment.
            if(second%5==0) {
                Mqtt.getInstance(context).check();
            }

            log("录音权限："+ChatPermission.hasAudioRecordingPermission(context));

            // Heartbeat that ActCall() reads to spot a state left behind by a stopped scheduler.
            state_second = System.currentTimeMillis() /1000;
            log("times: state="+state+" second="+second);

            second++;
            // The avatar load is retried on even ticks for the first 20 seconds of a state, up to
            // 10 attempts; loadHead() returns at once after a success.
            if(second%2==0 && second<=20) {
                loadHead();
            }

            // call-check waits for the Mqtt link; once isOK() holds, the room is entered. While
            // waiting, the notification is refreshed every 2 ticks.
            if (state.equals("call-check")) {
                SendFloatWindow("call","");
                showState();
                if (Mqtt.getInstance(context).isOK()) {
                    changeState("call-entering","正在进入房间");
                    Call_Entering();
                }

                if(second%2==0) {
                    if (role.equals("caller")) {
                        startForeground(nick2, "正在呼叫对方", head2);
                    }
                    if (role.equals("called")) {
                        startForeground(nick2, "邀请您语音通话 点击接听", head2);
                    }
                }
            }

            // Call_Entering() resets second to 0, so if state is still call-entering after 5
            // ticks, the media is cleared and another attempt is made; Call_Entering() switches to
            // room_server2 from the third attempt if EnterRoom() has not run yet.
            if (state.equals("call-entering")) {
                SendFloatWindow("call","");
                showState();
                if (second >= 5) {
                    Log("进入房间失败，准备再次尝试");
                    ClearData();
                    Call_Entering();
                }
                if (role.equals("caller")) {
                    startForeground(nick2, "正在呼叫对方", head2);
                }
                if (role.equals("called")) {
                    startForeground(nick2, "邀请您语音通话 点击接听", head2);
                }
            }


            // Incoming ring: after wait_second (60 by default) the call is refused as a ring
            // timeout; until then ChatActivity is started again every 3 ticks if it is not open.
            if (state.equals("ring")) {
                if(second%3==0) {
                    //wakelock
                    Wake.getInstance(context).WakeLockRing();
                }

                SendFloatWindow("ring","");
                showState("ring","邀请您语音通话");
                if (second % 2 == 0) {
                    startForeground(nick2, "邀请您语音通话 点击接听", head2);
                }
                if (second > wait_second) {
                    second = 0;

                    finish_second = System.currentTimeMillis() /1000;
                    state_text = "响铃超时";
                    Toast("响铃超时");
                    Reply("fail-ring");
                    Call_Refuse();
                }else{
                    if(ChatActivity.isOpen) {
                        MyLog.show("Activity已经打开");
                    }else{
                        if (second % 3 == 0) {

                            Start_ChatActivity();
                            Log("123- Start_ChatActivity()");
                        }
                    }
                }
            }

            // Outgoing and not yet ringing: every 3 ticks EnterRoom() resends the invitation (the
            // short recall form after the first). From wait_ring_second the text says the peer may
            // be offline, and at wait_second the call is cancelled.
            if (state.equals("calling")) {

                SendFloatWindow("call","");

                if (second % 3 == 0) {
                    //尝试发送
                    EnterRoom();
                    Log("再次呼叫对方");
                }
                if (second >= wait_ring_second) {
                    showState("calling","正在呼叫 对方可能不在线");
                }else{
                    showState("calling","正在呼叫对方");
                }
                if (second >= wait_second) {

                    second = 0;
                    finish_second = System.currentTimeMillis() /1000;
                    state_text = "对方不方便接电话";
                    Toast("对方不方便接电话");
                    Reply("hangup-reason:calling-timeout");
                    Call_Cancels();
                }
            }

            // call-ring and call-pop time out the same way, but their second was reset when the
            // peer's ring or pop signal arrived, so the wait counts from then.
            if (state.equals("call-ring")) {

                SendFloatWindow("call","");

                showState("call-ring","对方响铃");
                if (second >= wait_second) {
                    finish_second = System.currentTimeMillis() /1000;
                    state_text = "对方不方便接电话";
                    Toast("对方不方便接电话");
                    second = 0;

                    Reply("hangup-reason:ring-timeout");
                    Call_Cancels();
                }
            }

            if (state.equals("call-pop")) {

                SendFloatWindow("call","");

                showState("call-pop","对方弹屏");
                if (second >= wait_second) {
                    finish_second = System.currentTimeMillis() /1000;
                    state_text="对方不方便接电话";
                    Toast("对方不方便接电话");
                    second=0;

                    Reply("hangup-reason:pop-timeout");
                    Call_Cancels();
                }
            }

            // PcmTime() runs before the counters grow, so on the first chat tick pcm_second is 0
            // and the first segment starts at chat_second 0.
            if (state.equals("chat")) {
                PcmTime();
                pcm_second++;

                chat_second++;

                String chatTime = getChatTime();
                String callText = chatTime;
                if(phone.equals("self")){
                    callText="正在接电话";
                }
                if(phone.equals("remote")) {
                    callText = "对方正在接电话";
                }
                changeState("chat",callText);

                // seconds holds the call's allowed duration as text; a value that is not all
                // digits falls back to 10.
                if(!isInt(seconds)){
                    seconds="10";
                }

                // Every 13 chat seconds the allowed duration is fetched again in the background,
                // and ReSeconds2() applies it.
                if(chat_second%13==0) {
                    ReSeconds();
                }

                // && binds tighter than ||, so the audio level is reported every 10 seconds up to
                // 60 and every 30 seconds after: 10, 20, ..., 60, 90, 120.
                if(chat_second%10==0&&chat_second<=60||chat_second%30==0&&chat_second>=60){
                    Reply("db_"+chat_second+":"+db);
                }

                if(chat_second%20==0){
                    Reply("update");
                }

                // With seconds "600", the caller gets the low-balance warning when chat_second
                // reaches 500, and the call is hung up as timeup at 600.
                int time_left=Integer.valueOf(seconds)-100;
                if(chat_second==time_left) {
                    if(role.equals("caller")) BalanceLess();//给主叫发送余额不足
                }

                if(chat_second>=Integer.valueOf(seconds)) {//本通电话时间用完
                    Reply("hangup-reason:timeup");
                    Chat_Hangups();
                }

                SendFloatWindow("chat",chatTime);
            }

            // recall, accept and wait each fall back to ReCall() after timeout_second ticks
            // without a connection; ReCall() resets second, so retries come about every 6 seconds.
            if (state.equals("recall")) {
                SendFloatWindow("recall","");
                changeState("recall","重新连接["+recall_count+"]");
                if(second>=timeout_second){
                    ReCall();
                }
            }

            // Cleanup when the service is still ticking 3 seconds after finishing.
            if (state.equals("finish")) {
                if(second>=3) {
                    this.stopSelf();
                    state = "init";
                    RingStop();
                    log("这里一次RingStop()");
                }
            }

            if (state.equals("accept")) {
                showState("accept","接通中");
                if(second>=timeout_second){
                    ReCall();
                }
            }

            if (state.equals("wait")) {
                if(second>=timeout_second){
                    ReCall();
                }
                SendFloatWindow("wait","");
                changeState("wait","等待重新连接["+recall_count+"]");
                MyLog.show("123state:"+state+" state_text:"+state_text);
            }
        } catch (Exception e) {
            CrashHandler.getInstance().add(e, "chat-time");
        }
    }

    /**
     * Formats chat_second as zero-padded mm:ss, e.g. 75 gives "01:15" and 6005 gives "100:05"; as
     * a side effect it refreshes the foreground notification with the same time.
     */
    public String getChatTime(){
        int second;
        second = chat_second;
        int min,sec;
        min= second/60;
        sec= second%60;
        String min2 = "" + min;
        if(min<10) min2 = "0"+min;
        String sec2 = ""+sec;
        if(sec<10) sec2 = "0"+sec;

        String call_text = "正在通话 "+min2+":"+sec2;

        startForeground(nick2, call_text, head2);

        return min2+":"+sec2;
    }

    /**
     * Rolls and queues recording segments for the current chat second; each entry has the form
     * file,chat_second,mode,action and goes to ChatRecord. With pcm > 0 the interval depends on
     * pcm_mode and on how far the chat has run; with pcm 0 a segment is closed each minute while
     * chat_second is at most always_record.
     */
    public void PcmTime(){

        // The cache folder is created on every tick, even when nothing is being recorded.
        String pcm_folder = context.getCacheDir().getAbsolutePath()+"/pcm/";
        File file_folder = new File(pcm_folder);
        if(!file_folder.exists()) file_folder.mkdirs();

        if(!record) return;

        // Example in "equal" mode with interval 10: at pcm_second 10 to 50 an entry with action
        // keep is queued; at 60 the action depends on pcm_equal_minute_act, then pcm_second wraps
        // to 0 and Pcm() opens a new file named by the current chat_second.
        if(pcm>0) {
            int interval = 0;
            // Past pcm_total the interval stays 0, so nothing more is queued and record is
            // switched off below.
            if (chat_second <= pcm_total) {
                if(pcm_mode.equals("add")){
                    // With the defaults, chat seconds up to 600 use 12-second steps and 601 to
                    // 1200 use 20-second steps.
                    if (chat_second <= pcm_fast_total) {
                        interval = pcm_fast_interal;
                    } else {
                        interval = pcm_interal;
                    }
                }

                if(pcm_mode.equals("equal")){
                    interval = pcm_equal_interal;
                }
            }

            if (interval != 0) {
                if (pcm_second % interval == 0 ) {
                    // Skips pcm_second 0, where 0 % interval is 0 but the segment has only just
                    // started.
                    if ( pcm_second>= interval) {

                        // Within a segment's first minute entries carry keep; at the minute mark
                        // the mode and pcm_equal_minute_act decide the action.
                        if (pcm_second < 60) {

                            chatRecord.add(callid+"-"+role+"-" + pcm_file_second + ".xml"+"," + chat_second+","+pcm_mode+",keep");
                        } else {
                            if(pcm_mode.equals("add")) {
                                chatRecord.add(callid+"-"+role+"-" + pcm_file_second + ".xml" + "," + chat_second+","+pcm_mode+ ",del");
                            }

                            if(pcm_mode.equals("equal")){
                                if(pcm_equal_minute_act.equals("no")) {


                                    chatRecord.add(callid+"-"+role+"-" + pcm_file_second + ".xml"+"," + chat_second+","+pcm_mode+",del");
                                }
                                // 'upload' queues two entries for the same file: one keep in the
                                // current mode and one add with nocheck; 'check' below does the
                                // same with del as the second action.
                                if(pcm_equal_minute_act.equals("upload")) {
                                    chatRecord.add(callid+"-"+role+"-" + pcm_file_second + ".xml"+"," + chat_second+","+pcm_mode+",keep");

                                    chatRecord.add(callid+"-"+role+"-" + pcm_file_second + ".xml"+"," + chat_second+","+"add"+",nocheck");
                                }

                                if(pcm_equal_minute_act.equals("check")) {

                                    chatRecord.add(callid+"-"+role+"-" + pcm_file_second + ".xml"+"," + chat_second+","+pcm_mode+",keep");
                                    chatRecord.add(callid+"-"+role+"-" + pcm_file_second + ".xml"+"," + chat_second+","+"add"+",del");


                                }
                            }
                        }
                    }
                }
                // After the wrap, Time() increments pcm_second to 1 at the end of this tick.
                if (pcm_second >= 60) pcm_second = 0;
                // Starting a file whenever pcm_second is 0 covers both the first chat tick and
                // each minute wrap.
                if (pcm_second == 0 && record) {
                    Pcm();
                }
            }

            // Once past pcm_total, record turns false and later ticks neither queue nor roll
            // segments.
            if (chat_second > pcm_total) {
                record = false;
            }
        }

        // With pcm 0 only full minutes are queued, each as add,nocheck; past always_record
        // recording stops.
        if(pcm==0) {
            //总是录音模式
            if (chat_second <= always_record) {

                if (pcm_second % 60 == 0 && pcm_second > 0) {
                    chatRecord.add(callid + "-"+role+"-"+pcm_file_second + ".xml,"+ chat_second+",add,nocheck");
                }
                if (pcm_second >= 60) pcm_second = 0;
                if (pcm_second == 0 && record) {
                    Pcm();
                }
            } else {
                record = false;
            }
        }

    }

    /**
     * Restarts the recorder on a new segment: stop, start, then create a file keyed by the current
     * chat_second, which becomes pcm_file_second and names the entries queued for it. Does nothing
     * without a peer connection client.
     */
    public void Pcm() {
        if(peerConnectionClient!=null) {

            if (peerConnectionClient.saveRecordedAudioToFile != null) {
                peerConnectionClient.saveRecordedAudioToFile.stop();
            }
            if (peerConnectionClient.saveRecordedAudioToFile != null) {
                peerConnectionClient.saveRecordedAudioToFile.start();
            }
            pcm_file_second = chat_second;

            if (peerConnectionClient.saveRecordedAudioToFile != null) {
                peerConnectionClient.saveRecordedAudioToFile.CreateFile(pcm_file_second);
            }
            log("---创建-pcm-------pcm_file_second:" + pcm_file_second);
        }
    }

    //--------------------------------
    //重要信令
    //--------------------------------
    Runnable runnable_hangup = new Runnable() {
        // Second Chat_Hangup() pass, scheduled by Chat_Hangups() one second after the first.
        public void run() {
            Chat_Hangup();
            log("2秒后再次挂断");
        }
    };

    /**
     * Posts runnable on the shared main-looper handler after time milliseconds. getHandler()
     * creates handler3 before the check, so any pending copy of the same runnable is always
     * removed first: two calls 500 ms apart leave one delayed run.
     */
    public void Run(Runnable runnable, long time){
        Handler handler = getHandler();
        if(handler3!=null) {
            handler3.removeCallbacks(runnable);
        }
        handler.postDelayed(runnable,time);
    }

    public Handler handler3;
    /**
     * Creates handler3 on the main looper the first time it is needed; the lock on Handler.class
     * keeps two threads from each creating one.
     */
    public Handler getHandler() {
        synchronized (Handler.class) {
            if(handler3 == null) {
                handler3 = new Handler(Looper.getMainLooper());
            }
            return handler3; }
    }

    /**
     * Hangs up now and runs Chat_Hangup() once more a second later, so the peer is sent
     * chat-hangup twice.
     */
    public void Chat_Hangups(){
        Chat_Hangup();
        Run(runnable_hangup,1000);
    }

    /**
     * Local hangup on the main looper: sends chat-hangup to the peer, sets real_hangup so
     * ChatError() does not reconnect, then tears down and finishes.
     */
    public void Chat_Hangup(){
        handler2.post(new Runnable() {
            @Override
            public void run() {

                MsgNotice.getInstance(context).clearCall();

                Log("用户挂断电话");
                SendMsg(uid2, "chat-hangup");
                log("send-msg-chat-hangup");
                Log("给对方发送挂断通知");

                real_hangup = true;
                disconnect();
                finish();
            }
        });

    }

    /**
     * The peer hung up: the same local ending as Chat_Hangup() but nothing is sent back; it runs
     * on the calling thread, while disconnect() and finish() post their work.
     */
    public void Chat_Hangup2(){

        Reply("hangup-reason:hangup2");
        Log("收到对方挂断电话消息");
        real_hangup = true;
        disconnect();

        SendAct("finish");
        finish();

    }

    /**
     * The peer asks to reconnect: wakes the screen, shows ChatActivity if the app is not in the
     * foreground, takes the new room_id from the intent and rejoins through Call_Accept() when the
     * callid matches.
     */
    public void ActReCall2(Intent intent) {
        //收到call2信号
        Reply("ActReCall2()");
        log("收到对方recall2");

        Wake.getInstance(context).wakeUpBright();

        if(!isForeground(context)) {
            Start_ChatActivity();
        }

        Bundle bundle = intent.getExtras();
        room_id = bundle.getString("room_id");

        String callid2 = bundle.getString("callid");

        log("1.ActReCall2() 现在callid:"+callid+" 收到的callid:"+callid2);
        // A missing, "null" or empty callid is taken as the current call: with current "A", a
        // received "" goes on, while a received "B" hangs up.
        if(callid2==null) callid2 = callid;
        else if (callid2.equals("null")||callid2.equals("")) callid2 = callid;
        log("2.ActReCall2() 现在callid:"+callid+" 收到的callid:"+callid2);
        if(callid2==null) callid2 = callid;

        if(!callid.equals(callid2)) {
            Reply("ActReCall2()-callid-error:callid:"+callid+",callid2:"+callid2);
            Chat_Hangups();
            return;
        }
        changeState("recall2","重新呼叫");

        // Call_Accept() clears the media again and posts Start(), which connects to the room_id
        // just read.
        disconnect();
        Call_Accept();

    }
    /**
     * Loads every per-call setting from the intent extras and resets the per-call counters and
     * recorders. Optional numeric extras are strings parsed with Integer.parseInt, so a
     * non-numeric value that is present throws NumberFormatException to the caller; boolean extras
     * use Boolean.parseBoolean, where anything but "true" in any case is false.
     */
    public void initParams(Intent intent) {
        uid = user.getUID();

        Bundle bundle = intent.getExtras();

        uid2 = bundle.getString("uid2");

        if(bundle.containsKey("endpoint")){
            endpoint = bundle.getString("endpoint");
        }

        if(bundle.containsKey("bucket_record")){
            bucket_record = bundle.getString("bucket_record");
        }

        // The upload client is configured with the endpoint and bucket before any segment is
        // queued.
        YunUpload.getInstance(context).init(endpoint, bucket_record);

        role = bundle.getString("role");
        uid2 = bundle.getString("uid2");
        nick = bundle.getString("nick");
        nick2 = bundle.getString("nick2");
        seconds = bundle.getString("seconds");
        head = bundle.getString("head");
        head2 = bundle.getString("head2");
        room_server = bundle.getString("room_server");
        room_server2 = bundle.getString("room_server2");
        mqtt_server = bundle.getString("mqtt_server");
        pcm_server = bundle.getString("pcm_server");

        if(bundle.containsKey("pcm_fast_interal"))
            pcm_fast_interal = Integer.parseInt(bundle.getString("pcm_fast_interal"));

        if(bundle.containsKey("pcm_fast_total"))
            pcm_fast_total = Integer.parseInt(bundle.getString("pcm_fast_total"));

        if(bundle.containsKey("pcm_interal"))
            pcm_interal = Integer.parseInt(bundle.getString("pcm_interal"));

        if(bundle.containsKey("pcm_total"))
            pcm_total = Integer.parseInt(bundle.getString("pcm_total"));

        if(bundle.containsKey("pcm_data"))
            pcm_data = bundle.getString("pcm_data");

        if(bundle.containsKey("always_record")) {
            always_record = Integer.parseInt(bundle.getString("always_record"));
        }

        if(bundle.containsKey("pcm_mode")) {
            pcm_mode = bundle.getString("pcm_mode");
        }

        if(bundle.containsKey("pcm_equal_interal")) {
            pcm_equal_interal = Integer.parseInt(bundle.getString("pcm_equal_interal"));
        }

        if(bundle.containsKey("pcm_equal_minute_act")) {
            pcm_equal_minute_act = bundle.getString("pcm_equal_minute_act");
        }

        if(bundle.containsKey("comment_second")) {
            comment_second = Integer.parseInt(bundle.getString("comment_second"));
        }

        if(bundle.containsKey("volume"))
            volume = Integer.parseInt(bundle.getString("volume"));
        if(bundle.containsKey("iceTransportsType"))
            iceTransportsType = bundle.getString("iceTransportsType");
        if(bundle.containsKey("transport"))
            transport = bundle.getString("transport");
        if(bundle.containsKey("audioJitterBufferMaxPackets"))
            audioJitterBufferMaxPackets = bundle.getString("audioJitterBufferMaxPackets");
        if(bundle.containsKey("audioJitterBufferFastAccelerate"))
            audioJitterBufferFastAccelerate = bundle.getString("audioJitterBufferFastAccelerate");

        if(bundle.containsKey("BitRate"))
            BitRate = Integer.parseInt(bundle.getString("BitRate"));
        if(bundle.containsKey("SampleRate"))
            SampleRate = Integer.parseInt(bundle.getString("SampleRate"));

        if(bundle.containsKey("useOpenSLES"))
            useOpenSLES = Boolean.parseBoolean(bundle.getString("useOpenSLES"));
        if(bundle.containsKey("disableBuildInAEC"))
            disableBuildInAEC = Boolean.parseBoolean(bundle.getString("disableBuildInAEC"));
        if(bundle.containsKey("disableBuildInAGC"))
            disableBuildInAGC = Boolean.parseBoolean(bundle.getString("disableBuildInAGC"));

        if(bundle.containsKey("disableBuildInNS"))
            disableBuildInNS = Boolean.parseBoolean(bundle.getString("disableBuildInNS"));

        if(bundle.containsKey("pcm")) {
            pcm = Integer.parseInt(bundle.getString("pcm"));
        }

        if(bundle.containsKey("pcm2")) {
            pcm2 = Integer.parseInt(bundle.getString("pcm2"));
        }

        // pcm_server ends up as the 'pcm_server' extra when present, otherwise the app server's
        // call/pcm.jsp path; the assignment from the bundle above is overwritten either way.
        pcm_server = App.getServer()+"call/pcm.jsp";

        if(bundle.containsKey("pcm_server"))
            pcm_server = bundle.getString("pcm_server");

        // record starts true if either recording path is on; with the default always_record of 600
        // it is true unless the intent sets always_record to 0 or less.
        if(pcm>0) record = true;
        if(always_record>0) record = true;


        pcm_second=0;
        show_float=true;
        second = 0;
        enter_num=0;
        pcm_folder= context.getCacheDir().getAbsolutePath()+"/pcm/";
        File file_folder = new File(pcm_folder);
        if(!file_folder.exists()) file_folder.mkdirs();

        // A new ChatRecord for each call, given the sample rate, role, server, pcm and mode, then
        // cleared.
        chatRecord = new ChatRecord(context);
        chatRecord.setSampleRate(SampleRate);
        chatRecord.role = role;
        chatRecord.setPcmServer(pcm_server);
        chatRecord.setPcm(pcm);
        chatRecord.clear();
        chatRecord.setData(pcm_mode,pcm_equal_interal);

        VoiceCheck.getInstance(context).setData(pcm_data);
        VoiceCheck.getInstance(context).clear();

    }

    /**
     * Accepts a new call intent for either role, or turns it away while another call is active.
     * Example: in chat on callid "A" with a tick under 5 seconds ago, an intent for "B" is refused
     * back to its uid2, and "A" again is blocked with a reply.
     */
    public void ActCall(Intent intent) {

        Bundle bundle = intent.getExtras();

        MyLog.show("ActCall() state="+state);
        Log("ActCall() state="+state);

        phone = "no";

        // A finished call frees the service 5 seconds after finish_second.
        if(state.equals("finish")) {

            long time = System.currentTimeMillis() /1000 - finish_second;

            if(time>=5) {
                state="init";
            }
        }
        // Any other state counts as stale when Time() has not ticked for 5 seconds, which happens
        // once the scheduler has stopped.
        if(!state.equals("init")) {//判断时间
            long time = System.currentTimeMillis() /1000 - state_second;
            if(time>=5){
                state="init";
            }
        }
        // Only an idle service adopts the incoming callid; a busy one keeps its own and compares.
        if(state.equals("init")) {
            callid = "";
        }

        Log("ActCall() 现在callid:"+callid+" 收到的callid:"+bundle.getString("callid"));

        String callid2 = bundle.getString("callid");
        if(callid.equals("")){
            callid=callid2;
        }

        if(!callid.equals(callid2)) {
            Log("ActCall(),现在callid和收到的callid不一致，拒绝呼叫");
            Reply("ActCall()-callid-error:callid:"+callid+",callid2:"+callid2);
            SendMsg(bundle.getString("uid2"), "call-refuse");
            return;
        }

        if(!state.equals("init")) {

            MyLog.show("ActCall() 成功阻止 state="+state);
            Log("ActCall() 成功阻止 state="+state);
            Reply("ActCall() 成功阻止 state="+state);
            return;
        }else{
            MyLog.show("ActCall() 成功操作");
        }


        Log("ActCall() 成功操作");

        SetSpeaker(false);

        initParams(intent);
        // Stops a scheduler left from an earlier call before the new one is created below.
        ChatService.this.StopTime();

        callid = bundle.getString("callid");
        log("callid:"+callid+" popid:"+user.getCookie2("popid"));

        // A call intent whose callid equals the 'popid' cookie, stored by the act-call-pop signal,
        // is ignored as a repeat.
        if(callid.equals(user.getCookie2("popid"))){
            log("重复呼叫");
            Log("重复呼叫");
            return;
        }

        // The tick starts at once (initial delay 0) and repeats every second.
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(() -> Time(), 0, 1, TimeUnit.SECONDS);

        if(role.equals("caller")) {
            startForeground(nick2,"正在呼叫对方",head2);
        }
        if(role.equals("called")) {
            startForeground(nick2,"邀请您语音通话 点击接听",head2);
        }

        // Bill header lines separated by CRLF; the last line is just "second" with no value.
        String bill = "callid="+callid+"\r\n";
        bill += "uid="+uid+"\r\n";
        bill += "uid2="+uid2+"\r\n";
        bill += "role="+role+"\r\n";
        bill += "seconds="+seconds+"\r\n";
        bill += "second";
        Bill(bill);

        Reply("v108-20250121");

        Log("【角色】role="+role);

        // A role other than caller or called sets up neither side, but the activity is still
        // opened.
        if(role.equals("caller")) {
            initCaller(bundle);
        }
        if(role.equals("called")) {
            initCalled(bundle);
        }


        Start_ChatActivity();
    }


    /**
     * The caller waits in call-check for Mqtt before entering a room, with the outgoing ring tone
     * playing.
     */
    public void initCaller(Bundle bundle) {

        CallerCheck();
        Play.getInstance(context).stop();

        Ring.getInstance(context).Caller();

        entering_num = 0;

    }

    /**
     * The called side rings, vibrates and keeps the caller's room_id from the intent, which
     * Start() joins after the call is accepted.
     */
    public void initCalled(Bundle bundle) {

        changeState("ring","邀请您语音通话");

        room_id = bundle.getString("room_id");
        MyLog.show("room_id:"+room_id);

        Play.getInstance(context).stop();

        Vibrate.getInstance(context).Start();

        Ring.getInstance(context).Called();

        Reply("ring");
    }

    /**
     * Fetches the allowed seconds on a new thread and hands the result to handler, so ReSeconds2()
     * runs on the handler's thread; an "error" response sends -1, which handleMessage ignores.
     */
    public void ReSeconds() {
        Thread t = new Thread() {
            public void run() {
                String str = myURL.get(App.getServer()+"call_voice/seconds.jsp?role="+role+"&uid="+uid+"&uid2="+ uid2);
                response_seconds = str;
                if(response_seconds.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(SECONDS);
                }
            }
        };
        t.start();
    }

    /**
     * Takes the response only when it is all digits; otherwise the old seconds stays and is
     * reported again.
     */
    public void ReSeconds2(){

        if(ChatService.isInt(response_seconds)) {
            seconds = response_seconds;
        }
        Reply("seconds:" + seconds);
        Log("seconds:" + seconds);
    }


    /**
     * Starts the outgoing flow: second 0 and state call-check, which Time() advances once Mqtt is
     * ready.
     */
    public void CallerCheck(){
        Reply("CallerCheck()");
        ChatService.second = 0;
        changeState("call-check","检测连接");
    }

    /**
     * A fresh room name for each attempt, made of uid, an underscore and the current epoch
     * milliseconds.
     */
    public void Create_RoomId() {
        room_id = uid+"_"+System.currentTimeMillis();
    }

    /**
     * One attempt to create and join a room; it resets second so Time() measures the 5-tick entry
     * timeout from here.
     */
    public void Call_Entering(){

        Reply("Call_Entering()");
        entering_num++;

        Log("Call_Entering() entering_num="+entering_num+" enter_num="+enter_num);

        // From the third attempt on, while EnterRoom() has never run (enter_num 0), room_server
        // becomes room_server2 and a failure notice is published on four fixed topics, once per
        // such attempt.
        if(entering_num>=3) {
            if(enter_num==0) {

                room_server = room_server2;

                Log("主服务器可能故障，准备使用备用服务器 "+room_server2);

                Mqtt.getInstance(context).publish("1000", "master-error-voice");
                Mqtt.getInstance(context).publish("1001", "master-error-voice");
                Mqtt.getInstance(context).publish("1002", "master-error-voice");
                Mqtt.getInstance(context).publish("10117", "master-error-voice");
            }
        }

        second = 0;
        Create_RoomId();
        // Start() is posted so it runs after any ClearData() teardown already queued on the main
        // looper.
        handler2.post(new Runnable() {
            public void run() {
                Start();
            }
        });

    }

    /**
     * Caller only: the first call sends the full invitation through CallRemote(), later ones the
     * short recall message with the current room_id; the called side returns after the reply. Runs
     * both from onLocalDescription() and every 3 ticks while calling.
     */
    public void EnterRoom(){

        Reply("EnterRoom()");

        if(role.equals("called")) return;

        Log("EnterRoom()  role="+role+" enter_num="+enter_num);
        if(enter_num==0) {
            Log("成功进入房间准备通知对方");
            CallRemote();
            Reply("CallRemote()");

        }else{
            ReCallRemote();
            Reply("ReCallRemote()");
        }
        enter_num++;
    }


    /**
     * Sends the full call invitation with all audio and recording settings so the called side uses
     * the same values. nick and head are escaped; the other values are put into the JSON text as
     * they are, so none of them may contain a single quote.
     */
    public void CallRemote(){

        String message = "{'type':'call','uid':'"+uid+"',";
        message +="'callid':'"+callid+"',";
        message +="'seconds':'"+seconds+"',";
        message +="'nick':'"+escapeValue(nick)+"',";
        message +="'head':'"+escapeValue(head)+"',";
        message +="'pcm':'"+pcm2+"',";
        message +="'volume':'"+volume+"',";
        message +="'iceTransportsType':'"+iceTransportsType+"',";
        message +="'transport':'"+transport+"',";
        message +="'audioJitterBufferMaxPackets':'"+audioJitterBufferMaxPackets+"',";
        message +="'audioJitterBufferFastAccelerate':'"+audioJitterBufferFastAccelerate+"',";
        message +="'BitRate':'"+BitRate+"',";
        message +="'SimpleRate':'"+SampleRate+"',";
        message +="'SampleRate':'"+SampleRate+"',";
        message +="'mysdp':'"+mysdp+"',";
        message +="comment_second:'"+comment_second+"',";
        message +="endpoint:'"+endpoint+"',";
        message +="bucket_record:'"+bucket_record+"',";
        message +="pcm_fast_interal:'"+pcm_fast_interal+"',";
        message +="pcm_fast_total:'"+pcm_fast_total+"',";
        message +="pcm_interal:'"+pcm_interal+"',";
        message +="pcm_total:'"+pcm_total+"',";
        message +="pcm_data:'"+pcm_data+"',";
        message +="always_record:'"+always_record+"',";
        message +="pcm_mode:'"+pcm_mode+"',";
        message +="pcm_equal_interal:'"+pcm_equal_interal+"',";
        message +="pcm_equal_minute_act:'"+pcm_equal_minute_act+"',";
        message +="useOpenSLES:'"+useOpenSLES+"',";
        message +="disableBuildInAEC:'"+disableBuildInAEC+"',";
        message +="disableBuildInAGC:'"+disableBuildInAGC+"',";
        message +="disableBuildInNS:'"+disableBuildInNS+"',";
        message +="'pcm_server':'"+pcm_server+"',";
        message +="'room_server':'"+room_server+"',";
        message +="'room_id':'"+room_id+"'";

        message +="}";
        SendMsg(uid2,message);
        Log(message);

        // Time() then resends the invitation every 3 ticks and applies the calling timeouts.
        state = "calling";


    }

    /**
     * Short re-invitation carrying the current room_id and the connection settings; unlike
     * CallRemote() it does not change state.
     */
    public void ReCallRemote(){

        String message = "{'type':'recall','uid':'"+uid+"',";
        message +="'pcm':'"+pcm2+"',";
        message +="'callid':'"+callid+"',";
        message +="'volume':'"+volume+"',";
        message +="'iceTransportsType':'"+iceTransportsType+"',";
        message +="'transport':'"+transport+"',";
        message +="'BitRate':'"+BitRate+"',";
        message +="'mysdp':'"+mysdp+"',";

        message +="'SimpleRate':'"+SampleRate+"',";
        message +="'pcm_server':'"+pcm_server+"',";
        message +="'room_id':'"+room_id+"'";
        message +="}";

        SendMsg(uid2,message);

    }

    /**
     * shutdown() lets a running tick finish but starts no more; the field keeps the old scheduler,
     * which onPeerConnectionStatsReady() replaces when it finds it shut down.
     */
    public void StopTime(){
        if(scheduler!=null) {
            scheduler.shutdown();
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: it's becomes it\'s and a\b becomes a\\b. null returns null, which
     * concatenates as "null".
     */
    private static String escapeValue(String s) {
        if (s == null) return null;
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }



    /**
     * Builds one audio-only connection attempt: checks permissions, fills PeerConnectionParameters
     * from the call settings, picks the signaling client by room_id, creates the peer connection
     * client and its factory, and then startCall() connects.
     */
    public void Start() {

        // room_server is the signaling server for this attempt, which may be room_server2 after
        // Call_Entering() switched it.
        roomUri = Uri.parse(roomUrl = room_server);

        Reply("room_server:"+room_server);
        Log("room_server:"+room_server);

        iceConnected=false;
        connected = false;

        final EglBase eglBase = EglBase.create();

        for (String permission : MANDATORY_PERMISSIONS) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                MyToast.show(context, "Permission " + permission + " is not granted");
                return;
            }
        }

        ReplyTest(1);

        screencaptureEnabled = false;

        boolean record = this.record;
        String videoCodec="VP8";
        // Video is off; the video codec and zero sizes only fill constructor slots, while
        // recording, audio processing flags, sample rate, volume and ICE settings come from the
        // intent.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(false, false,false,
                0, 0, 0, 0, videoCodec, true,
                false, BitRate, codec, false,
                false, record, useOpenSLES, disableBuildInAEC, disableBuildInAGC, disableBuildInNS, false, false, null, SampleRate,volume,iceTransportsType,audioJitterBufferMaxPackets,audioJitterBufferFastAccelerate,mysdp);

        ReplyTest(2);
        peerConnectionParameters.setData(pcm_folder,callid,role);
        ReplyTest(3);

        commandLineRun = false;

        Log("room_id:"+room_id);
        // A room_id shaped like an IP address uses the direct client; any other name uses the
        // WebSocket room server.
        if (!DirectRTCClient.IP_PATTERN.matcher(room_id).matches()) {
            ReplyTest(4);
            appRtcClient = new WebSocketRTCClient(this, iceTransportsType, transport);
        } else {
            ReplyTest(5);
            Log2.i(TAG, "Using DirectRTCClient because room name looks like an IP.");
            appRtcClient = new DirectRTCClient(this);
        }
        ReplyTest(6);
        String roomUri2 = roomUri.toString();
        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUri2, room_id, false, "");
        ReplyTest(7);
        boolean useCamera2 = commandLineRun;
        ReplyTest(9);
        // This service receives the client's PeerConnectionEvents; createPeerConnectionFactory()
        // must run before the room callbacks create the connection.
        peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase, peerConnectionParameters, this);
        ReplyTest(10);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        ReplyTest(11);
        peerConnectionClient.createPeerConnectionFactory(options);

        MyLog.show("audioJitterBufferMaxPackets:"+audioJitterBufferMaxPackets);
        ReplyTest(12);
        startCall();
        ReplyTest(13);
    }


    /**
     * Connects to the room and starts audio routing on the main looper; the room callbacks then
     * build the peer connection. Audio starts on the earpiece and unmuted.
     */
    public void startCall() {
        handler2.post(new Runnable() {
            public void run() {
                Log("startCall()");
                if (appRtcClient == null) {
                    Log2.e(TAG, "AppRTC client is not allocated for a call.");
                    return;
                }
                callStartedTimeMs = System.currentTimeMillis();

                // Start room connection.

                appRtcClient.connectToRoom(roomConnectionParameters);

                audioManager = AppRTCAudioManager.create(getApplicationContext());

                audioManager.setVolume();
                if (audioManager != null) {
                    audioManager.start(audioManagerEvents);
                    SetSpeaker(false);
                    mute = false;
                }

                log("Starting the audio manager...");
            }
        });
    }



    /**
     * Called at the end of Chat_Start(); does nothing until audioManager and its platform
     * AudioManager exist.
     */
    public void Chat_Start_CloseMute() {
        if (audioManager != null)
        if(audioManager.audioManager!=null) {
            audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.audioManager.setMicrophoneMute(false);
        }
    }
    /**
     * Runs from onConnected() on each successful connection, first or after a reconnect: stores
     * audio levels in db, tells the activity, stops ringing, resets second and recall_count so the
     * retry budget starts over, and sets state chat.
     */
    public void Chat_Start() {
        handler2.post(new Runnable() {
            public void run() {
                if (peerConnectionClient != null) {

                    peerConnectionClient.setDBListener(new RecordedAudioToFileController.DBListener() {
                        @Override
                        public void show(int db) {
                            ChatService.this.db = db;
                        }
                    });
                }

                if(chatActivityCallback!=null) {
                    chatActivityCallback.onChatStart();

                    chatActivityCallback.getWarn(
                            callid,
                            uid,
                            uid2,
                            role,
                            pcm
                    );
                }

                Log("Chat_Start()");
                RingStop();
                chatUtils.Vibrate();
                MsgNotice.getInstance(context).clearCall();
                ChatService.second = 0;
                recall_count = 0;
                Log("开始聊天");
                String callText = getChatTime();
                changeState("chat",callText);

                SendAct("hangup-ask-close");

                // chat_second is zeroed only in finish(), so a value above 2 means chat time
                // already ran before this connection, i.e. a reconnection.
                if(ChatService.chat_second<=2) {

                    Wake.getInstance(context).WakeLockChat();

                    Reply("chat");
                }else{
                    Reply("rechat");
                    Wake.getInstance(context).releaseWakeLockCall();
                }

                Chat_Start_CloseMute();
            }
        });

    }

    /**
     * Last audio level from the recorder's listener; -1 until a value arrives, and Time() reports
     * it during chat.
     */
    int db=-1;

    /**
     * Bound to the looper of the thread that creates the service, which is the main thread for a
     * service the platform starts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==SECONDS) {
                ReSeconds2();
            }
        }
    };


    /**
     * Publishes msg on the topic named by uid through the Mqtt singleton; the peer is addressed by
     * its user id.
     */
    public void SendMsg(String uid,String msg){
        log("发送："+msg);
        Mqtt.getInstance(context).publish(uid,msg);
    }

    /**
     * Answers or rejoins: queues the old media's teardown, enters accept, stops ringing, then
     * posts Start(), which runs after the teardown on the same looper. Without a connection within
     * timeout_second, Time() calls ReCall().
     */
    public void Call_Accept() {

        ClearData();
        second=0;
        changeState("accept","接通中");
        RingStop();

        handler2.post(new Runnable() {
            public void run() {
                Start();
            }
        });


    }

    /**
     * Refuses now and again after one second through Run(), so the peer gets call-refuse twice.
     */
    public void Call_Refuses() {

        Call_Refuse();
        Run(runnable_refuse,1000);

    }



    /**
     * Local refusal: sets finish state and time, stops ringing, sends call-refuse to the peer and
     * finishes.
     */
    public void Call_Refuse() {

        handler2.post(new Runnable() {
            public void run() {
                second = 0;

                state = "finish";

                finish_second = System.currentTimeMillis() /1000;

                state_text="拒接电话";

                MsgNotice.getInstance(context).clearCall();
                real_hangup = true;
                RingStop();
                SendMsg(uid2,"call-refuse");
                Reply("hangup");
                finish();
            }
        });

    }

    /**
     * The peer refused: stops ringing and finishes without replying; state becomes finish inside
     * finish().
     */
    public void Call_Refuse2() {

        handler2.post(new Runnable() {
            @Override
            public void run() {
                second = 0;
                real_hangup = true;
                RingStop();

                finish_second = System.currentTimeMillis() /1000;

                state_text="对方拒接";
                Reply("hangup");
                finish();
                Toast("对方不方便接听电话");
            }
        });
    }


    //----------------------------

    public void Call_Cancels() {
        // Cancels now and again after one second, so a caller sends its cancel messages twice.
        Call_Cancel();
        Run(runnable_cancel, 1000);
    }


    /**
     * Abandons a call before chat; only the caller notifies the peer, once as the plain
     * call-cancel text and once as a JSON cancel with room_id.
     */
    public void Call_Cancel() {

        handler2.post(new Runnable() {
            public void run() {
                real_hangup = true;
                disconnect();
                RingStop();
                ChatService.second = 0;
                if (role.equals("caller")) {
                    log("send msg:call-cancel");
                    SendMsg(uid2,"call-cancel");
                    String message = "{'type':'cancel','uid':'" + uid + "',";
                    message += "'room_id':'" + room_id + "'";
                    message += "}";
                    SendMsg(uid2, message);
                }
                finish();
                MsgNotice.getInstance(context).clearCall();
            }
        });
    }

    /**
     * Shows a toast from any thread by posting it to the main looper.
     */
    public void Toast(String str){
        handler2.post(new Runnable() {
            public void run() {
                MyToast.show(context, str);

            }
        });

    }

    /**
     * True when this app's process reports foreground importance; false for a null context or when
     * no process matches.
     */
    public boolean isForeground(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Retries a lost or failed connection. A call within 2 seconds of the last accepted one only
     * resets second and returns; otherwise the caller rebuilds through Call_Entering() and the
     * called side waits in wait after sending recall to the peer. After timeout_num retries with
     * no Chat_Start() reset, the call is hung up.
     */
    public void ReCall() {
        Wake.getInstance(context).wakeUpBright();

        if(!isForeground(context)) {
            Start_ChatActivity();
        }


        // Frame 2 of this thread's stack is the method that called ReCall(), which is named in the
        // log below.
        StackTraceElement l = Thread.currentThread().getStackTrace()[2];
        log("进入函数ReCall()");
        String cn = l.getClassName();
        String mn = l.getMethodName();

        Reply("recall");


        // This local second shadows the static field, so the static counter is written as
        // ChatService.second in this method.
        long second = System.currentTimeMillis()/1000;
        long n = second-second_recall;
        // Example: accepted at epoch second 100, a call at 102 gives n 2 and is dropped, while one
        // at 103 gives n 3 and goes on.
        if(n<=2) {
            ChatService.second=0;
            Log("【重拨失败】速度太频繁 n="+n);
            return;
        }
        Log("【重拨成功】 ReCall() 时间差n="+n+" 次数："+recall_count);
        Log("recall from "+mn);
        second_recall = second;


        // Each ClearData() posts a teardown; they run in order on the main looper, and later
        // passes find the objects already null.
        ClearData();
        ClearData();
        ClearData();
        ClearData();
        ClearData();
        if(role.equals("caller")) {

            // recall_count starts at 0, so with timeout_num 12 there are 13 retries (0 to 12)
            // before hanging up.
            if(recall_count<=timeout_num) {
                ChatService.second=0;
                startForeground(nick2,"重新连接["+recall_count+"]",head2);
                changeState("recall","重新连接["+recall_count+"]");
                disconnect();
                Call_Entering();
                recall_count++;
            } else {
                Log("caller重拨连续超过"+timeout_num+"次都没成功 准备挂断");
                Reply("hangup-reason:recall_count");
                Chat_Hangups();
            }
        }
        if(role.equals("called")) {
            if(recall_count<=timeout_num){
                ChatService.second=0;
                startForeground(nick2,"等待重新连接["+recall_count+"]",head2);
                changeState("wait","等待重新连接["+recall_count+"]");
                disconnect();
                SendMsg(uid2, "recall");
                recall_count++;
            }else{
                Reply("hangup-reason:recall_count");
                Chat_Hangups();
                Log("called等待重拨连续超过"+timeout_num+"次都没成功了 准备挂断");
            }
        }

    }

    public void CloseSpeaker(){
        SetSpeaker(false);
    }

    /**
     * Plays the low-balance sound locally on the earpiece, tells the activity, and sends less to
     * the peer, whose ActSignal() plays it too.
     */
    public void BalanceLess() {
        handler2.post(new Runnable() {
            public void run() {
                CloseSpeaker();
                Log("BalanceLess()");
                Play.getInstance(context).playLow(R.raw.less);
                SendAct("less");
                SendMsg(uid2,"less");
                Reply("balance-less");
            }
        });
    }

    public void Test() {

        SetSpeaker(false);
        MyToast.show(context, "test");

    }

    /**
     * Toggles the microphone mute only during chat and only when the audio manager exists; the
     * mute flag changes only together with the actual call.
     */
    public void Chat_Mute() {

        if(!state.equals("chat")) return;

        if (!mute) {
            if(audioManager!=null) {
                audioManager.setMicrophoneMute(true);
                mute = true;
                Reply("mute_true");
            }

        } else {
            if(audioManager!=null) {
                audioManager.setMicrophoneMute(false);
                mute = false;
                Reply("mute_false");
            }
        }

    }

    /**
     * Records the choice in speaker and routes audio through AppRTCAudioManager; with no audio
     * manager only the flag changes, and startCall() later applies the earpiece when audio starts.
     */
    public void SetSpeaker(boolean sp) {
        if (sp)
            speaker = true;
        else
            speaker = false;

        if (speaker) {
            if (audioManager != null) {
                audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                audioManager.audioManager.setSpeakerphoneOn(true);
            }
        } else {
            if (audioManager != null) {
                audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                audioManager.audioManager.setSpeakerphoneOn(false);
            }
        }

    }

    public void Switch_Speaker() {
        if (speaker) {
            SetSpeaker(false);
        } else {
            SetSpeaker(true);
        }
    }

    ChatPermission chatPermission;

    /**
     * Routes audio to the device picked from the menu view. For non-Bluetooth routes Bluetooth SCO
     * is stopped first, then communication mode is set after 300 ms and the route selected after
     * 900 ms. The handlers use the current thread's looper, so this must be called from a looper
     * thread such as the UI thread.
     */
    public void changeDevice(View view) {

        switch (view.getId()) {
            case R.id.audio_menu_speaker:

                if(audioManager==null) return;
                if(audioManager.audioManager==null) return;

                if(audioManager.audioManager.isBluetoothScoOn()) {
                    audioManager.audioManager.stopBluetoothSco();
                    audioManager.audioManager.setBluetoothScoOn(false);
                    audioManager.audioManager.setSpeakerphoneOn(false);
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                }, 300);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                        audioManager.audioManager.setSpeakerphoneOn(true);
                    }
                }, 900);


                break;
            case R.id.audio_menu_earpiece:

                if(audioManager==null) return;
                if(audioManager.audioManager==null) return;

                if(audioManager.audioManager.isBluetoothScoOn()) {
                    audioManager.audioManager.stopBluetoothSco();
                    audioManager.audioManager.setBluetoothScoOn(false);
                    audioManager.audioManager.setSpeakerphoneOn(false);
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                }, 300);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                        audioManager.audioManager.setSpeakerphoneOn(false);
                    }
                }, 900);

                // The earpiece case makes a second SCO check and another mode and route pass at
                // 400 and 1000 ms.
                if(audioManager.audioManager.isBluetoothScoOn()) {
                    audioManager.audioManager.stopBluetoothSco();
                    audioManager.audioManager.setBluetoothScoOn(false);
                    audioManager.audioManager.setSpeakerphoneOn(false);
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                }, 400);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                        audioManager.audioManager.setSpeakerphoneOn(false);
                    }
                }, 1000);

                break;
            case R.id.audio_menu_bluetooth_headset:

                if(audioManager==null) return;
                if(audioManager.audioManager==null) return;

                // SCO is started only when it is not already on, then Bluetooth is selected after
                // the same delays.
                if(!audioManager.audioManager.isBluetoothScoOn()) {
                        audioManager.audioManager.startBluetoothSco();
                        audioManager.audioManager.setBluetoothScoOn(true);
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                }, 300);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
                        audioManager.audioManager.setSpeakerphoneOn(false);
                    }
                }, 900);

                break;
            case R.id.audio_menu_wired_headset:

                if(audioManager==null) return;
                if(audioManager.audioManager==null) return;

                if(audioManager.audioManager.isBluetoothScoOn()) {
                    audioManager.audioManager.stopBluetoothSco();
                    audioManager.audioManager.setBluetoothScoOn(false);
                    audioManager.audioManager.setSpeakerphoneOn(false);
                }

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                }, 300);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        audioManager.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.WIRED_HEADSET);
                        audioManager.audioManager.setSpeakerphoneOn(false);
                    }
                }, 900);

                break;
            default:
                break;
        }
    }

    /**
     * Static holders for a screen capture result; ClearData() clears the intent.
     */
    public static int mediaProjectionPermissionResultCode;
    public static Intent mediaProjectionPermissionResultData;

    public boolean screencaptureEnabled;

    //-----------------------------------------------------------


    public static String phone="no";

    /**
     * Listens for cellular call state: an incoming ring or an active call maps to Phone("self")
     * and a hangup to Phone("no"). Errors while registering are swallowed, which leaves the
     * service without phone handling.
     */
    private void telephony() {
        tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                myPhoneCallListener = new MyPhoneCallListener();

                myPhoneCallListener.setCallListener(new MyPhoneCallListener.CallListener() {


                    @Override
                    public void onRing() {
                        Log.e("---","来电-ring");
                        Phone("self");
                    }

                    @Override
                    public void onChat() {
                        Log.e("---","来电-chat");
                        Phone("self");
                    }

                    @Override
                    public void onHangup() {
                        Log.e("---","来电-hangup");
                        Phone("no");
                    }
                });
                tm.listen(myPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);


            } catch (Exception e) {

            }
        }
    }

    /**
     * Stores the phone state in the static phone field, which Time() turns into the chat text, and
     * adjusts remote playback: self tells the peer phone-remote three times and silences playback;
     * remote silences playback; no tells the peer phone-no three times and restores volume; no2
     * only restores volume.
     */
    public void Phone(String phone) {
        ChatService.phone = phone;
        if(phone.equals("self")) {
            SendMsg(ChatService.uid2,"phone-remote");
            SendMsg(ChatService.uid2,"phone-remote");
            SendMsg(ChatService.uid2,"phone-remote");
            if(peerConnectionParameters!=null)
            if(peerConnectionParameters.stream!=null)
                peerConnectionParameters.stream.audioTracks.get(0).setVolume(0);
        }
        if(phone.equals("remote")){
            if(peerConnectionParameters!=null)
                if(peerConnectionParameters.stream!=null)
                    peerConnectionParameters.stream.audioTracks.get(0).setVolume(0);
        }
        Log("phone-"+phone);
        if(phone.equals("no")){
            // The peer is notified only once a call has set peerConnectionParameters, so a
            // cellular call that ends outside a voice call sends nothing.
            if(peerConnectionParameters!=null) {
                //通知对方我接完电话了
                Log("通知对方：phone-no");
                SendMsg(uid2, "phone-no");
                SendMsg(uid2, "phone-no");
                SendMsg(uid2, "phone-no");
                if (peerConnectionParameters.stream != null)
                    peerConnectionParameters.stream.audioTracks.get(0).setVolume(ChatService.this.volume);
            }
        }

        if(phone.equals("no2")){
            if(peerConnectionParameters!=null) {
                if (peerConnectionParameters.stream != null)
                    peerConnectionParameters.stream.audioTracks.get(0).setVolume(ChatService.this.volume);
            }
        }
    }

    /**
     * True when the top task's top activity class name contains ChatActivity's simple name; any
     * exception yields false.
     */
    private boolean isTopActivity()
    {

        boolean isTopActivity = false;


        try {

            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            String cmpNameTemp = (manager.getRunningTasks(1)).get(0).topActivity.getClassName();

            if (cmpNameTemp.contains(chatActivityName))
            {
                isTopActivity = true;
            }

        } catch (Exception e) {

        }

        return isTopActivity;
    }

    /**
     * Updates the floating call window, whose state becomes hide while ChatActivity is on top.
     * With overlay permission, or below Android M where it is not checked, FloatService is started
     * with state and second; otherwise the same data goes out on EventBus.
     */
    public void SendFloatWindow(String state,String second) {

        if(isTopActivity()){
            state="hide";
        }

        if(show_float==false) return;

        String message = "{'type':'float_window','state':'"+state+"',";
        message +="'second':'"+second+"'";
        message +="}";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)){
                Bundle bundle = new Bundle();
                bundle.putString("state",state);
                bundle.putString("second",second);
                Intent intent = new Intent(context,FloatService.class);
                intent.putExtras(bundle);
                context.startService(intent);
            } else{
                //检查悬浮窗权限失败,使用EventBus分发
                EventBus.getDefault().post(message);
            }
        }else{
            Bundle bundle = new Bundle();
            bundle.putString("state",state);
            bundle.putString("second",second);
            Intent intent = new Intent(context,FloatService.class);
            intent.putExtras(bundle);
            context.startService(intent);
        }

    }

    //--------------------------------------------------------

    public void ChatError(String msg){

        // Reports a signaling or media failure and reconnects with ReCall() unless the call is
        // being ended on purpose (real_hangup).
        Reply(msg);

        Log2.e(TAG, "[ChatError]"+msg);
        Log("[ChatError]"+msg);

        Log("[ChatError]real_hangup="+real_hangup);
        if(!real_hangup)  {
            Reply("ChatError() ReCall()");
            ReCall();
        }
    }

    /**
     * Forwards frames to a replaceable target; both methods lock the sink, so a frame in progress
     * finishes before the target changes, and frames arriving with no target are dropped.
     */
    public static class ProxyVideoSink implements VideoSink  {
        public VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * The room has been joined: the work moves to the main looper, and any exception becomes a
     * ChatError().
     */
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        handler2.post(new Runnable() {
            public void run() {
                try {
                    onConnectedToRoomInternal(params);

                }catch (Exception e){
                    ChatError("[onConnectedToRoom]"+e.toString());
                }
            }
        });
    }

    /**
     * The caller creates the offer; the called side applies an offer already present in the room
     * parameters, answers it and adds the ICE candidates that came with it. Without a peer
     * connection client it only logs.
     */
    public void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        try {
            final long delta = System.currentTimeMillis() - callStartedTimeMs;

            signalingParameters = params;

            Log("Creating peer connection, delay=" + delta + "ms");
            if(peerConnectionClient==null) {
                Log("捕捉错误：peerConnectionClient is null");
                return;
            }
            peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, null, signalingParameters);

            if (role.equals("caller")) {

                Log("Creating OFFER...");

                peerConnectionClient.createOffer();

            } else {

                // When no offer is stored yet, the called side answers later in
                // onRemoteDescription().
                if (params.offerSdp != null) {
                    peerConnectionClient.setRemoteDescription(params.offerSdp);
                    Log(params.offerSdp.type+"-"+params.offerSdp.description);
                    Log("Creating ANSWER...");
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }

                if (params.iceCandidates != null) {
                    // Add remote ICE candidates from room.
                    for (IceCandidate iceCandidate : params.iceCandidates) {
                        peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                    }
                }
            }
        } catch (Exception e) {
            ChatError("[onConnectedToRoomInternal]"+e.toString());
        }
    }

    /**
     * Applies the peer's SDP on the main looper; only the called side answers it, since for the
     * caller it is the answer to its own offer.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        handler2.post(new Runnable() {
            public void run() {

                try {
                    final long delta = System.currentTimeMillis() - callStartedTimeMs;

                    if (peerConnectionClient == null) {
                        Log2.e(TAG, "Received remote SDP for non-initilized peer connection.");
                        return;
                    }

                    Log("Received remote " + sdp.type + ", delay=" + delta + "ms");
                    Log(sdp.description);

                    peerConnectionClient.setRemoteDescription(sdp);
                    if(role.equals("called")) {
                        Log("Creating ANSWER...");
                        // Create answer. Answer SDP will be sent to offering client in
                        // PeerConnectionEvents.onLocalDescription event.
                        peerConnectionClient.createAnswer();

                    }

                }catch (Exception e){
                    ChatError("[onRemoteDescription]"+e.toString());
                }
            }
        });
    }

    /**
     * Adds a remote candidate once the peer connection exists; failures go to ChatError().
     */
    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        handler2.post(new Runnable() {
            public void run() {
                try {
                    if (peerConnectionClient == null) {
                        Log2.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                        return;
                    }
                    peerConnectionClient.addRemoteIceCandidate(candidate);

                }catch (Exception e){
                    ChatError("[onRemoteIceCandidate]"+e.toString());
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        handler2.post(new Runnable() {
            public void run() {
                Log("onRemoteIceCandidatesRemoved()");
                try {
                    if (peerConnectionClient == null) {
                        Log2.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                        return;
                    }

                    peerConnectionClient.removeRemoteIceCandidates(candidates);

                }catch (Exception e){
                    ChatError("[onRemoteIceCandidatesRemoved]"+e.toString());
                }
            }
        });
    }

    // -----------------
    @Override
    public void onChannelError(final String description) {
        // Signaling channel error: only a description containing "full" in any case marks the
        // connection down and reconnects; other errors are just reported.
        handler2.post(new Runnable() {
            public void run() {
                Log("onChannelError()："+"description:"+description);
                Log("onChannelError() state="+state);

                Reply("onChannelError():"+description);

                if(description.toLowerCase().toString().indexOf("full")!=-1) {
                    connected = false;
                    iceConnected=false;
                    ReCall();
                }
            }
        });
    }

    /**
     * Local SDP is ready: EnterRoom() runs first so the caller's invitation goes out, then the
     * offer (caller) or answer (called) is sent through the signaling client.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {

        Log("chat-sdp"+sdp.description);

        handler2.post(new Runnable() {
            public void run() {

                Log("onLocalDescription");
                try {
                    if(peerConnectionClient==null)
                    {
                        Log("捕捉错误：peerConnectionClient is null");
                        return;
                    }

                    final long delta = System.currentTimeMillis() - callStartedTimeMs;
                    if (appRtcClient != null) {

                        EnterRoom();

                        Log("Sending " + sdp.type + ", delay=" + delta + "ms");
                        if (role.equals("caller")) {
                            appRtcClient.sendOfferSdp(sdp);
                        } else {
                            appRtcClient.sendAnswerSdp(sdp);
                        }

                    }
                }catch (Exception e){
                    ChatError("[onLocalDescription]"+e.toString());
                }
            }
        });
    }

    /**
     * Sends each local ICE candidate through signaling once the peer connection and the signaling
     * client exist.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        log("candidate:"+candidate.toString());
        handler2.post(new Runnable() {
            public void run() {
                try {
                    if(peerConnectionClient==null)
                    {
                        Log("捕捉错误：peerConnectionClient is null");
                        return;
                    }

                    if (appRtcClient != null) {
                        appRtcClient.sendLocalIceCandidate(candidate);
                    }
                }catch (Exception e){
                    ChatError("[onIceCandidate]"+e.toString());
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

        handler2.post(new Runnable() {
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    /**
     * ICE connected only logs; chat starts from onConnected().
     */
    @Override
    public void onIceConnected() {
        handler2.post(new Runnable() {
            public void run() {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                Log("onIceConnected()");
                Log("ICE connected, delay=" + delta + "ms");
            }
        });

    }

    @Override
    public void onChannelClose() {
        handler2.post(new Runnable() {
            public void run() {
                Log("onChannelClose()");
            }
        });
    }

    /**
     * ICE disconnected only logs; reconnection is driven by onDisconnected().
     */
    @Override
    public void onIceDisconnected() {
        handler2.post(new Runnable() {
            public void run() {
                Log("onIceDisconnected() "+System.currentTimeMillis());

            }
        });

    }

    /**
     * Connected: enters chat and asks for stats every STAT_CALLBACK_PERIOD ms, which also drive
     * the scheduler check in onPeerConnectionStatsReady().
     */
    @Override
    public void onConnected() {
        handler2.post(new Runnable() {
            public void run() {
                try {
                    if(peerConnectionClient==null) {
                        Log("捕捉错误：peerConnectionClient is null");
                        return;
                    }

                    final long delta = System.currentTimeMillis() - callStartedTimeMs;
                    Log("onConnected(), delay=" + delta + "ms");
                    connected = true;
                    iceConnected = true;

                    Chat_Start();

                    peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);

                } catch (Exception e) {
                    ChatError("[onConnected()]"+e.toString());
                }
            }
        });
    }

    /**
     * Connection lost: marks it down and reconnects with ReCall(), subject to its 2-second
     * throttle.
     */
    @Override
    public void onDisconnected() {
        handler2.post(new Runnable() {
            public void run() {
                Log("onDisconnected() "+System.currentTimeMillis());
                Reply("onDisconnected() ReCall()");

                connected = false;
                iceConnected=false;


                ReCall();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        Log("onPeerConnectionClosed()");
    }

    /**
     * Arrives about once per second after stats are enabled; if the tick scheduler has been shut
     * down, a new one starts so that Time() keeps running during chat.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {

        // 计时器已被关闭时重新启动
        if(scheduler!=null && scheduler.isShutdown()) {
            Log("scheduler.isShutdown()="+scheduler.isShutdown());
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(() -> Time(), 0, 1, TimeUnit.SECONDS);
        }

        handler2.post(new Runnable() {
            public void run() {

            }
        });

    }

    @Override
    public void onPeerConnectionError(String description) {
        Log("onPeerConnectionError()"+description);
    }

    //--------------------------------
    //layout
    //--------------------------------

    public void ReplyTest(int num){
     
    }

    /**
     * Builds a query-string command callid=...&role=...&action=..., queues it on the Reply
     * singleton, logs it and appends act to the bill log; values go in as they are.
     */
    public void Reply(String act) {
        String callid2 = ChatService.this.callid;

        String command = "callid="+callid2+"&role="+ChatService.this.role+"&action="+act;
        Reply.getInstance(context).add(command);
        Log("[reply]"+command);
        log("reply:"+act);
        Bill(act);
    }

    /**
     * Sets state and state_text together and posts the show message, so the display follows every
     * change made here.
     */
    public void changeState(String n,String content){
        ChatService.state = n;
        ChatService.state_text = content;
        MyLog.show("set state="+n+" state_text="+ChatService.state_text);
        showState();
    }

    /**
     * Posts the current state, text, role and second as a show message on EventBus.
     */
    public void showState(){
        String message = "{'type':'show','second':'"+ChatService.second+"',";
        message += "'role':'"+role+"',";
        message += "'state':'"+state+"',";
        message += "'state_text':'"+state_text+"'";
        message +="}";
        log(message);
        EventBus.getDefault().post(message);
    }

    /**
     * Posts a show message with the given state and text without changing the fields; Time() uses
     * it where it only refreshes the display.
     */
    public void showState(String state,String state_text){
        String message = "{'type':'show','second':'"+ChatService.second+"',";
        message += "'role':'"+role+"',";
        message += "'state':'"+state+"',";
        message += "'state_text':'"+state_text+"'";
        message +="}";
        EventBus.getDefault().post(message);
    }

    /**
     * Posts the current state with a different text, leaving state_text unchanged.
     */
    public void showState(String state_text){
        String message = "{'type':'show','second':'"+ChatService.second+"',";
        message += "'role':'"+role+"',";
        message += "'state':'"+state+"',";
        message += "'state_text':'"+state_text+"'";
        message +="}";
        EventBus.getDefault().post(message);
    }



    public void log(String str) {

        MyLog.show(str);
    }

    /**
     * Logs locally and also posts a log message on EventBus; message goes in unescaped.
     */
    public void Log(String message) {

        MyLog.show("Log():"+message);

        String message2 = "{'type':'log','content':'"+message+"'";
        message2 +="}";
        EventBus.getDefault().post(message2);
    }

    /**
     * Stops ringing, vibration and playback, and sends ring-stop as an explicit broadcast to
     * MyBroadcastReceiver.
     */
    public void RingStop() {

        Ring.getInstance(context).Stop();

        Vibrate.getInstance(context).Stop();

        Play.getInstance(context).stop();

        Intent broadcastIntent = new Intent(context, MyBroadcastReceiver.class);
        broadcastIntent.setAction("ring-stop");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the peer avatar head2 through Glide on the main looper; once a bitmap with a positive
     * width has arrived, later calls return at once.
     */
    public void loadHead() {
        handler2.post(new Runnable() {
            public void run() {
                if(head_bitmap_load) {
                    log("头像已经加载成功");
                    return;
                }
                try {
                    Glide.with(context.getApplicationContext()).load(head2).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            head_bitmap = resource;
                            int width = 0;
                            try {
                                width = head_bitmap.getWidth();
                            } catch (Exception e) {

                            }
                            if(head_bitmap!=null && width>0) {
                                head_bitmap_load = true;
                            }
                        }
                    });
                } catch (Exception e) {
                    Log("错误:"+e.toString());
                }
            }
        });
    }

    /**
     * Posts the foreground notification for this call under NOTICE_ID, so each call replaces the
     * previous notification. On Android O and later the channel has low importance, no sound or
     * vibration and Do Not Disturb bypass, and the large icon is the avatar once loaded, else a
     * bundled phone image; earlier versions use an empty Notification. Exceptions are reported
     * through Reply.
     */
    public void startForeground(String title, String content, String headUrl) {

        handler2.post(new Runnable() {
            public void run() {
                try {

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "正在通话",
                                NotificationManager.IMPORTANCE_LOW);
                        channel.setSound(null, null);
                        channel.enableVibration(false);
                        channel.setBypassDnd(true);
                        notificationManager.createNotificationChannel(channel);


                        Intent nfIntent = new Intent(context, ChatActivity.class);

                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nfIntent, 0);

                        Notification notification;



                        if(head_bitmap_load==true) {


                            notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setLargeIcon(head_bitmap)
                                    .setContentTitle(title)
                                    .setContentText(content)
                                    .setContentIntent(pendingIntent)
                                    .build();
                        }else{
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_phone);

                            notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setLargeIcon(bitmap)
                                    .setContentTitle(title)
                                    .setContentText(content)
                                    .setContentIntent(pendingIntent)
                                    .build();
                        }

                        startForeground(NOTICE_ID, notification);

                        return;
                    } else {
                        try {
                            Notification notification = new Notification();
                            // Both branches call startForeground; from JELLY_BEAN_MR2 on,
                            // InnerService is also started.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                startForeground(NOTICE_ID, notification);
                            } else {
                                startForeground(NOTICE_ID, notification);
                                Intent innerIntent = new Intent(context, InnerService.class);
                                startService(innerIntent);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Reply("error-startForeground()" + e.toString());

                }
            }
        });

    }


    /**
     * Helper service that enters the foreground with the same NOTICE_ID and an empty notification,
     * and leaves the foreground when destroyed.
     */
    public static class InnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            try {
                Notification notification = new Notification();
                startForeground(NOTICE_ID, notification);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }
    }


    /**
     * Peer nickname and avatar URL from the call intent; static, and used for the notifications
     * and by loadHead().
     */
    public static String nick2 = "";
    public static String head2 = "";


    /**
     * Notification channel id used by startForeground() on Android O and later.
     */
    public static String CHANNEL_ID = "9";


    /**
     * True only for a non-empty string of ASCII digits: "600" is true, while "", "-5" and "6.0"
     * are false, and null throws NullPointerException.
     */
    public static boolean isInt(String str) {
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(str).matches();
    }

}
