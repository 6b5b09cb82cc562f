/*
 * Runs a single two-party voice call, as the caller or the called side according to the "role"
 * extra. It fetches a call configuration over HTTP on a worker thread, then sets up a WebRTC peer
 * connection through an AppRTC signaling client. An MQTT channel carries short control messages
 * and JSON to the other user, and EventBus hands incoming ones to getMessage on the main thread. A
 * one-second Timer posts TIME to the handler, and Time() drives a string state machine held in the
 * static field state: redial timeouts, the chat clock, billing logs and rolling audio recording
 * segments. Calls end through disconnect_finish and Chat_Finish, which either tear the call down
 * for good when real_hangup is set or redial.
 */
package com.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.dialog.MyDialog;
import com.calnozo.Mqtt;
import com.calnozo.MqttUtils;
import com.calnozo.MyBroadcastReceiver;
import com.calnozo.Play;
import com.like.im.ServiceUtils;
import com.brilatra.PayActivity;
import com.brilatra.R;
import com.brilatra.UserActivity;
import com.ralvatia.MsgNotice;
import com.my.AutoVerticalScrollTextView;
import com.my.ButtonCall;
import com.my.ButtonCall2;
import com.my.Load;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.bradarex.apprtc.AppRTCAudioManager;
import org.bradarex.apprtc.AppRTCClient;
import org.bradarex.apprtc.DirectRTCClient;
import org.bradarex.apprtc.PeerConnectionClient;
import org.bradarex.apprtc.WebSocketRTCClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import oss.VoiceCheck;
import oss.YunUpload;

import tools.App;
import tools.BarUtils;
import tools.CrashHandler;
import tools.FloatService;
import tools.MyLog;
import tools.MyToast;
import tools.Ring;
import tools.User;
import tools.Vibrate;
import tools.myURL;

public class ChatTempActivity extends Activity implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {

    /**
     * Message codes for handler.handleMessage: TIME comes from the one-second timer, CONF, TIPS
     * and SECONDS come from worker threads after an HTTP reply, TIME_TEXT carries its text in
     * msg.obj, and ChatError posts RECALL.
     */
    static final int  CALL=1;
    static final int  TIME=2;
    static final int  SECONDS=3; //更新时间
    static final int  TIPS=4;
    static final int  RECALL=5;
    static final int  TIME_TEXT=6;
    static final int  CONF=7;

    /**
     * Raw HTTP bodies written by worker threads and read on the main thread only after the
     * matching message code has been sent to handler.
     */
    String response_conf;
    String response_tips;
    String response_seconds;
    /**
     * Whether rolling recording is active; set by a positive always_record, a positive pcm extra
     * or a "record" message, and cleared by PcmTime once the chat passes its time limit.
     */
    boolean record=false;
    /**
     * Parsed from the "pcm" extra: above zero selects the checked interval scheme in PcmTime, zero
     * selects the always_record scheme.
     */
    int pcm;   //是否录音
    String pcm_mode="add";
    public String pcm_folder;
    int always_record=0;
    /**
     * These defaults are overwritten by Conf2 when the configuration reply parses.
     */
    int pcm_interal=20;      //间隔秒 (数据)
    int pcm_total=600;       //时间秒 (数据)
    int pcm_equal_interal=12; // 等份录音法
    String pcm_equal_minute_act="no";
    int pcm_fast_interal=6;   //间隔秒 (数据)
    int pcm_fast_total=180;   //时间秒 (数据)
    String pcm_data="";
    int ppt_second;

    /**
     * Resets the tick counter through StartTime, so while state stays "conf" Time() calls Conf
     * again every five ticks until a reply other than "error" arrives. The URL gets the current
     * millisecond time appended on each try.
     */
    public void Conf(){
        StartTime();
        changeState("conf");
        SetTimeText("正在获取配置");
        Log("获取conf");
        new Thread(){
            public void run(){
                response_conf= myURL.get(App.getServer()+"call/conf.jsp"
                        +"?role="+role+"&uid="+uid+"&uid2="+uid2+"&t="+System.currentTimeMillis()+"&callid="+callid);;
                MyLog.show(App.getServer()+"call/conf.jsp"
                        +"?role="+role+"&uid="+uid+"&uid2="+uid2+"&t="+System.currentTimeMillis()+"&callid="+callid);
                // An "error" body posts -1, which matches no handler case, so the state remains
                // "conf" and the five-tick retry in Time() is what fetches again.
                if(response_conf.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(CONF);
                }
            }}.start();
    }

    /**
     * Runs on the main thread through the CONF message. The try block stops at the first missing
     * or mistyped key, so every field after it keeps its earlier value, yet the role setup after
     * the block still runs.
     */
    public void Conf2(){
        changeState("conf2");
        Log("获取conf成功");
        SetTimeText("配置成功");
        try {
            JSONObject jo = new JSONObject(response_conf);

            String endpoint = jo.getString("endpoint");
            String bucket_record = jo.getString("bucket_record");
            // Replaces the default endpoint and bucket set in onCreate with the configured ones.
            YunUpload.getInstance(context).init(endpoint,bucket_record);

            pcm_fast_interal = jo.getInt("pcm_fast_interal");
            pcm_fast_total = jo.getInt("pcm_fast_total");
            pcm_interal = jo.getInt("pcm_interal");
            pcm_total = jo.getInt("pcm_total");
            pcm_data=jo.getString("data");

            always_record = jo.getInt("always_record");
            // always_record is a second limit as well as a switch: with pcm at zero, PcmTime keeps
            // recording while chat_second is at or below it.
            if(always_record>0){
                record=true;
            }

            pcm_mode=jo.getString("pcm_mode");
            pcm_equal_interal = jo.getInt("pcm_equal_interal");
            pcm_equal_minute_act=jo.getString("pcm_equal_minute_act");
            // The recorder queue needs the mode and the equal-mode interval before any segment
            // entries are added.
            chatRecord.setData(pcm_mode,pcm_equal_interal);


            comment_second=jo.getInt("comment_second");

            VoiceCheck.getInstance(context).setData(pcm_data);
            Log.e("--","data:"+pcm_data);


            volume = jo.getInt("volume");
            iceTransportsType= jo.getString("iceTransportsType");
            transport= jo.getString("transport");
            audioJitterBufferMaxPackets= jo.getString("audioJitterBufferMaxPackets");
            audioJitterBufferFastAccelerate= jo.getString("audioJitterBufferFastAccelerate");
            BitRate = jo.getInt("BitRate");
            SampleRate = jo.getInt("SampleRate");
            MyLog.show("SampleRate:"+SampleRate);
            Log("SampleRate:"+SampleRate);
            // The sample rate goes to the recorder queue here and into the peer connection
            // parameters in Start().
            chatRecord.setSampleRate(SampleRate);
            useOpenSLES = jo.getBoolean("useOpenSLES");
            disableBuildInAEC = jo.getBoolean("disableBuildInAEC");
            disableBuildInAGC = jo.getBoolean("disableBuildInAGC");
            disableBuildInNS = jo.getBoolean("disableBuildInNS");


        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }

        // resume_chat is set in onCreate when the call id matches the stored callid_last, so a
        // recreated activity rejoins instead of ringing again.
        if(resume_chat==false) {
            if (role.equals("caller")) {
                initCaller();
                Bill("caller");
            }
            if (role.equals("called")) {
                initCalled();
                Bill("called");
            }
        }else{
            ResumeChat();
        }

    }

    /**
     * Rebuilds the chat clock after recreation: elapsed wall-clock seconds since
     * onSaveInstanceState are added to the restored chat_second. Example: saved at 1000 with
     * chat_second 90 and resumed at 1015 gives n = 15 and chat_second 105. enter_num is set to 2
     * so the next EnterRoom counts to 3 and sends a recall message instead of entering "call-pre".
     */
    public void ResumeChat(){

        StopTime();
        StartTime();

        enter_num=2;

        long ctime = System.currentTimeMillis()/1000;
        int n = (int) (ctime-resume_chat_second);
        MyLog.show("chat_second:"+chat_second);
        MyLog.show("chat_second:n="+n);
        chat_second=chat_second+n;
        MyLog.show("chat_second:"+chat_second);
        ReCall();
    }

    /**
     * Called from Chat_Start once the resumed call connects; clearing resume_chat makes a later
     * Conf2 take the normal role path.
     */
    public void ResumeChatStart(){
        StopTime();
        StartTime();
        resume_chat=false;
    }

    /**
     * Saves wall-clock seconds, not elapsed time, so ResumeChat can add the gap spent while the
     * activity was gone.
     */
    protected void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);

        Log("onSaveInstanceState");
        state.putLong("resume_chat_second",System.currentTimeMillis()/1000);
        state.putInt("chat_second",chat_second);
        MyLog.show("save:chat_second:"+chat_second);
    }

    /**
     * Runs after onCreate, which has already zeroed chat_second in init, so this restored value
     * wins before the asynchronous Conf2 reaches ResumeChat.
     */
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        Log("onRestoreInstanceState");
        resume_chat_second=state.getLong("resume_chat_second");

        chat_second=state.getInt("chat_second");
        MyLog.show("resume:chat_second:"+chat_second);

    }


    /**
     * pcm2 comes from the "pcm2" extra and is only forwarded to the peer in call messages;
     * pcm_file_second is the chat_second at which the current recording file was created and names
     * its queue entries.
     */
    int pcm2=0;
    int pcm_file_second=0;

    /**
     * Runs once per chat tick, before pcm_second and chat_second are incremented. With pcm above
     * zero and chat_second within pcm_total, it picks an interval and queues
     * "file,chat_second,mode,action" entries whenever pcm_second is a positive multiple of it; at
     * 60 it queues the closing entry, resets pcm_second and starts a new file. Example in add mode
     * with interval 20: keep entries at 20 and 40, a del entry at 60, then a new file. An interval
     * that does not divide 60 gives no closing entry but still rolls over.
     */
    public void PcmTime() {
        if(record==false){
            return;
        }

        if(pcm>0) {

            int interal=0;
            // Interval stays 0 past pcm_total or for a mode other than "add" or "equal", which
            // stops both queue entries and new files.
            if(chat_second<=pcm_total) {
                if (pcm_mode.equals("add")) {
                    if (chat_second <= pcm_fast_total) {
                        interal=pcm_fast_interal;
                    } else {
                        interal=pcm_interal;
                    }
                }
                if(pcm_mode.equals("equal")) {
                    interal=pcm_equal_interal;
                }
            }

            c_pcm_second.setText(pcm_second+"("+interal+")");
            if(interal!=0) {
                if (pcm_second % interal == 0 && pcm_second >= interal) {
                    // Entries below 60 seconds are marked keep; the full-minute entry gets the
                    // action chosen by mode and pcm_equal_minute_act, and "upload" or "check" add
                    // a second entry for the same file in add mode.
                    if(pcm_second<60) {
                        chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second + ","+pcm_mode+",keep");
                    }else{
                        if(pcm_mode.equals("add")) {
                            chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second +","+pcm_mode+ ",del");
                        }
                        if(pcm_mode.equals("equal")) {
                            if(pcm_equal_minute_act.equals("no")){
                                chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second + ","+pcm_mode+",del");
                            }
                            if(pcm_equal_minute_act.equals("upload")){
                                chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second +","+pcm_mode+ ",keep");
                                chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second + ",add,nocheck");
                            }
                            if(pcm_equal_minute_act.equals("check")){
                                chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second +","+pcm_mode+ ",keep");
                                chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second + ",add,del");
                            }
                        }
                    }
                }

                if (pcm_second >=60) {
                    pcm_second = 0;
                }
                // pcm_second is 0 on the first chat tick after init, so the first recording file
                // is created on that tick, and again after each rollover.
                if (pcm_second == 0) {
                    if(record) {
                        Pcm();
                    }
                }
            }

            if(chat_second>pcm_total){
                record=false;
            }

        }

        // Without checked recording, a segment is queued as "add,nocheck" and rolled every 60
        // seconds until chat_second passes always_record, then recording stops.
        if(pcm==0){
            if(chat_second<=always_record){
                if (pcm_second % 60==0 && pcm_second>0) {
                    chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second + ",add,nocheck");
                }

                if (pcm_second >=60) {
                    pcm_second = 0;
                }
                if (pcm_second == 0) {
                    if(record) {
                        Pcm();
                    }
                }
            }else{
                record=false;
            }

        }
    }

    /**
     * Queues the last, partly filled segment at call end. Past pcm_total the queue is cleared
     * instead, and a call that never ticked in chat queues nothing.
     */
    public void PcmLast(){
        if(chat_second>pcm_total){
            chatRecord.clear();
            return;
        }
        if(chat_second==0){
            return;
        }
        if(record){
            if(pcm>0) {
                chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second + ",add,del");
            }else{
                chatRecord.add(callid + "-" + role + "-" + pcm_file_second + ".xml," + chat_second + ",add,nocheck");
            }
        }
    }

    /**
     * Restarts the recorder and opens a file named after the current chat_second, which PcmTime
     * and VoiceCheck then use in queue entries and deletions.
     */
    public void Pcm() {
        if(peerConnectionClient!=null) {
            if(peerConnectionClient.saveRecordedAudioToFile!=null) {
                peerConnectionClient.saveRecordedAudioToFile.stop();
            }
            if(peerConnectionClient.saveRecordedAudioToFile!=null) {
                peerConnectionClient.saveRecordedAudioToFile.start();
            }
            pcm_file_second=chat_second; //每分钟创建一个文件
            // A new file is created only when the recorder exists, like the stop and start calls above.
            if(peerConnectionClient.saveRecordedAudioToFile!=null) {
                peerConnectionClient.saveRecordedAudioToFile.CreateFile(pcm_file_second);
            }
            log("---创建-pcm-------pcm_file_second:"+pcm_file_second);
        }
    }

    /**
     * Also matched by isTopActivity against the top activity's class name.
     */
    private String TAG = ChatTempActivity.class.getSimpleName();

    RelativeLayout tips_div;
    /**
     * tips_show turns false once the user closes the tips panel; tip_num counts tips shown and
     * picks the next one.
     */
    boolean tips_show=true;
    int tip_num=0;

    ButtonCall btn_cancel;
    ButtonCall btn_refuse;
    ButtonCall btn_accept;
    ButtonCall btn_hangup;
    ButtonCall btn_mute;
    ButtonCall btn_speaker;

    /**
     * Static so the current call state is shared across instances; Time(), getMessage and
     * onDestroy all branch on it.
     */
    public static String state="init";
    TextView c_state;
    TextView c_nick;
    ImageView c_head;
    TextView c_time;
    TextView c_second;
    TextView c_msg;
    TextView c_pcm_second;
    TextView c_pcm_res;
    ScrollView c_scrollView;

    AutoVerticalScrollTextView c_tips;
    String[] tips;

    EditText c_log;


    Spinner spinner_data;


    // List of mandatory application permissions.
    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"
    };
    /**
     * Shared by the runtime permission request, forwarded to chatPermission, and by the screen
     * capture intent result.
     */
    public static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;


    boolean speaker=false;
    boolean mute=false;
    public boolean connected;

    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    public static ChatTempActivity ChatTempActivity_2;

    ChatUtils chatUtils;
    User user;
    ChatPermission chatPermission;
    ChatRecord chatRecord;

    /**
     * Ticks allowed in the waiting states before cancel or refuse; wait_ring_second is when the
     * caller's text turns to the may-be-offline notice.
     */
    int wait_second = 60;  //等待接听模式下 等待对方实际接听时间
    int wait_ring_second = 20;

    /**
     * When false SendFloatWindow does nothing; set true by init, Call_Min and onPause.
     */
    public static boolean show_float=false;
    /**
     * Seconds spent in the "chat" state; static and saved with instance state so the call length
     * survives recreation and redials.
     */
    public static int chat_second=0;
    /**
     * timeout_second is the tick limit in "recall", "wait" and "accept" before ReCall; timeout_num
     * caps redials. With 12 the caller makes attempts for recall_count 0 to 12, thirteen in all,
     * and the called side hangs up when its count reaches 13.
     */
    int timeout_second=5;
    int timeout_num=12;


    Context context;

    String reply_action="";
    String uid="";
    String uid2="";
    String nick="";
    String nick2="";
    String head="";
    String head2="";
    String callid="";
    /**
     * Allowed call length in seconds, kept as text; refreshed by ReSeconds2, and Time()
     * substitutes "10" when it holds anything but digits.
     */
    String seconds="";
    public static String role;

    int recall_count=0;

    /**
     * Room server base address; init replaces it with the room_server extra, and a caller channel
     * error during "init" switches it to room_server2.
     */
    String roomUrl="https://room.example";
    Uri roomUri=Uri.parse("https://room.example");
    String room_server="";
    String room_server2="";
    String mqtt_server="";

    int BitRate=16;
    int SampleRate=16000;
    String mysdp="";
    String iceTransportsType="all";
    String transport="udp";
    String audioJitterBufferMaxPackets="";
    String audioJitterBufferFastAccelerate="";

    String codec="OPUS";
    boolean useOpenSLES=true;
    boolean disableBuildInAEC=true;
    boolean disableBuildInAGC=true;
    boolean disableBuildInNS=true;

    /**
     * Defaults to the construction time, so ResumeChat without saved state adds about zero
     * seconds.
     */
    long resume_chat_second=System.currentTimeMillis()/1000;

    TelephonyManager tm;
    MyPhoneCallListener myPhoneCallListener;


    /**
     * The window flags let the call screen show over the lock screen, wake the display and keep it
     * on. Intent extras then override the WebRTC defaults before any connection starts.
     */
    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        BarUtils.setBarTransparent(this);

        setContentView(R.layout.chat2);
        context=this;

        // Each released object is nulled, so these calls are harmless after the first; the first
        // one also nulls the two proxy sinks created with the fields, and it runs before the
        // buttons are found, which SetSpeaker tolerates.
        ClearData();
        ClearData();
        ClearData();
        ChatClear chatClear=new ChatClear(context);
        chatClear.Start();


        EventBus.getDefault().register(this);
        user=new User(context);

        String mode=Request("iceTransportsType");
        if(mode!=null){
            iceTransportsType=mode;
        }

        mode=Request("transport");
        if(mode!=null){
            transport=mode;
        }

        mode=Request("BitRate");
        if(mode!=null){
            BitRate=Integer.valueOf(mode);
        }
        // The extra is read under the key "SimpleRate" and stored in SampleRate; the same key is
        // used in call messages to the peer.
        mode=Request("SimpleRate");
        if(mode!=null){
            SampleRate=Integer.valueOf(mode);
        }

        mode=Request("mysdp");
        if(mode!=null){
            mysdp=mode;
        }

        // Any present value for this extra sets the fixed text "600"; the extra's own value is not
        // used.
        if(Request("audioJitterBufferMaxPackets")!=null){
            audioJitterBufferMaxPackets="600";
        }

        mode=Request("audioJitterBufferFastAccelerate");
        if(mode!=null){
            audioJitterBufferFastAccelerate=mode;
        }

        ChatTempActivity_2=this;
        // role may still be null here and in chatRecord.role; init defaults the field to "caller"
        // later.
        role=Request("role");
        chatRecord=new ChatRecord(context);
        chatRecord.role=role;
        chatRecord.clear();

        VoiceCheck.getInstance(context).clear();

        uid=user.getUID();
        uid2=Request("uid2");
        nick=Request("nick");
        nick2=Request("nick2");
        callid=Request("callid");
        seconds=Request("seconds");
        head=Request("head");
        head2=Request("head2");


        // First billing entry for the call: identifiers, a version field and the allowed seconds,
        // one per line.
        String bill="callid="+callid+"\r\n";
        bill=bill+"uid="+uid+"\r\n";
        bill=bill+"uid2="+uid2+"\r\n";
        bill=bill+"v=6.9.2"+"\r\n";
        bill=bill+"seconds="+seconds+"\r\n";
        Bill(bill+"second");


        // Cache folder handed to the peer connection parameters in Start() together with the call
        // id and role.
        pcm_folder=context.getCacheDir().getAbsolutePath()+"/pcm/";
        File file = new File(pcm_folder);
        if(!file.exists())
        {
            file.mkdirs();
        }

        // Default upload target, replaced in Conf2 by the endpoint and bucket from the
        // configuration.
        YunUpload.getInstance(context).init(
                "http://oss-cn-shanghai.aliyuncs.com",
                "record-bucket"
        );

        c_head=(ImageView)findViewById(R.id.c_head);
        Glide.with(getApplicationContext()).load(head2).placeholder(R.drawable.empty).into(c_head); //使用glide加载图片
        c_nick=(TextView)findViewById(R.id.c_nick);c_nick.setText(nick2);

        getTips();

        telephony();

        // The stored id of the last call started here; a match means the same call was launched
        // again, which is treated as a resume. The cookie is then set so the next launch of this
        // call id also resumes.
        String callid_last=user.getCookie("callid_last");
        if(callid_last==null){
            callid_last="";
        }
        if(callid.equals(callid_last)){
            resume_chat=true;//如果之前的ID没有结束则继续，
            MyToast.show(context,"聊天数据故障");
        }
        user.setCookie("callid_last",callid);



        init();





    }

    /**
     * Resets per-call counters and views, picks the room server, defaults the role to "caller",
     * stores the call id and role in cookies and starts the configuration fetch, whose reply
     * drives everything else.
     */
    public void init(){

        pop_num=0;
        show_float=true;
        pcm_second=0;
        room_server=Request("room_server");
        room_server2=Request("room_server2");
        if(Request("volume")!=null){
            volume=Integer.valueOf(Request("volume"));
        }

        // Without a room_server extra the built-in address is used; roomUri is rebuilt from
        // whichever applies.
        if(room_server==null) {
            room_server = "https://room.example";
        }
        this.roomUrl=room_server;
        roomUri = Uri.parse(this.roomUrl);

        mqtt_server=user.getCookie("mqtt_server");
        this.enter_num=0;
        chat_second=0;

        c_log=(EditText)findViewById(R.id.c_log);
        tips_div=(RelativeLayout)findViewById(R.id.tips_div);
        c_tips=(AutoVerticalScrollTextView)findViewById(R.id.c_tips);
        c_state=(TextView)findViewById(R.id.c_state);
        c_second=(TextView)findViewById(R.id.c_second);
        c_time=(TextView)findViewById(R.id.c_time);
        c_msg=(TextView)findViewById(R.id.c_msg);
        c_pcm_second=(TextView)findViewById(R.id.c_pcm_second);
        c_pcm_res=(TextView)findViewById(R.id.c_pcm_res);

        chatUtils=new ChatUtils(context,c_log);
        spinner_data=(Spinner)findViewById(R.id.spinner_data);


        changeState("init");

        real_hangup=false;

        btn_cancel=(ButtonCall)findViewById(R.id.btn_cancel);
        btn_refuse=(ButtonCall)findViewById(R.id.btn_refuse);
        btn_accept=(ButtonCall)findViewById(R.id.btn_accept);
        btn_hangup=(ButtonCall)findViewById(R.id.btn_hangup);
        btn_mute=(ButtonCall)findViewById(R.id.btn_mute);
        btn_speaker=(ButtonCall)findViewById(R.id.btn_speaker);

        btn_cancel.setVisibility(View.INVISIBLE);
        btn_accept.setVisibility(View.INVISIBLE);
        btn_speaker.setVisibility(View.INVISIBLE);
        btn_refuse.setVisibility(View.INVISIBLE);
        btn_mute.setVisibility(View.INVISIBLE);

        ask_hangup=(ButtonCall2)findViewById(R.id.ask_hangup);
        ask_reconnect=(ButtonCall2)findViewById(R.id.ask_reconnect);

        chatPermission=new ChatPermission(context);
        // The accept button only runs chatPermission.Check(); Call_Accept is reached through this
        // listener once the permission check passes.
        chatPermission.SetPermissionListener(new ChatPermission.PermissionListener(){
            @Override
            public void start() {
                Call_Accept();
            }
        });

        c_scrollView=(ScrollView)findViewById(R.id.c_scrollView);

        if(role==null){
            role="caller";
        }

        user.setCookie("callid",callid);
        user.setCookie("chat_role",role);
        Conf();
    }


    /**
     * Releases every WebRTC object in a fixed order: audio back to the earpiece, proxies detached,
     * signaling disconnected, renderers released, local audio track disabled and disposed and the
     * recorder stopped before the peer connection closes, then the audio manager stopped. Each
     * object is null-checked and nulled, so repeated calls are harmless.
     */
    public void ClearData(){

        SetSpeaker(false);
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
            // The track is disposed and the recorder stopped here because close() follows and the
            // references are dropped right after.
            if(peerConnectionClient.localAudioTrack!=null) {
                peerConnectionClient.localAudioTrack.setEnabled(false);
                peerConnectionClient.localAudioTrack.dispose();
                peerConnectionClient.localAudioTrack=null;
            }

            if(peerConnectionClient.saveRecordedAudioToFile!=null) {
                peerConnectionClient.saveRecordedAudioToFile.stop();
            }

            peerConnectionClient.close();
            peerConnectionClient = null;
        }

        signalingParameters=null;

        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        audioManager2=null;

        roomConnectionParameters=null;
        peerConnectionParameters=null;


        // Clears the static screen capture grant, so createScreenCapturer needs a new permission
        // result.
        mediaProjectionPermissionResultData=null;
    }


    // Peer connection statistics callback period in ms.
    public static final int STAT_CALLBACK_PERIOD = 1000;
    // Connection and logging parameters.

    public AppRTCClient appRtcClient;

    /**
     * Created in Start() and released in ClearData; every redial builds fresh ones.
     */
    public PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    public PeerConnectionClient peerConnectionClient;
    public AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    public AppRTCAudioManager audioManager;

    ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    public SurfaceViewRenderer pipRenderer;
    public SurfaceViewRenderer fullscreenRenderer;
    public VideoFileRenderer videoFileRenderer;
    /**
     * Passed empty to createPeerConnection; nothing is added in this class.
     */
    public final List<VideoSink> remoteSinks = new ArrayList<>();
    public Toast logToast;
    public boolean commandLineRun;
    public boolean activityRunning;
    public boolean iceConnected;
    public boolean isError;

    public boolean callControlFragmentVisible = true;
    public boolean micEnabled = true;
    public static int mediaProjectionPermissionResultCode;
    public static Intent mediaProjectionPermissionResultData;
    public boolean screencaptureEnabled;

    public AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Set in startCall; the delays logged by the signaling and connection callbacks are measured
     * from it.
     */
    public long callStartedTimeMs;
    /**
     * Chooses the branch in Chat_Finish: true for cancel, refuse and hangup, which end the call,
     * false for network drops, which redial while in "chat". Reset in init.
     */
    public boolean real_hangup=false;


    /**
     * Created by StartTime and cancelled by StopTime; the task fires TIME each second on the timer
     * thread and handler runs Time() on the main thread.
     */
    Timer timer;
    TimerTask task;

    /**
     * 获取提示语
     */

    public void getTips(){
        // The reply is read by getTips2 only after TIPS arrives on the main thread; "error" posts
        // -1, which the handler ignores.
        new Thread(){
            public void run(){
                response_tips= myURL.get(App.getServer()+"call_voice/tips.jsp"
                        +"?role="+role);
                if(response_tips.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(TIPS);
                }
            }}.start();

    }


    public void getTips2(){
        // Tips are separated by "|"; an empty reply gives one empty tip, so showTip shows a blank
        // entry and showTips returns.
        tips=response_tips.split("\\|");
    }

    /**
     * Shows the first tip when the chat starts and advances tip_num to 1, so rotation continues
     * from the second tip.
     */
    public void showTip(){
        if(tips_show==false){
            return;
        }
        if(tips==null){
            return;
        }
        if(tips.length==0){
            return;
        }

        tips_div.setVisibility(View.VISIBLE);
        c_tips.setText(tips[0]);
        tip_num++;

    }

    /**
     * Called every six chat seconds; the index wraps by tip_num modulo the count. Example with
     * three tips: tip_num 1, 2, 3 show tips 1, 2, then 0.
     */
    public void showTips(){
        if(tips_show==false){
            return;
        }
        if(tips==null){
            return;
        }
        if(tips.length<=1){
            return;
        }

        tips_div.setVisibility(View.VISIBLE);
        c_tips.next();
        c_tips.setText(tips[tip_num%tips.length]);
        tip_num++;
    }

    /**
     * 修改状态栏颜色
     * @param activity
     * @param color
     */
    public static void setWindowStatusBarColor(Activity activity, int color) {
        // Applies only on API 21 and above; any exception is printed and ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Routed to Log, so the message reaches logcat and the on-screen log.
     */
    public void Error(String error){
        Log("错误："+error);
    }


    /**
     * Only results for CAPTURE_PERMISSION_REQUEST_CODE reach chatPermission, whose listener then
     * calls Call_Accept.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAPTURE_PERMISSION_REQUEST_CODE) {
            chatPermission.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Needs c_state, so it only works after init has found the views.
     */
    public void changeState(String state_info){
        state=state_info;
        c_state.setText(state);
        Log("state=["+state+"]");
    }

    /**
     * Removes the "[change]" marker, then strips the key prefix so only the value remains.
     * Example: "[change]transport=tcp" sets transport to "tcp". New values apply from the next
     * Start(), since the current connection keeps its parameters.
     */
    public void ChangeData2(String data){
        change_data=data;
        change_data=change_data.replaceAll("\\[change\\]","");
        if(change_data.indexOf("mysdp=")!=-1) {
            mysdp = change_data.replaceAll("mysdp=","");
        }
        if(change_data.indexOf("iceTransportsType=")!=-1) {
            iceTransportsType = change_data.replaceAll("iceTransportsType=","");
        }
        if(change_data.indexOf("transport=")!=-1) {
            transport = change_data.replaceAll("transport=","");
        }

    }

    /**
     * Room name for signaling: created by Create_RoomId on the caller, taken from the "room_id"
     * extra or a recall message on the called side, and sent with call messages.
     */
    public String room_id;



    /**
     * 方法：计时器，等待重播，更新时间，汇报状态，播放铃声。
     */
    public void Time(){
        // second counts ticks since the last state change that reset it; each state below reads it
        // as its own timeout.
        second++;
        c_second.setText(""+second);

        // The report queue filled by Reply() is checked on every tick.
        Reply.getInstance(context).check();

        // Retries the configuration fetch every five ticks while no usable reply has come.
        if(state.equals("conf")){
            if(second>=5){
                second=0;
                Conf();
            }
        }


        //消息通道就绪后呼叫对方
        if(state.equals("call-pre")){
            // The call goes out once MQTT reports ready; CallRemote then moves the state to
            // "call-no-ring".
            SendFloatWindow("call","");
            boolean mqtt_ok=Mqtt.getInstance(context).isOK();
            Log("mqtt:"+mqtt_ok);
            if(mqtt_ok){
                CallRemote();
            }
        }
        //等待对方弹屏
        if(state.equals("call-no-ring")){
            SendFloatWindow("call","");
            if(second%3==0){
                CallAgain();
                Log("CallAgain()");
            }
            if(second>=wait_ring_second){
                c_time.setText("正在呼叫 对方可能不在线");
            }
            if(second>wait_second){
                MyToast.show(context,"对方不在线");
                Call_Cancel();
            }
        }

        //对方已响铃，等待接听
        if(state.equals("call-ring")){
            c_time.setText("对方已响铃");
            c_time.setBackgroundResource(R.drawable.chat_time_blue);
            SendFloatWindow("call","");
            if(second%3==0){
                CallAgain();
                Log("CallAgain()");
            }
            // After 20 ticks of ringing a "fail" report goes out every tenth tick, at 30, 40, 50
            // and 60 with the defaults.
            if(second>20) {
                if (second % 10 == 0) {
                    Reply("fail");
                }
                c_time.setText("对方响铃 等待接听");
            }
            if(second>wait_second){
                Log("对方弹屏失败");
                MyToast.show(context,"对方无人接听");
                Call_Cancel();
            }
        }

        //等待对方弹屏-后来的
        if(state.equals("call-pop")){
            c_time.setText("对方已弹屏");
            c_time.setBackgroundResource(R.drawable.chat_time_blue);
            SendFloatWindow("call","");
            if(second>wait_second){
                Log("等待对方接听超时");
                MyToast.show(context,"对方无人接听");
                Call_Cancel();
            }
        }





        // The called side refuses on its own once wait_second ticks pass without an answer.
        if(state.equals("ring")){
            SendFloatWindow("ring","");
            if(second>wait_second){
                Log("等待对方接听超时");
                Call_Refuse();
            }
        }

        if(state.equals("chat")){

            // PcmTime sees pcm_second and chat_second before this tick's increments.
            PcmTime();
            pcm_second++;

            chat_second++;


            if(isInt(seconds)==false){
                seconds="10";
            }

            // Exact match, so the caller's low-balance warning fires once, 100 seconds before the
            // limit. Example: seconds "600" warns at chat_second 500; a refresh that moves the
            // limit past that point skips it.
            if(chat_second==Integer.valueOf(seconds)-100){
                if(role.equals("caller")){
                    BalanceLess();
                    SendMsg(uid2,"less");
                }
            }
            // The call ends when the allowed seconds are used up, logged as "timeup".
            if(chat_second>=Integer.valueOf(seconds)){
                Bill("timeup");
                Chat_Hangup();
            }


            String time=getChatTime();
            SendFloatWindow("chat",time);

            c_time.setBackgroundResource(R.drawable.chat_time_blue);
            SetTimeText(time);

            // Every 20 chat seconds the allowed length is refetched, and every 60 an update is
            // reported and billed.
            if(chat_second%20==0) {
                ReSeconds();
            }
            if(chat_second%60==0){
                Reply("update");
                Bill("update");
            }

            if(chat_second%6==0){
               showTips();
            }

        }

        // In "recall", "wait" and "accept", ReCall runs once second reaches timeout_second; ReCall
        // sets second back to 0, or to 0 again when it throttles.
        if(state.equals("recall")){
            SendFloatWindow("recall","");
            if(second>=timeout_second){
                //重拨
                ReCall();
            }
        }

        if(state.equals("wait")){
            SendFloatWindow("wait","");
            if(second>=timeout_second){
                //重拨
                ReCall();
            }
        }

        if(state.equals("accept")){
            if(second>=timeout_second){
                //重拨
                ReCall();
            }
        }


        // Phone call notices set by Phone() replace the time text set earlier in this tick.
        if(phone.equals("self")){
            SetTimeText("正在接电话");
            c_time.setBackgroundResource(R.drawable.chat_time_red);
        }
        if(phone.equals("remote")){
            SetTimeText("对方正在接电话");
            c_time.setBackgroundResource(R.drawable.chat_time_red);
        }



    }

    /**
     * Stays "sys" unless a cancel, refuse or hangup path sets it; onDestroy reads it to tell a
     * user action from a close by the system.
     */
    public String finish_reason="sys";

    /**
     * Entries are keyed by call id plus "-a" for the caller or "-b" for the called side; nothing
     * is logged while role is null.
     */
    public void Bill(String info){
        if(role==null){
            return;
        }
        if(role.equals("caller")){
            ChatBill.getInstance(context).log(callid+"-a",info);
        }else{
            ChatBill.getInstance(context).log(callid+"-b",info);
        }
    }

    /**
     * Returns a string extra, or null when there are no extras, the key is missing or the value is
     * not a string; exceptions are swallowed.
     */
    public String Request(String str){
        String res=null;
        try{
            Bundle extra = getIntent().getExtras();
            if(extra != null){
                res = extra.getString(str);
            }
        }catch (Exception ex){}
        return res;
    }

    /**
     * Rounds to the nearest pixel. Example: 70 dp at density 2.75 is 192.5, plus 0.5 gives 193.
     */
    public int dip2px( float dpValue) {
        final float scale =  context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Lasts 100 ms and keeps the end position; the view is made visible first so the slide shows.
     */
    public void Move(View view, float fromX, float toX, float fromY, float toY){
        TranslateAnimation translateAnimation=new TranslateAnimation(fromX,toX,fromY,toY);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimation.setDuration(100);
        translateAnimation.setFillAfter(true);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(translateAnimation);
    }

    boolean move=false;
    ButtonCall2 ask_hangup;
    ButtonCall2 ask_reconnect;



    /**
     * The first press slides the confirm-hangup and reconnect buttons in from 70 dp to either side
     * and 100 dp below; the next press plays the reverse slide. move records which way the last
     * slide went, and Chat_Start and a tap on the root use it to close the panel.
     */
    public void HangupAsk(){
        Bill("hangup_ask");
        if(move==false) {
            move=true;
            Move(ask_hangup,dip2px(70),0,dip2px(100),0);
            Move(ask_reconnect,-dip2px(70),0,dip2px(100),0);
        }else{
            move=false;
            ask_reconnect.setVisibility(View.INVISIBLE);
            ask_hangup.setVisibility(View.INVISIBLE);

            Move(ask_hangup,0,dip2px(70),0,dip2px(100));
            Move(ask_reconnect,0,-dip2px(70),0,dip2px(100));

        }
    }

    /**
     * Counts resends of the call; on the sixth the caller shows a toast and reports "fail" once.
     * Reset in init.
     */
    int pop_num=0;
    public void CallAgain(){
        pop_num++;
        if(pop_num==6){
            MyToast.show(ChatTempActivity.this,"对方弹屏失败");
            Reply("fail");
        }

        // Same call payload as CallRemote without the jitter buffer fields; the peer reads
        // room_server and room_id from it to join.
        String str=jsonMessage("type","call","callid",callid,
                "seconds",seconds,
                "uid",uid,
                "nick",nick,
                "head",head,
                "pcm",pcm2,
                "volume",volume,
                "iceTransportsType",iceTransportsType,
                "transport",transport,
                "BitRate",BitRate,
                "mysdp",mysdp,
                "SimpleRate",SampleRate,
                "pcm_server",pcm_server,
                "room_server",room_server,
                "room_id",room_id);

        SendMsg(uid2,str);

    }
    int volume=3;

    /**
     * Builds a JSON object from alternating keys and values, turning every value into text, so
     * numbers arrive as strings and null as the text "null". Example: ("type","call","pcm",1)
     * gives {"type":"call","pcm":"1"}. A trailing key without a value is dropped.
     */
    private static String jsonMessage(Object... pairs){
        JSONObject jo=new JSONObject();
        try {
            for(int i=0;i+1<pairs.length;i+=2){
                jo.put(String.valueOf(pairs[i]),String.valueOf(pairs[i+1]));
            }
        } catch (JSONException e) {
        }
        return jo.toString();
    }

    /**
     * The first call message to the peer; the state change starts the resend and timeout cycle in
     * Time().
     */
    public void CallRemote(){
        String str=jsonMessage("type","call","uid",uid,
                "callid",callid,
                "seconds",seconds,
                "nick",nick,
                "head",head,
                "pcm",pcm2,
                "volume",volume,
                "iceTransportsType",iceTransportsType,
                "transport",transport,
                "audioJitterBufferMaxPackets",audioJitterBufferMaxPackets,
                "audioJitterBufferFastAccelerate",audioJitterBufferFastAccelerate,
                "BitRate",BitRate,
                "SimpleRate",SampleRate,
                "mysdp",mysdp,
                "pcm_server",pcm_server,
                "room_server",room_server,
                "room_id",room_id);

        SendMsg(uid2,str);

        changeState("call-no-ring");
    }

    /**
     * Sent from EnterRoom on a later room entry; the peer reads room_id from it and rejoins
     * through ReCall2.
     */
    public void ReCallRemote(){
        String str=jsonMessage("type","recall","uid",uid,
                "pcm",pcm2,
                "volume",volume,
                "iceTransportsType",iceTransportsType,
                "transport",transport,
                "BitRate",BitRate,
                "mysdp",mysdp,
                "SimpleRate",SampleRate,
                "pcm_server",pcm_server,
                "room_id",room_id);

        SendMsg(uid2,str);
    }

    /**
     * Redials are throttled by wall clock. Example: last accepted at 1000, a request at 1002 gives
     * n = 2 and is dropped with second reset, one at 1003 proceeds.
     */
    public void ReCall(){
        Bill("recall");

        //防止多次快速重拨
        long time = System.currentTimeMillis()/1000;
        long n=time-second_recall;
        if(n<=2) {
            second=0;
            Log("【重拨失败】速度太频繁 n="+n);
            return;
        }
        Log("【重拨成功】 ReCall() n="+n);
        second_recall=time;

        Log("Recall() -- "+System.currentTimeMillis()/1000);
        MyLog.show("开始重连");
        // Releases the old connection before the state change below starts a new one.
        ClearData();
        ClearData();
        ClearData();
        ClearData();
        ClearData();

        c_time.setBackgroundResource(R.drawable.chat_time_red);
        Wake.getInstance(context).WakeLockCall();

        Log2.e("ChatTempActivity","reply");
        Log("【重拨次数】recall_count="+recall_count);
        // The caller builds a new room id and connects again while recall_count is at most
        // timeout_num, otherwise hangs up.
        if(role.equals("caller")) {
            if(recall_count<=timeout_num) {
                SetTimeText("网络异常 正在重连[" + recall_count + "]");
                Log("网络异常导致聊天中断");
                second = 0;
                changeState("recall");
                disconnect_only();
                Create_RoomId();
                Start();
                recall_count++;
            }else {
                MyToast.show(context, "caller-重拨连续超过"+timeout_num+"次都没成功了");
                Log("caller重拨连续超过"+timeout_num+"次都没成功了");
                Chat_Hangup();
            }
        }
        if(role.equals("called")) {

            // The called side drops its connection, sends "recall" so the caller redials, and
            // waits in "wait", whose timeout calls ReCall again.
            second = 0;
            changeState("wait");

            disconnect_only();
            // 要通知主动方重拨
            SendMsg(uid2, "recall");
            MyToast.show(context, "通知主叫重拨");
            recall_count++;

            if(recall_count>timeout_num) {
                MyToast.show(context, "called重拨连续超过"+timeout_num+"次都没成功了");
                Log("called重拨连续超过"+timeout_num+"次都没成功了");
                Chat_Hangup();
            }
        }
    }

    /**
     * Called side, after a recall message has set room_id: the new room is joined through the
     * accept path.
     */
    public void ReCall2(){
        changeState("recall2");
        disconnect_only();
        Call_Accept();
    }

    /**
     * Wall-clock second of the last accepted ReCall; 0 lets the first one through.
     */
    long second_recall=0;

    /**
     * Shows the caller buttons, reads the recording extras, then starts the call. record turns on
     * when either the pcm extra or always_record is positive.
     */
    public void initCaller(){

        btn_cancel.setVisibility(View.VISIBLE);
        btn_refuse.setVisibility(View.INVISIBLE);
        btn_accept.setVisibility(View.INVISIBLE);
        btn_hangup.setVisibility(View.INVISIBLE);
        btn_mute.setVisibility(View.VISIBLE);
        btn_speaker.setVisibility(View.VISIBLE);


        SetTimeText("正在呼叫");

        String pcm_str=Request("pcm");

        // A missing or empty "pcm" extra counts as 0 before parsing.
        if(pcm_str==null){
            pcm_str="0";
        }else{
            if(pcm_str.equals("")){
                pcm_str="0";
            }
        }

        pcm=Integer.valueOf(pcm_str);
        pcm_server=Request("pcm_server");
        chatRecord.setPcmServer(pcm_server);


        String pcm_str2=Request("pcm2");
        pcm2=Integer.valueOf(pcm_str2);

        if(pcm>0){
            record=true;
        }

        if(always_record>0){
            record=true;
        }

        CallPre();


    }


    /**
     * Starts the ringback, applies the speaker choice, starts the timer, creates a room id and
     * connects; the state moves to "call-pre" when the first local description is sent.
     */
    public void CallPre(){

        Ring.getInstance(context).Caller();
        SetSpeaker(speaker);
        StartTime();
        Create_RoomId();

        Start();

    }

    /**
     * Counts local descriptions sent. The caller's first one enters "call-pre", later ones send
     * ReCallRemote; Call_Accept uses 0 to tell a first answer from a reconnection.
     */
    int enter_num=0;
    public void EnterRoom(){
        enter_num++;
        if(role.equals("called")){
            return;
        }
        if(enter_num==1){
            changeState("call-pre");
        }else {
            ReCallRemote();
        }
        Log("["+role+"-EnterRoom]--"+enter_num);
    }

    /**
     * Shows accept and refuse, takes the room id from the extras, tells the caller the call screen
     * is up, and rings until Call_Accept or the "ring" timeout.
     */
    public void initCalled(){

        Log.e("--","2-pcm="+Request("pcm"));

        btn_cancel.setVisibility(View.INVISIBLE);
        btn_refuse.setVisibility(View.VISIBLE);
        btn_accept.setVisibility(View.VISIBLE);
        btn_hangup.setVisibility(View.INVISIBLE);
        btn_mute.setVisibility(View.INVISIBLE);
        btn_speaker.setVisibility(View.INVISIBLE);

        room_id=Request("room_id");

        // Sent three times over MQTT; the caller's getMessage resets its wait count only on the
        // first "call-pop".
        SendMsg(uid2,"call-pop");
        SendMsg(uid2,"call-pop");
        SendMsg(uid2,"call-pop");

        c_time.setVisibility(View.INVISIBLE);

        changeState("ring");
        Bill("call-ring");
        Bill("call-pop");
        SetTimeText("邀请您语音通话");
        StartTime();
        Play.getInstance(context).stop();

        Log.e("--","3-pcm="+Request("pcm"));

        String pcm_str=Request("pcm");
        if(pcm_str==null){
            pcm_str="0";
        }else{
            if(pcm_str.equals("")){
                pcm_str="0";
            }
        }

        pcm=Integer.valueOf(pcm_str);
        if(pcm>0){
            record=true;
        }
        pcm_server=Request("pcm_server");
        chatRecord.setPcmServer(pcm_server);

    }

    /**
     * Kept apart from disconnect so redial paths can drop the connection without finishing the
     * call.
     */
    public void disconnect_only(){
        disconnect();
    }


    /**
     * Stops local ring, playback and vibration, and broadcasts "ring-stop" to MyBroadcastReceiver.
     */
    public void RingStop(){
        Ring.getInstance(context).Stop();
        Play.getInstance(context).stop();
        Vibrate.getInstance(context).Stop();
        Intent intent2=new Intent(context,MyBroadcastReceiver.class);
        intent2.setAction("ring-stop");
        sendBroadcast(intent2);
    }

    /**
     * real_hangup is set before disconnect_finish so Chat_Finish ends the call instead of
     * redialing. The peer gets both the plain "call-cancel" text and a JSON cancel with the room
     * id.
     */
    public void Call_Cancel(){
        Bill("cancel");
        finish_reason="cancel";
        real_hangup=true;



        disconnect_finish();

        FinishUser();
        RingStop();
        SendMsg(uid2,"call-cancel");
        String str=jsonMessage("type","cancel",
                "uid",uid,
                "room_id",room_id);
        SendMsg(uid2,str);
    }

    /**
     * The peer cancelled; the call is closed here and no message is sent back.
     */
    public void Call_Cancel2(){
        Bill("cancel2");
        finish_reason="cancel2";
        real_hangup=true;

        disconnect_finish();

        FinishUser();
        RingStop();
    }

    /**
     * Finishes the activity without disconnect_finish. state is left at "refuse", so onDestroy's
     * user branch still runs Chat_Hangup and sends "chat-hangup" as well.
     */
    public void Call_Refuse(){
        MsgNotice.getInstance(context).clearCall();
        Bill("refuse");
        finish_reason="refuse";
        real_hangup=true;


        FinishUser();
        RingStop();

        SendMsg(uid2,"call-refuse");
        changeState("refuse");

        Reply("hangup");

    }


    /**
     * The peer refused; a loading indicator and a toast are shown while the activity finishes.
     */
    public void Call_Refuse2(){
        Bill("refuse2");
        finish_reason="refuse2";
        real_hangup=true;


        FinishUser();
        RingStop();

        Log.e("--","对方不方便接听");
        Load.show(context);
        MyToast.show(context,"对方不方便接听");

        Reply("hangup");

    }

    /**
     * Answers, or rejoins after a recall. If the connection does not reach "chat" within
     * timeout_second ticks, Time() calls ReCall.
     */
    public void Call_Accept(){
        Bill("accept");
        second=0;
        changeState("accept");

        // enter_num 0 means no local description was sent yet, so this is the first answer;
        // otherwise it is a reconnection and the call controls stay shown.
        if(enter_num==0){
            SetTimeText("接通中");
            btn_cancel.setVisibility(View.INVISIBLE);
            btn_refuse.setVisibility(View.INVISIBLE);
            btn_accept.setVisibility(View.INVISIBLE);
            btn_hangup.setVisibility(View.INVISIBLE);
            btn_mute.setVisibility(View.INVISIBLE);
            btn_speaker.setVisibility(View.INVISIBLE);
        }else{
            SetTimeText("重连中");
            btn_cancel.setVisibility(View.INVISIBLE);
            btn_refuse.setVisibility(View.INVISIBLE);
            btn_accept.setVisibility(View.INVISIBLE);
            btn_hangup.setVisibility(View.VISIBLE);
            btn_mute.setVisibility(View.VISIBLE);
            btn_speaker.setVisibility(View.VISIBLE);
        }


        RingStop();
        Start();
    }

    /**
     * Set in onCreate from the callid_last match and cleared by ResumeChatStart once the resumed
     * call connects.
     */
    boolean resume_chat=false;

    /**
     * Runs when DTLS connects, through callConnected, for the first connection and for each
     * redial. recall_count is reset so a later drop gets a full set of redial attempts.
     */
    public void Chat_Start(){
        Log("Chat_Start()");

        recall_count=0;
        if(resume_chat==true){
            ResumeChatStart();
        }

        MsgNotice.getInstance(context).clearCall();

        if(move==true){
            HangupAsk();
        }

        c_time.setBackgroundResource(R.drawable.chat_time_blue);

        showTip();

        recall_count=0;
        changeState("chat");
        second=0;
        RingStop();


        btn_cancel.setVisibility(View.INVISIBLE);
        btn_refuse.setVisibility(View.INVISIBLE);
        btn_accept.setVisibility(View.INVISIBLE);
        btn_hangup.setVisibility(View.VISIBLE);
        btn_mute.setVisibility(View.VISIBLE);
        btn_speaker.setVisibility(View.VISIBLE);

        SetSpeaker(speaker);
        chatUtils.Vibrate();

        // chat_second carries over across redials, so 2 seconds or less is taken as a first
        // connection and more as a reconnect, reported as "rechat".
        if(chat_second<=2) {
            Wake.getInstance(context).WakeLockChat();
            Reply("chat");
            Bill("chat");
            Bill("start");
        }else{
            Reply("rechat");
            Bill("rechat");
            Wake.getInstance(context).releaseWakeLockCall();
        }

        Chat_Start_CloseMute();
        return;
    }

    /**
     * Every connection creates a new audio manager, so the microphone is unmuted and the mute
     * button reset on each start.
     */
    public void Chat_Start_CloseMute(){
        try {
            if (audioManager != null) {
                audioManager.setMicrophoneMute(false);
                btn_mute.setBackgroundResource(R.drawable.btn_speaker_off);
                btn_mute.setIcon(R.drawable.btn_mute_off_icon);
                mute=false;
            }
        } catch (Exception e) {
            CrashHandler.getInstance().add(e, "");
        }
    }


    /**
     * The peer is told first; real_hangup then makes disconnect_finish end the call instead of
     * redialing.
     */
    public void Chat_Hangup() {
        Log("用户挂断电话");
        Bill("hangup");
        finish_reason = "hangup";
        SendMsg(uid2, "chat-hangup");
        Log("给对方发送挂断通知");
        real_hangup = true;
        disconnect_finish();
    }


    /**
     * The peer hung up; same teardown without sending anything back.
     */
    public void Chat_Hangup2(){
        Bill("hangup2");
        finish_reason="hangup2";
        real_hangup=true;

        disconnect_finish();
        RingStop();
    }

    /**
     * Final path when real_hangup is set; otherwise a drop during "chat" redials, and a drop in
     * any other state does nothing here. PcmLast runs after ClearData, so the recorder is already
     * stopped when the last segment is queued.
     */
    public void Chat_Finish(){
        if(real_hangup){

            Reply("hangup");
            Bill("finish");
            changeState("finish");
            SetTimeText("通话结束");
            second=0;

            SendFloatWindow("finish","");

            ClearData();
            ClearData();
            ClearData();

            PcmLast();

            Finish();

            // This local handler shadows the field; ClearData runs once more three seconds later.
            final Handler handler = new Handler();
            Runnable runnable=new Runnable(){
                @Override
                public void run() {
                    ClearData();
                }
            };
            handler.postDelayed(runnable, 3000);//3秒后执行
        }else{
            if(state.equals("chat")) {
                ReCall();
                Bill("recall");
            }
        }
    }

    /**
     * The call summary is only sent when chat time is above zero; every wake lock is released
     * whichever way the call ended.
     */
    public void Finish(){
        StopTime();

        FinishUser();

        int time=chat_second;
        if(time>0){
            chatUtils.Finish(callid,uid2,nick2,head2,role,time,comment_second,getChatTime(),voice_check_act,voice_check_id,voice_check_msg);
        }

        chatUtils.Finish();
        Wake.getInstance(context).releaseWakeLockChat();
        Wake.getInstance(context).releaseWakeLockReply();
        Wake.getInstance(context).releaseWakeLockCall();
    }

    /**
     * Only works in "chat", and only changes the mute flag when an audio manager exists, so the
     * flag follows the real microphone state.
     */
    public void Chat_Mute(){
        if(state.equals("chat")==false){
            return;
        }
            if(mute==false) {
                if (audioManager != null) {
                    audioManager.setMicrophoneMute(true);
                    btn_mute.setBackgroundResource(R.drawable.btn_speaker_on);
                    btn_mute.setIcon(R.drawable.btn_mute_on_icon);
                    mute = true;
                }
            }else{
                if (audioManager != null) {
                    audioManager.setMicrophoneMute(false);
                    btn_mute.setBackgroundResource(R.drawable.btn_speaker_off);
                    btn_mute.setIcon(R.drawable.btn_mute_off_icon);
                    mute = false;
                }
            }
    }

    AudioManager audioManager2;
    /**
     * Bound to the test button; sets volume 10 on the first audio track of
     * peerConnectionParameters.stream.
     */
    public void test(){
        peerConnectionParameters.stream.audioTracks.get(0).setVolume(10);
    }

    /**
     * Routes audio both through the AppRTC audio manager and the system AudioManager. The button
     * checks matter because onCreate calls ClearData, and so this method, before init finds the
     * views.
     */
    public void SetSpeaker(boolean mode){
        if(audioManager2==null){
            audioManager2=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }

        speaker=mode;
        if(mode){
            if(audioManager!=null) {
                audioManager.setAudioDeviceInternal(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
            if(audioManager2!=null) {
                audioManager2.setSpeakerphoneOn(true);
            }

            if(btn_speaker!=null){
                btn_speaker.setBackgroundResource(R.drawable.btn_speaker_on);
                btn_speaker.setIcon(R.drawable.btn_speaker_on_icon);
            }

        }else{
            if(audioManager!=null) {
                audioManager.setAudioDeviceInternal(AppRTCAudioManager.AudioDevice.EARPIECE);

            }
            if(audioManager2!=null) {
                audioManager2.setSpeakerphoneOn(false);
            }

            if(btn_speaker!=null){
                btn_speaker.setBackgroundResource(R.drawable.btn_speaker_off);
                btn_speaker.setIcon(R.drawable.btn_speaker_off_icon);
            }

        }
    }

    public void Switch_Speaker() {
        if (this.speaker) {
            SetSpeaker(false);
        } else {
            SetSpeaker(true);
        }
    }

    /**
     * disconnect sets the result code and releases everything; Chat_Finish then decides between
     * ending and redialing.
     */
    public void disconnect_finish(){
        disconnect_only();
        Chat_Finish();
    }



    /**
     * 点击所有控件事件
     * @param view
     */
    public void onClick(View view){
        // Bound from the layout. The hangup button only opens the confirm panel; ask_hangup hangs
        // up and ask_reconnect or a tap on the time forces ReCall.
        switch (view.getId()){
            case R.id.btn_mute://静音

                Chat_Mute();
                break;
            case R.id.btn_speaker://切换听筒模式

                Switch_Speaker();

                break;
            case R.id.btn_hangup://挂断

                HangupAsk();

                break;
            case R.id.btn_cancel://取消

                Call_Cancel();

                break;
            case R.id.btn_refuse://拒绝

                Call_Refuse();


                break;
            case R.id.btn_accept://接受

                chatPermission.Check();


                break;

            case R.id.call_min://最小化

                Call_Min();


                break;

            case R.id.ask_hangup://确定挂断

                Chat_Hangup();

                break;
            case R.id.ask_reconnect://重新连接

                ReCall();

                break;
            case R.id.c_nick://查看日志

                if(c_log.getVisibility()==View.INVISIBLE){
                    c_log.setVisibility(View.VISIBLE);
                }else{
                    c_log.setVisibility(View.INVISIBLE);
                }

                break;
            case R.id.c_time://强制重新连接

                ReCall();

                break;
            case R.id.c_head://查看用户

                SeeUser();

                break;
            case R.id.tips_close://关闭tips

                tips_show=false;
                tips_div.setVisibility(View.INVISIBLE);

                break;
            case R.id.change_data://更换配置

                ChangeData();

                break;
            case R.id.root://收起挂断选项

                if(move){
                    HangupAsk();
                }

                break;
            case R.id.test: //音量测试
                test();
                break;
            case R.id.pcm_show: //录音测试
                chatRecord.show();
                break;
            case R.id.pcm_check: //录音测试
                if(peerConnectionClient.saveRecordedAudioToFile!=null) {
                    peerConnectionClient.saveRecordedAudioToFile.check();
                }
                break;
            case R.id.pcm_start: //录音测试
                if(peerConnectionClient.saveRecordedAudioToFile!=null) {
                    peerConnectionClient.saveRecordedAudioToFile.start();
                }
                break;
            case R.id.pcm_stop: //录音测试
                if(peerConnectionClient.saveRecordedAudioToFile!=null) {
                    peerConnectionClient.saveRecordedAudioToFile.stop();
                }
                break;
        }
    }

    /**
     * Sends the selected setting as "[change]..." twice over MQTT and applies it locally through
     * ChangeData2. For "mysdp" the text comes from the c_sdp field; other items are sent as their
     * spinner text.
     */
    public void ChangeData(){
        String value=spinner_data.getSelectedItem().toString();
        if(value.equals("")){
            MyToast.show(context,"请选择");
            return;
        }


        String data="[change]"+value;
        if(value.equals("mysdp")){
            data="[change]mysdp="+((EditText)findViewById(R.id.c_sdp)).getText().toString();
        }

        SendMsg(uid2,data);
        SendMsg(uid2,data);
        ChangeData2(data);


    }

    /**
     * Opens the profile of the other user with uid2.
     */
    public void SeeUser(){
        Intent intent=new Intent(context,UserActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("uid",uid2);intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    /**
     * Sets the music stream to its maximum; used before playing the low-balance sound.
     */
    public void setMusicVolume(){
        AudioManager localAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        localAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, localAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * Plays the low-balance sound and offers a dialog; "ok" opens PayActivity while the call goes
     * on.
     */
    public void BalanceLess(){
        Play.getInstance(context).playLow(R.raw.less);

        MyDialog dialog=new MyDialog(context,"温馨提示","您的聊币不足通话两分钟，请及时充值", "取消", "充值");
        dialog.listener = new MyDialog.MyDialogListener() {
            @Override
            public void Select(String info) {
                if(info.equals("cancel")){}
                if(info.equals("ok")){
                    Intent intent=new Intent(context,PayActivity.class);
                    Bundle bundle=new Bundle();
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                }
            }
        };
        dialog.show();
    }

    /**
     * EventBus unregistration; onDestroy also unregisters directly.
     */
    public void close(){
        EventBus.getDefault().unregister(this);
    }

    /**
     * Room names are the user id plus the current millisecond time, e.g. "42_123456", so each
     * redial gets a fresh room.
     */
    public void Create_RoomId(){
        room_id=uid+"_"+(System.currentTimeMillis());
    }

    /**
     * Formats chat_second as minutes and seconds with two-digit padding: 125 gives "02:05" and
     * 6000 gives "100:00". Each call also refreshes the ongoing-call notification service.
     */
    public String getChatTime(){
        int secondNumber = ChatTempActivity.chat_second;
        int number1 = secondNumber / 60;
        int number2 = secondNumber % 60;
        String a = "" + number1;
        if (number1 < 10) {
            a = "0" + number1;
        }
        String b = "" + number2;
        if (number2 < 10) {
            b = "0" + number2;
        }
        String str=a + ":" + b;

        ServiceUtils.getInstance(context).StartChatTimeService(nick2,"正在通话 "+str,head2);

        return str;
    }

    /**
     * Also makes c_time visible, which initCalled hides at first.
     */
    public void SetTimeText(String text){
        c_time.setVisibility(View.VISIBLE);
        c_time.setText(text);
    }

    /**
     * Static tick counter reset on most state changes; each state in Time() compares it to its own
     * timeout.
     */
    public static int second = 0;


    /**
     * A cancelled Timer cannot be scheduled again, so StopTime drops both objects and new ones are
     * made; this keeps a single timer running. The first tick comes after 10 ms, then every
     * second.
     */
    public void StartTime(){
        StopTime();
        second=0;
        if(timer==null){
            timer=new Timer();
        }
        if(task==null){
            task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(TIME);
                }
            };
        }
        if(timer!=null&& task!=null) {
            timer.schedule(task,10, 1000);
        }
    }

    public void StopTime(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        if(task!=null){
            task.cancel();
            task=null;
        }
    }

    /**
     * Queues a report line for the Reply singleton, which Time() checks on each tick.
     */
    public void Reply(String action){
        String data="callid="+callid+"&role="+role+"&action="+action;
        Reply.getInstance(context).add(data);
        chatUtils.Log("[reply]"+data);
    }

    /**
     * On API 23 and above without overlay permission, the user is asked for it instead of the call
     * moving to the background.
     */
    public void Call_Min(){
        Bill("call_min");
        show_float=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            if (!Settings.canDrawOverlays(this)) {
                AskFloat();
            }else{
                moveTaskToBack(true);
            }
        }else {
            moveTaskToBack(true);
        }

    }

    public void AskFloat(){
        MsgDialog dialog=new MsgDialog(context,"温馨提示","最小化功能需要开启悬浮窗权限", "", "去开启");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String info) {
                if(info.equals("ok")){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        };
        dialog.show();

    }


    /**
     * Reports the call state to the floating window, with "hide" while this activity is on top.
     * Without overlay permission on API 23 and above the JSON goes over EventBus; this activity's
     * getMessage receives it too, parses it, and its type matches no branch.
     */
    public void SendFloatWindow(String state,String second){
        if(show_float==false){
            return;
        }
        if(isTopActivity()){
            state="hide";
        }
        String str=jsonMessage("type","float_window","state",state,
                "second",second);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            if (Settings.canDrawOverlays(this)) {
                Bundle bundle=new Bundle();
                bundle.putString("state",state);
                bundle.putString("second",second);
                Intent intent=new Intent(context, FloatService.class);
                intent.putExtras(bundle);
                context.startService(intent);
            }else {
                EventBus.getDefault().post(str);
            }
        }else{
            Bundle bundle=new Bundle();
            bundle.putString("state",state);
            bundle.putString("second",second);
            Intent intent=new Intent(context, FloatService.class);
            intent.putExtras(bundle);
            context.startService(intent);
        }

    }

    /**
     * Checks the top activity of the first running task; any exception gives false, so the
     * floating window is not hidden.
     */
    private boolean isTopActivity() {
        boolean result=false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskList = manager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo info = runningTaskList.get(0);
            String className = info.topActivity.getClassName();
            result = className.contains(TAG);
        }catch (Exception ex){}
        return result;
    }

    /**
     * Publishes through the MQTT singleton to the given user id; delivery is left to that client.
     */
    public void SendMsg(String uid,String msg){
        Mqtt.getInstance(context).publish(uid,msg);
    }

    /**
     * Main-thread EventBus handler for plain commands and JSON. Exact commands are matched first,
     * then any text containing "[change]", then anything under 30 characters is dropped, and the
     * rest is parsed as JSON by "type". The plain "recall" redials this side; a JSON "recall"
     * carries a room id and rejoins through ReCall2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String msg) {
        if(msg.equals("pcm")){
            Pcm();
            return;
        }

        if(msg.equals("conf")){
            Conf();
            return;
        }

        if(msg.equals("phone-remote")){
            Phone("remote");
            return;
        }

        if(msg.equals("phone-no")){
            Phone("no2");
            return;
        }


        if(msg.indexOf("[change]")!=-1) {
            ChangeData2(msg);

            return;
        }

        if(msg.equals("hangup")){
            Chat_Hangup();
            return;
        }

        if(msg.equals("record")){
            record=true;
            ReCall();
            return;
        }

        if(msg.equals("less")){
            Bill("less2");
            setMusicVolume();
            Play.getInstance(context).playLow(R.raw.less);
            return;
        }

        // second is reset only on the first "call-pop", so repeats from initCalled do not extend
        // the caller's wait.
        if(msg.equals("call-pop")){
            Bill("call-pop2");
            Reply("pop");
            if(!state.equals("call-pop")){
                c_time.setText("对方弹屏");
                second=0;
            }
            changeState("call-pop");
            return;
        }

        if(msg.equals("call-ring")){
            Bill("call-ring2");
            Reply("ring");
            if(!state.equals("call-ring")){
                second=0;
                c_time.setText("对方响铃");
            }
            changeState("call-ring");
            return;
        }

        if(msg.equals("call-cancel")){
            Call_Cancel2();
            return;
        }

        if(msg.equals("call-refuse")){
            Call_Refuse2();
            return;
        }

        if(msg.equals("chat-hangup")){
            Chat_Hangup2();
            return;
        }

        if(msg.equals("recall")){
            ReCall();
            return;
        }

        // Shorter texts are unknown commands; only longer ones are tried as JSON.
        if(msg.length()<30){
            return;
        }

        try {
            JSONObject jo = new JSONObject(msg);
            String type = jo.getString("type");

            if(type.equals("recall")){
                room_id=jo.getString("room_id");
                ReCall2();
            }

            if(type.equals("voice-check")){
                VoiceCheck(msg);
            }
            if(type.equals("voice-check2")){
                VoiceCheck2(msg);
            }
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }


    }
    public void log(String str){
        Log.e("chat-activity","------------"+str);
    }


    /**
     * "no" means no phone call, "self" a cellular call on this phone, "remote" one on the peer's
     * phone, "no2" the peer's call ended; Time() shows a notice for "self" and "remote".
     */
    String phone="no";
    /**
     * Silences the first track of the stream while either side is on a phone call and restores
     * volume afterwards. A local incoming call tells the peer with "phone-remote", and its end
     * with "phone-no", three times each.
     */
    public void Phone(String phone){
        this.phone=phone;
        //来电自己接听
        if(phone.equals("self")){
            SendMsg(uid2,"phone-remote");
            SendMsg(uid2,"phone-remote");
            SendMsg(uid2,"phone-remote");
            if(peerConnectionParameters!=null && peerConnectionParameters.stream!=null) {
                peerConnectionParameters.stream.audioTracks.get(0).setVolume(0);
            }
        }
        //对方正在接电话
        if(phone.equals("remote")){
            if(peerConnectionParameters!=null && peerConnectionParameters.stream!=null) {
                peerConnectionParameters.stream.audioTracks.get(0).setVolume(0);
            }
        }
        //来电挂断
        if(phone.equals("no")){
            if(peerConnectionParameters!=null && peerConnectionParameters.stream!=null) {
                SendMsg(uid2,"phone-no");
                SendMsg(uid2,"phone-no");
                SendMsg(uid2,"phone-no");
                peerConnectionParameters.stream.audioTracks.get(0).setVolume(volume);
            }
        }
        if(phone.equals("no2")){
            if(peerConnectionParameters!=null && peerConnectionParameters.stream!=null) {
                peerConnectionParameters.stream.audioTracks.get(0).setVolume(volume);
            }
        }
    }

    /**
     * Registers for call state changes; onDestroy unregisters with LISTEN_NONE.
     */
    private void telephony(){
        tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm!=null){
            try {
                myPhoneCallListener=new MyPhoneCallListener();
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
            }catch (Exception ex){}
        }
    }


    /**
     * Seconds into the current recording segment, counted 0 to 60 by Time() and PcmTime.
     */
    public static int pcm_second=0;
    String pcm_server="";
    public String change_data="";

    /**
     * Handles a voice check result. act, id, msg, msg2 and label must all be present or the
     * message is dropped, and a "second" value containing "s" is ignored. "ok" hides the warning;
     * "hangup" forwards the result as "voice-check2" with msg2 and ends the call; any other act
     * wakes the screen, starts this activity class, restarts the current segment in add mode and
     * shows a warning whose cancel button asks for review.
     */
    public void VoiceCheck(String data){
        c_pcm_res.setText(data);
        try {
            JSONObject jo = new JSONObject(data);
            String act=jo.getString("act");
            String id=jo.getString("id");
            String msg=jo.getString("msg");
            String msg2=jo.getString("msg2");
            String label=jo.getString("label");
            String second="";
            if(jo.has("second")){
                second=jo.getString("second");
            }
            if(second.indexOf("s")!=-1){return;}

            if(act.equals("ok")){
                c_msg.setVisibility(View.GONE);
            }

            if(act.equals("ok")==false) {

                Reply("voice-check:"+label);
                Bill("voice-check:"+label);
                voice_check_msg=msg;
                voice_check_id=id;

                if(act.equals("hangup")){
                    voice_check_act="hangup";
                    jo.put("type","voice-check2");
                    jo.put("msg",msg2);
                    SendMsg(uid2,jo.toString());
                    Chat_Hangup();
                    return;
                }

                wakeUpAndUnlock();

                Intent intent=new Intent(context,ChatTempActivity.class);
                startActivity(intent);

                if(pcm_mode.equals("add")) {
                    chatRecord.DelPcm(callid + "-" + role + "-" + pcm_file_second + ".xml");
                    Pcm();
                }

                chatUtils.VibrateWarn();
                Play.getInstance(context).playLow(R.raw.warn);
                c_msg.setVisibility(View.VISIBLE);
                c_msg.setText(msg);
                MsgDialog msgDialog=new MsgDialog(context,"警告",msg,"误报申诉", "我知道了");
                msgDialog.listener=new MsgDialog.MsgDialogListener(){
                    @Override
                    public void Select(String info) {
                        if(info.equals("cancel")){
                            chatUtils.Review(voice_check_id);
                        }
                    }
                };
                msgDialog.show();

            }

        } catch (JSONException e) {
        }
    }


    /**
     * The peer's copy of a hangup result: it logs and hangs up but does not forward, so the two
     * sides do not bounce the message.
     */
    public void VoiceCheck2(String data){
        c_pcm_res.setText(data);
        try {
            JSONObject jo = new JSONObject(data);
            String act=jo.getString("act");
            String id=jo.getString("id");
            String msg=jo.getString("msg");
            String msg2=jo.getString("msg2");
            String label=jo.getString("label");

            if(act.equals("ok")==false) {

                Reply("voice-check2:"+label);
                Bill("voice-check2:"+label);
                voice_check_msg=msg;
                voice_check_id=id;

                if(act.equals("hangup")){
                    voice_check_act="hangup";
                    Chat_Hangup();
                    return;
                }

            }

        } catch (JSONException e) {
        }

    }

    /**
     * Kept for the call summary sent by Finish().
     */
    String voice_check_msg="";
    String voice_check_id="";
    String voice_check_act="";


    /**
     * Cleanup only happens when finish came through FinishUser; a destroy by the system for a
     * configuration change or low memory skips it, and the next onCreate resumes through the
     * callid_last match. Billing is uploaded three seconds later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopTime();


        if(isChangingConfigurations()){
            Bill("destroy-isChangingConfigurations()");
            MyLog.show("destroy-isChangingConfigurations()");
        }
        if(isFinishing()){
            Bill("destroy-isFinishing()");
            MyLog.show("destroy-isFinishing()");
        }
        MyLog.show("destroy-finish_user="+finish_user);


        Bill("finish_user-"+finish_user);
        Bill("destroy");


        tm.listen(myPhoneCallListener,  PhoneStateListener.LISTEN_NONE);
        EventBus.getDefault().unregister(this);

        if(finish_user) {
            if(finish_reason.equals("sys")){
                // A close by the system while still ringing on the called side is reported as
                // "fail".
                if(state.equals("ring")){
                    Reply("fail");
                }
            }

            SendFloatWindow("init","");

            // Any user finish that did not pass through Chat_Finish still tells the peer with
            // Chat_Hangup.
            if(!state.equals("finish")){
                Chat_Hangup();
            }

            ClearData();


            StopTime();
            MqttUtils.getInstance(context).wakeUpAndUnlock();

            RingStop();

            SendFloatWindow("finish","");

            Wake.getInstance(context).releaseWakeLockChat();
            Wake.getInstance(context).releaseWakeLockReply();
            Wake.getInstance(context).releaseWakeLockCall();

            Handler handler = new Handler();
            Runnable runnable=new Runnable(){
                @Override
                public void run() {
                    try {
                        ChatBill.getInstance(context).upload();
                    }catch (Exception ex){

                    }
                }
            };
            handler.postDelayed(runnable, 3000);//3秒后执行


        }


    }

    /**
     * Set only by FinishUser; onDestroy uses it to tell a finish by this code from one by the
     * system.
     */
    boolean finish_user=false;
    public void FinishUser(){
        finish_user=true;
        finish();
    }

    /**
     * The wake lock uses ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on even though it
     * is released right away. The keyguard lock is re-enabled and then disabled to drop the lock
     * screen.
     */
    public void wakeUpAndUnlock(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "brilatra:voice-check");
        //点亮屏幕
        wl.setReferenceCounted(false);
        wl.acquire(10000);
        wl.release();
        //解锁
        KeyguardManager km= (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        kl.reenableKeyguard();
        kl.disableKeyguard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 定时运行线程
     */
    Handler handler = new Handler(){
        // Created as a field on the main thread, so every message runs there. -1 from failed
        // fetches matches no case. RECALL is ignored while second is 0, which drops requests that
        // arrive right after ReCall has reset it.
        public void handleMessage(Message msg){
            switch (msg.what) {
                case CONF:
                    Conf2();
                break;
                case TIPS:
                    getTips2();
                break;
                case SECONDS:
                    ReSeconds2();
                break;
                case TIME:
                    Time();
                break;
                case TIME_TEXT:
                    c_time.setBackgroundResource(R.drawable.chat_time_light);
                    SetTimeText(msg.obj.toString());
                    break;
                case RECALL:
                    if(second!=0) {
                        ReCall();
                    }
                    break;
            }
        }
    };

    /**
     * Set from the configuration and passed to the call summary in Finish().
     */
    int comment_second=0;

    /**
     * Fetches the allowed seconds on a worker thread; a usable reply is applied on the main thread
     * by ReSeconds2.
     */
    public void ReSeconds(){
        new Thread(){
            public void run(){
                response_seconds= myURL.get(App.getServer()+"call_voice/seconds.jsp"
                        +"?role="+role+"&uid="+uid+"&uid2="+uid2);
                if(response_seconds.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(SECONDS);
                }
            }}.start();
    }

    public void ReSeconds2(){
        chatUtils.Log("seconds:"+response_seconds);
        // Only an all-digit reply replaces seconds; "error" or any other text keeps the old limit.
        if(isInt(response_seconds)){
            seconds=response_seconds;
        }
    }

    /**
     * Whole-string match of one or more ASCII digits: "600" passes, "" and "-5" fail.
     */
    public static boolean isInt(String str){
        return Pattern.compile("[0-9]+").matcher(str).matches();
    }

    /**
     * Back sends the call to the background rather than finishing it. Volume down stops the ring
     * on the called side and mute stops it always; both still pass to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(role.equals("called")){
                RingStop();
            }
            moveTaskToBack(false);
            return true;
        }
        if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
            if(role.equals("called")){
                RingStop();
            }
        }
        if(keyCode==KeyEvent.KEYCODE_VOLUME_MUTE){
            RingStop();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Real metrics include the system bars.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * The sticky immersive flag is only added on API 19 and above.
     */
    public static int getSystemUiVisibility() {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return flags;
    }


    public boolean useCamera2() {
        return true;
    }


    public boolean captureToTexture(){
        return false;
    }


    /**
     * Returns a front camera capturer if one can be created, else any other camera, else null.
     */
    public VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }


    /**
     * The result returns in onActivityResult under CAPTURE_PERMISSION_REQUEST_CODE.
     */
    public void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getApplication().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), CAPTURE_PERMISSION_REQUEST_CODE);
    }


    /**
     * Stores the screen capture grant in static fields for createScreenCapturer, then starts the
     * call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE_PERMISSION_REQUEST_CODE)
            return;
        mediaProjectionPermissionResultCode = resultCode;
        mediaProjectionPermissionResultData = data;
        startCall();
    }




    /**
     * Returns null, so no video capturer is supplied.
     */
    public VideoCapturer createVideoCapturer() {
        return null;
    }

    /**
     * Needs RESULT_OK from the screen capture request; otherwise, or when the grant is revoked,
     * reportError disconnects.
     */
    public VideoCapturer createScreenCapturer() {
        if (mediaProjectionPermissionResultCode != Activity.RESULT_OK) {
            reportError("User didn't give permission to capture the screen.");
            return null;
        }
        return new ScreenCapturerAndroid(
                mediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                reportError("User revoked permission to capture the screen.");
            }
        });
    }


    @Override
    public void onStop() {
        super.onStop();
        activityRunning = false;
        // Don't stop the video when using screencapture to allow user to show other apps to the remote
        // end.
        if (peerConnectionClient != null && !screencaptureEnabled) {
            // Video is only stopped while screen capture is off.
            peerConnectionClient.stopVideoSource();
        }
    }

    // Activity interfaces
    @Override
    public void onStart() {
        // The allowed seconds are refreshed each time the screen becomes visible.
        super.onStart();

        MsgNotice.getInstance(context).clearCall();

        ReSeconds();

        activityRunning = true;
        // Video is not paused for screencapture.
        if (peerConnectionClient != null && !screencaptureEnabled) {
            peerConnectionClient.startVideoSource();
        }
    }

    /**
     * Builds a fresh connection: state reset and old objects released, permissions, room URI and
     * room id checked, with any failure finishing the activity. Then peer connection parameters
     * (carrying the record flag, audio settings and the recording folder), a signaling client,
     * room parameters and a peer connection factory are created before startCall.
     */
    public void Start(){
        iceConnected=false;
        ClearData();
        connected=false;
        signalingParameters=null;
        EglBase eglBase=EglBase.create();

        for (String permission : MANDATORY_PERMISSIONS) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                logAndToast("Permission " + permission + " is not granted");
                setResult(RESULT_CANCELED);
                FinishUser();
                return;
            }
        }

        if (roomUri == null) {
            Log2.e(TAG, "Didn't get any URL in intent!");
            setResult(RESULT_CANCELED);
            FinishUser();
            return;
        }

        if (room_id == null || room_id.length() == 0) {
            setResult(RESULT_CANCELED);
            FinishUser();
            return;
        }

        screencaptureEnabled=false;
        Log("SampleRate="+SampleRate);
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                false, false, false, 0, 0,
                0, 0, "VP8", true,
                false, BitRate, codec, false, false,
                record, useOpenSLES, disableBuildInAEC, disableBuildInAGC, disableBuildInNS,
                false, false, null, SampleRate, volume, iceTransportsType,
                audioJitterBufferMaxPackets, audioJitterBufferFastAccelerate, mysdp);
        Log.e("-","mysdp:"+mysdp);
        peerConnectionParameters.setData(pcm_folder,callid,role);
        commandLineRun=false;

        // Use a direct client when the room name looks like an IP.
        if (!DirectRTCClient.IP_PATTERN.matcher(room_id).matches()) {
            // WebSocket signaling is used unless the room id matches DirectRTCClient.IP_PATTERN;
            // ids from Create_RoomId contain an underscore.
            appRtcClient = new WebSocketRTCClient(this, iceTransportsType, transport);
        } else {
            Log2.i(TAG, "Using DirectRTCClient because room name looks like an IP.");
            appRtcClient = new DirectRTCClient(this);
        }
        chatUtils.Log(room_id);
        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUri.toString(), room_id, false, "");

        peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase, peerConnectionParameters, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);

        startCall();
    }

    public void startCall() {
        if (appRtcClient == null) {
            Log2.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        Log("startCall()");
        // Joining the room leads to onConnectedToRoom on the signaling side; the audio manager is
        // created only after the join starts.
        callStartedTimeMs = System.currentTimeMillis();

        // Start room connection.
        appRtcClient.connectToRoom(roomConnectionParameters);

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(getApplicationContext());
        Log2.d(TAG, "Starting the audio manager...");
        audioManager.setVolume();
    }

    public void setSwappedFeeds(boolean isSwappedFeeds) {
    }




    /**
     * Reached from onConnected on the UI thread. Chat_Start runs first, so the chat state is
     * entered even when the checks below stop the stats setup.
     */
    public void callConnected() {
        Chat_Start();

        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log("Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null || isError) {
            Log2.w(TAG, "Call is connected in closed or error state");
            return;
        }
        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        setSwappedFeeds(false /* isSwappedFeeds */);

    }

    // This method is called when the audio manager reports audio device change,
    // e.g. from wired headset to speakerphone.
    public void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        // Logged only; routing is set by SetSpeaker.
        Log2.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    // Disconnect from remote resources and dispose of local resources.
    public void disconnect() {
        // The result is RESULT_OK only for a connected call without an error.
        activityRunning = false;

        ClearData();

        if (connected && !isError) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    public void disconnectWithErrorMessage(final String errorMessage) {
        disconnect();
        Log(errorMessage);
    }

    // Log |msg| and Toast about it.
    public void logAndToast(String msg) {
        // The previous toast is cancelled so only the latest message shows.
        Log2.e(TAG, msg);
        if (logToast != null) {
            logToast.cancel();
        }
        logToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        logToast.show();
    }

    // Helper functions.
    public void reportError(final String errorMessage) {
        // Runs on the UI thread; only the first error while isError is false disconnects, and
        // callConnected skips stats once it is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(errorMessage);
                }
            }
        });
    }



    /**
     * Creates the peer connection with the signaling parameters. The caller makes the offer; the
     * called side applies an offer from the room, answers and adds stored candidates. Any
     * exception goes to ChatError, which requests a redial.
     */
    public void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        try {
            final long delta = System.currentTimeMillis() - callStartedTimeMs;

            signalingParameters = params;
            Log("Creating peer connection, delay=" + delta + "ms");
            if(peerConnectionClient==null){
                Log("捕捉错误：peerConnectionClient is null");
                return;
            }
            peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, null,signalingParameters);
            if(role.equals("caller")){
                Log("Creating OFFER...");
                peerConnectionClient.createOffer();
            }
            else {
                if (params.offerSdp != null) {
                    peerConnectionClient.setRemoteDescription(params.offerSdp);
                    Log("Creating ANSWER...");
                    peerConnectionClient.createAnswer();
                }
                if (params.iceCandidates != null) {
                    // Add remote ICE candidates from room.
                    for (IceCandidate iceCandidate : params.iceCandidates) {
                        peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                    }
                }
            }
        }catch (Exception ex){
            ChatError("[onConnectedToRoomInternal]"+ex.toString());
        }
    }

    @Override
    public void onPeerConnectionClosed() {

    }

    /**
     * Stats are requested every second by callConnected but nothing is done with them.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError && connected) {

                }
            }
        });
    }

    /**
     * Bills and logs the error, then asks the handler to redial unless the call was ended by a
     * user action.
     */
    public void ChatError(String error){
        Bill(error);
        Log2.e(TAG,"[ChatError]"+error);
        Log("[ChatError]"+error);
        Log("[ChatError]real_hangup="+real_hangup);
        if(!real_hangup){
            handler.sendEmptyMessage(RECALL);
        }
    }

    /**
     * This method is called as Log("..."); Log.e(...) elsewhere is android.util.Log. Messages go
     * to logcat and to the on-screen log in chatUtils.
     */
    public void Log(String str){
        Log2.e(TAG,str);
        chatUtils.Log(str);
    }

    /**
     * Every peer connection error leads to a redial request through ChatError.
     */
    @Override
    public void onPeerConnectionError(final String description) {
        ChatError("[onPeerConnectionError]"+description);
        Log(description);
    }


    /**
     * Signaling callbacks come from the client's thread, so the work moves to the UI thread.
     */
    @Override
    public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
        try {
            runOnUiThread(() -> onConnectedToRoomInternal(params));
        }catch (Exception ex){
            ChatError("[onConnectedToRoom]"+ex.toString());
        }

    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        try {
            final long delta = System.currentTimeMillis() - callStartedTimeMs;
            runOnUiThread(() -> {
                if (peerConnectionClient == null) {
                    Log2.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                Log("Received remote " + sdp.type + ", delay=" + delta + "ms");
                Log.e("sdp123:", sdp.description);
                peerConnectionClient.setRemoteDescription(sdp);
                // Only the called side answers; the caller just applies the answer to its offer.
                if (role.equals("called")) {
                    Log("Creating ANSWER...");
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }
            });
        }catch (Exception ex){
            ChatError("[onRemoteDescription]"+ex.toString());
        }

    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        try {
            runOnUiThread(() -> {
                if (peerConnectionClient == null) {
                    Log2.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            });
        }catch (Exception ex){
            ChatError("[onRemoteIceCandidate]"+ex.toString());
        }

    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        try {
            runOnUiThread(() -> {
                if (peerConnectionClient == null) {
                    Log2.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            });
        }catch (Exception ex){
            ChatError("[onRemoteIceCandidatesRemoved]"+ex.toString());
        }

    }

    /**
     * A closed signaling channel goes through disconnect_finish, which redials during "chat"
     * unless real_hangup is set.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(() -> {
            Log("onChannelClose()-----"
                    + "->Remote end hung up; dropping PeerConnection");
            disconnect_finish();
        });
    }

    /**
     * A timeout description also triggers Wake's ring. A caller failing during "init" moves to
     * room_server2 for the next Start; the error then requests a redial through ChatError.
     */
    @Override
    public void onChannelError(final String description) {


        if(description.indexOf("timeout")!=-1){
            Wake.getInstance(context).Ring();
        }

        if(state.equals("init")&&role.equals("caller")){
            roomUrl=room_server2;
            room_server=room_server2;
            roomUri = Uri.parse(roomUrl);
        }

        Log("onChannelError-网络连接错误");
        ChatError("[onChannelError]"+description);
        Bill("[onChannelError]"+description);
        Log("server-error:错误:"+description);
        Bill("[onChannelError]"+room_server2);

    }


    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // Each local description counts one room entry through EnterRoom before the offer or
        // answer is sent, which is how the caller tells a first join from a rejoin.
        Log.e("----","chat-sdp"+sdp.description);

        try {
            if (peerConnectionClient == null) {
                Log("捕捉错误：peerConnectionClient is null");
                return;
            }
            final long delta = System.currentTimeMillis() - callStartedTimeMs;
            runOnUiThread(() -> {
                if (appRtcClient != null) {
                    EnterRoom();
                    Log("Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (role.equals("caller")) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
            });
        }catch (Exception ex){
            ChatError("[onLocalDescription]"+ex.toString());
        }
    }

    /**
     * Local candidates are sent only while a signaling client exists.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        try {
            if (peerConnectionClient == null) {
                Log("捕捉错误：peerConnectionClient is null");
                return;
            }
           runOnUiThread(() -> {
               if (appRtcClient != null) {
                   appRtcClient.sendLocalIceCandidate(candidate);
               }
           });
        }catch (Exception ex){
            ChatError("[onIceCandidate]"+ex.toString());
        }


    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(() -> {
            if (appRtcClient != null) {
                appRtcClient.sendLocalIceCandidateRemovals(candidates);
            }
        });
    }

    /**
     * Logged only; the chat starts on DTLS connection in onConnected.
     */
    @Override
    public void onIceConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(() -> {
            Log("ICE connected, delay=" + delta + "ms");
        });
    }

    @Override
    public void onIceDisconnected() {
        runOnUiThread(() -> {
            Log("ICE disconnected");
        });
    }

    /**
     * DTLS connection marks the call connected and starts the chat through callConnected.
     */
    @Override
    public void onConnected() {
        try {
            if (peerConnectionClient == null) {
                Log("捕捉错误：peerConnectionClient is null");
                return;
            }
            final long delta = System.currentTimeMillis() - callStartedTimeMs;
            runOnUiThread(() -> {
                Log("DTLS connected, delay=" + delta + "ms");
                Log("ICE connected, delay=" + delta + "ms");
                connected = true;
                iceConnected = true;
                callConnected();
            });
        }catch (Exception ex){
            ChatError("[onConnected()]"+ex.toString());
        }



    }

    /**
     * A lost connection tears down through disconnect_finish, which redials in "chat" unless the
     * call was ended on purpose.
     */
    @Override
    public void onDisconnected() {
        runOnUiThread(() -> {
            Log("DTLS disconnected");
            connected = false;
            Log("onIceDisconnected()"
                    + "------>ICE disconnected");
            iceConnected = false;
            disconnect_finish();
        });
    }

    /**
     * Floating window updates resume whenever the call screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        show_float=true;
        super.onPause();
    }

    /**
     * Forwards frames to a replaceable target; both methods are synchronized so a target change
     * cannot interleave with a frame delivery, and frames are dropped while the target is null.
     */
    public static class ProxyVideoSink implements VideoSink {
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

}
