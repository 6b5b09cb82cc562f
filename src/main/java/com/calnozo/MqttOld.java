/*
 * Keeps one MQTT connection per app process for the signed-in user and turns incoming messages
 * into calls, signals and alerts. Connection work runs on a background thread and on the Paho
 * callback threads, which post LOST, MSG, SUCCESS or FAIL messages to `handler`, so the state
 * changes and message handling run on that handler's looper thread. A lost or failed connection
 * schedules one reconnect task through `getHandler`, which first clears any pending one. `check`
 * (or `start`) must run first so that `uid` and `topic` are set before `init` builds the client
 * and `ConnectSuccess` subscribes. Short messages are forwarded to ChatService as signal codes;
 * longer ones are parsed as JSON and dispatched by their "type".
 */
package com.calnozo;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.chat.ChatActivity;
import com.chat.ChatService;
import com.chat.Log2;
import com.brilatra.R;
import com.ralvatia.MsgNotice;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Refresh;
import tools.Ring;
import tools.User;
import tools.Vibrate;

public class MqttOld {

    /**
     * `what` codes for `handler`; the Paho callbacks and the connect thread send these so that
     * handling runs on the handler's thread.
     */
    static final int LOST = 0;
    static final int MSG = 1;
    static final int SUCCESS = 2;
    static final int FAIL = 3;
    private String host = "tcp://mqtt.chatservice.example:1883";
    private String userName = "user";
    private String passWord = "YOUR_MQTT_PASSWORD";
    private MqttClient client;
    private MqttConnectOptions options;
    public Handler handler2;
    private Vibrator vibrator;

    /**
     * Static status read elsewhere; set to "connect", "success", "fail" or "lost", and `check`
     * will not start a second connect while it is "connect".
     */
    public static String state = "";


    String uid;
    /**
     * Subscribed topic; "0" until `check` or `check_no_music` sets it to "l" plus the user's UID.
     */
    public String topic = "0";


    Context context;


    User user;


    private static final String mWakeLockName = "brilatra:wakelock";
    /** 正常重连（一次） **/
    Runnable runnable_lost = new Runnable() {
        // Runs 100 ms after a LOST message: counts the loss, shows "lost", wakes the screen, plays
        // a sound, then asks both `check` and `Reconnect` to reconnect.
        @Override
        public void run() {

            MqttUtils.getInstance(context).LostAdd();
            Play.getInstance(context).Msg("lost");
            wakeUp();
            Play.getInstance(context).play2();
            check();

            Reconnect();


        }
    };
    /** 失败重连（多次）**/
    Runnable runnable_fail = new Runnable() {
        // Runs 5 s after a FAIL message. `fail_num` was already raised by the handler, so failures
        // one to five retry directly; on the sixth the counter is reset and `Refresh` is used
        // instead.
        @Override
        public void run() {
            Play.getInstance(context).Msg("fail");
            // Example: after six failed connects `fail_num` is 6, so this takes the Refresh
            // branch, which sets it back to 0.
            if(fail_num<=5){
                Reconnect();
            }else{
                Refresh();
            }

            // Runs after the retry is started; `check` then skips its own connect, because
            // `connect` has set `state` to "connect".
            wakeUp();
            Play.getInstance(context).play2();
            check();


        }
    };

    /**
     * Sends `content` to the other user's topic, "l" plus their uid, with QoS 2 and no retain.
     * Publish errors are ignored. If the client is missing or disconnected, it calls `check`,
     * blocks the calling thread for 1.5 s and tries exactly once more.
     */
    public void publish(String uid,String content){
        String pub;
        pub = "l"+uid;
        if (client != null && client.isConnected()) {
            try {
                client.publish(pub, content.getBytes(), 2, false);
            } catch (MqttException e) {

            }
        }
        // Runs after a successful first send too, so this check also catches a client that was
        // null or dropped before the first attempt.
        if (client == null||!client.isConnected()) {
            check();
            try {
                //给重连时间
                Thread.sleep(1500);
            } catch (InterruptedException e) {

            }
            if (client != null && client.isConnected()) {
                try {
                    client.publish(pub, content.getBytes(), 2, false);
                } catch (MqttException e) {

                }
            }
        }
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Releases any held lock before taking a new one, so at most one partial wake lock is held;
     * `ConnectSuccess` releases it again.
     */
    public synchronized void acquireWakeLock() {
        releaseWakeLock();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakeLockName);
            if (wakeLock != null) {
                // Not reference counted, so a single `release` frees it no matter how often
                // `acquire` was called.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }
    public synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
    /**
     * `init` must come first; `startReconnect` only connects an existing client.
     */
    public void start() {
        init();
        startReconnect();
    }
    /**
     * Consecutive failed connects; reset by `ConnectSuccess` and by `Refresh`.
     */
    int fail_num = 0;
    public void Refresh(){
        fail_num = 0;
        Refresh.getInstance(context).New();
    }
    public void Reconnect(){
        // A null UID or "0" means no user, and then nothing is reconnected.
        uid = user.getUID2();
        if(uid==null){
            return;
        }
        if(uid.equals("0")){
            return;
        }

        acquireWakeLock();

        Play.getInstance(context).play2();

        startReconnect();

    }

    public void RingStop(){
        // Asks the app's receiver to stop ringing through the "ring-stop" action.
        Intent intentCancel = new Intent(context, MyBroadcastReceiver.class);
        intentCancel.setAction("ring-stop");
        context.sendBroadcast(intentCancel);
    }

    //正式开始
    public  void Start_ChatService(Bundle bundle){

        // From API 26 (O) on, a background caller must use startForegroundService to start the
        // service.
        Intent intent = new Intent(context, ChatService.class);

        intent.putExtras(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }


    }

    //正式打开界面
    public  void Start_ChatActivity(Bundle bundle){


        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }
    /**
     * Dispatches one received payload. Any payload shorter than 30 characters is a plain signal
     * code and never reaches the JSON parser. For example "call-cancel" (11 characters) is posted
     * on EventBus, stops the ring and is sent to ChatService as act "signal". A payload that is
     * not valid JSON, or lacks a required key, is logged and dropped by the catch block.
     */
    public void Msg(String msg){

        Log.e("【收到消息】", msg);

        MqttLog.getInstance(context).log("[msg]"+msg);


        // "refresh" is 7 characters long, so after this it also goes through the short-signal path
        // below.
        if(msg.equals("refresh")){
            Refresh.getInstance(context).New();
        }

        if(msg.length()<30){


            EventBus.getDefault().post(msg);


            if(msg.equals("call-cancel")){

                RingStop();

            }

            Intent service = new Intent(context, ChatService.class);
            Bundle bundle = new Bundle();
            bundle.putString("act", "signal");
            bundle.putString("code",msg);
            service.putExtras(bundle);
            context.startService(service);


            return;
        }


        String type = "";
        try {
            JSONObject json = new JSONObject(msg);
            type = json.getString("type");



            /**
             * 呼叫
             */
            if (type.equals("call")){

                Log2.e("Mqtt","[called]"+msg);
                //唤醒
                wakeUpAndUnlock();

                String uid2 = "";

                String nick2 = "";
                String head2 = "";
                String pcm = "";
                String seconds = "";
                String callid = "";
                String room_id = "";

                String network_server = "";
                String room_server = "";

                String nb = "";

                int volume = 0;

                uid2 = json.getString("uid");

                nick2 = json.getString("nick");
                 head2  = json.getString("head");


                // Tells the caller three times that this side is ringing; each `publish` may block
                // for 1.5 s when disconnected.
                Mqtt.getInstance(context).publish(uid2,"call-ring");
                Mqtt.getInstance(context).publish(uid2,"call-ring");
                Mqtt.getInstance(context).publish(uid2,"call-ring");


                //显示到通知栏
                MsgNotice.getInstance(context).showCall(head2,nick2,"邀请您语音通话 点击接听");

                // These keys are required too. They are read after the notification, so if one is
                // missing the notification stays but ChatService is not started.
                callid= json.getString("callid");
                room_id= json.getString("room_id");

                seconds= json.getString("seconds");
                pcm= json.getString("pcm");

                Log.e("---","pcm="+pcm);

                network_server = json.getString("pcm_server");
                room_server = json.getString("room_server");

                if (json.has("nb")) {
                    nb = json.getString("nb");
                }

                if (json.has("volume")) {
                    volume = json.getInt("volume");
                }
                // An absent or zero volume becomes 1, so the service always gets a value of at
                // least 1 unless a negative one is sent.
                if (volume == 0) {
                    volume =  1;
                }


                String iceTransportsType = "all";
                if (json.has("iceTransportsType")) {
                    iceTransportsType = json.getString("iceTransportsType");
                }

                String transport = "udp";
                if (json.has("transport")) {
                    transport = json.getString("transport");
                }

                String audioJitterBufferMaxPackets = "";
                if (json.has("audioJitterBufferMaxPackets")) {
                    audioJitterBufferMaxPackets = json.getString("audioJitterBufferMaxPackets");
                }
                String audioJitterBufferFastAccelerate = "";
                if (json.has("audioJitterBufferFastAccelerate")) {
                    audioJitterBufferFastAccelerate = json.getString("audioJitterBufferFastAccelerate");
                }

                // Defaults of 16 and 16000 apply when the payload omits these keys; they are
                // passed on below as strings.
                int BitRate = 16;
                int SimpleRate = 16000;
                if (json.has("BitRate")) {
                    BitRate = json.getInt("BitRate");
                }
                if (json.has("SimpleRate")) {
                    SimpleRate = json.getInt("SimpleRate");
                }
                String mysdp = "";
                if (json.has("mysdp")) {
                    mysdp = json.getString("mysdp");
                }

                Bundle bundle = new Bundle();
                bundle.putString("act", "call");
                bundle.putString("uid2", uid2);
                bundle.putString("nick2", nick2);
                bundle.putString("head2", head2);

                bundle.putString("role", "called");

                bundle.putString("callid", callid);
                bundle.putString("room_id", room_id);

                bundle.putString("seconds", seconds);
                bundle.putString("pcm", pcm);




                bundle.putString("audioJitterBufferMaxPackets", audioJitterBufferMaxPackets);
                bundle.putString("audioJitterBufferFastAccelerate", audioJitterBufferFastAccelerate);
                bundle.putString("iceTransportsType", iceTransportsType);
                bundle.putString("transport", transport);
                bundle.putString("BitRate", BitRate+"");
                bundle.putString("SimpleRate", SimpleRate+"");
                bundle.putString("mysdp", mysdp);
                bundle.putString("volume", volume+"");

                // The value read from "pcm_server" is kept in `network_server` and passed on under
                // its original key.
                bundle.putString("pcm_server", network_server);
                bundle.putString("room_server", room_server);




                Start_ChatService(bundle);


                return;
            }



            /**
             * voice-check：转交ChatService检测
             */
            if(type.equals("voice-check")){

                EventBus.getDefault().post(msg);

                Intent service = new Intent(context, ChatService.class);
                Bundle bundle = new Bundle();
                bundle.putString("act", "check");
                bundle.putString("content",msg);

                service.putExtras(bundle);
                context.startService(service);




            }

            /**
             * voice-check2：转交ChatService检测
             */
            if(type.equals("voice-check2")){

                EventBus.getDefault().post(msg);

                Intent service = new Intent(context, ChatService.class);
                Bundle bundle = new Bundle();
                bundle.putString("act", "check"); 
                bundle.putString("content",msg);

                service.putExtras(bundle);
                context.startService(service);




            }


            /**
             * recall：转交ChatService处理
             */
            if(type.equals("recall")){

                // "callid" is optional and defaults to empty, but a missing "room_id" throws and
                // the recall is dropped.
                EventBus.getDefault().post(msg);

                Intent service = new Intent(context, ChatService.class);
                Bundle bundle = new Bundle();
                bundle.putString("act", "recall2");
                String callid2 = "";
                if (json.has("callid")) {
                    callid2 = json.getString("callid");
                }
                bundle.putString("callid",callid2);
                bundle.putString("room_id",json.getString("room_id"));

                service.putExtras(bundle);
                context.startService(service);




            }
            // Arrives as the loop-back of the message that `LoginCheck` publishes to this client's
            // own topic.
            if(type.equals("check_mqtt")){

                Check.check(context,msg);
                EventBus.getDefault().post(msg);


            }

            //接收msg消息
            if(type.equals("msg")){
                // Sound and vibration play only for one exact UID value; every user still gets the
                // EventBus post.
                if (user.getUID2().equals("10117")) {
                    Play.getInstance(context).play(R.raw.success);
                    VibrateMsg();
                }

                EventBus.getDefault().post(msg);
            }
            if(type.equals("cancel")){
                Ring.getInstance(context).Stop();
                Play.getInstance(context).stop();
                Vibrate.getInstance(context).Stop();
            }

        } catch (JSONException e) {

            Log.e("----------", "like-error"+e.toString());
            return;

        }



    }
    public void VibrateMsg(){
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, 500 ms on, 500 ms off, 500 ms on; -1 means the pattern is not repeated.
        long[] pattern = {0, 500, 500, 500};
        vibrator.vibrate(pattern, -1);


    }


    /**
     * Does nothing if `init` has not made a client or if it is already connected.
     */
    public void startReconnect() {
        if ((client != null) && (!client.isConnected())) {
            connect();
        }
    }
    /**
     * Runs after each successful connect.
     */
    public void LoginCheck() {
        if (client == null) {
            return;
        }
        if (!client.isConnected()) {
            return;
        }

            try {
                String androidId = user.getAndroidId();
                if(androidId==null) androidId = "";
                String key = androidId+context.getPackageName();
                // Publishes to "l" plus `uid`, the same topic that is subscribed, so the message
                // can return as a type check_mqtt payload. Its fixed prefix alone is 33
                // characters, above the 30-character cut, so `Msg` parses it as JSON.
                String Content = "{'type':'check_mqtt','key_mqtt':'" + key + "'}";
                publish(uid, Content);


            } catch (Exception e) {
                e.printStackTrace();
            }

    }



    /**
     * Runs on the handler's thread after the connect thread reports success; it clears the failure
     * count, subscribes with QoS 1 and frees the wake lock taken for reconnecting.
     */
    public void ConnectSuccess(){

        log("连接成功");

        fail_num = 0;
        Play.getInstance(context).Msg("success");
        try {
            client.subscribe(topic, 1);
            releaseWakeLock();
            LoginCheck();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }






    /**
     * Rebuilds the client only when the given server differs from the current `host`. After `init`
     * the new client is not connected until `startReconnect` or `check` runs.
     */
    public void CheckServer(String server){
        if(server.equals(host)){
            return;
        }

        toast("mqtt_server发生变化");
        close();

        init();


    }
    /**
     * Rebuilds the client whatever server is passed; the argument is not used.
     */
    public void CheckServerUserCall(String server){
        close();
        init();

    }

    public void init() {



        try {

            String server = user.getCookie("mqtt_server");
            if(server==null) server = "tcp://mqtt.chatservice.example:1883";
            // A null value or one under 5 characters, such as "tcp", falls back to the default
            // server.
            if(server.length()<5) server = "tcp://mqtt.chatservice.example:1883";

            host = server;

            MqttLog.getInstance(context).log("[init]-host:"+host);

            Log.e("host-------------",host);



            // The current time makes each client ID different, so every rebuild connects as a new
            // client.
            String clientId = "id_"+uid+"_"+System.currentTimeMillis();
            client = new MqttClient(host, clientId, new MemoryPersistence());
            // MQTT的连接设置
            options = new MqttConnectOptions();
            // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
            options.setCleanSession(true);
            // 设置连接的用户名
            options.setUserName(userName);
            // 设置连接的密码
            options.setPassword(passWord.toCharArray());
            // 设置超时时间 单位为秒
            options.setConnectionTimeout(5);
            // 设置会话心跳时间 单位为秒
            options.setKeepAliveInterval(5);
            // 设置回调
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    System.out.println("connectionLost----------");

                    Message msg = new Message();
                    msg.what = LOST;
                    msg.obj = "lost:"+throwable.toString();
                    handler.sendMessage(msg);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    System.out.println("deliveryComplete---------" + token.isComplete());
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    System.out.println("messageArrived----------");
                    Message msg = new Message();
                    msg.what = MSG;
                    msg.obj = message.toString();
                    handler.sendMessage(msg);


                }
            });


        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that first
     * creates the singleton.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOST:

                    state = "lost";

                    log(msg.obj.toString()+topic);
                    toast(msg.obj.toString()+"--"+topic);

                    MqttLog.getInstance(context).log("[lost]"+msg.obj.toString()+"--"+topic);

                    // `getHandler` cancels any pending lost or fail task first, so a burst of
                    // losses leaves one reconnect 100 ms after the last.
                    getHandler().postDelayed(runnable_lost, 100);

                    break;
                case MSG:

                    Msg(msg.obj.toString());


                    break;
                case SUCCESS:
                    MqttLog.getInstance(context).log("[success]");
                    state = "success";
                    ConnectSuccess();



                    break;

                case FAIL:
                    // Counted before `runnable_fail` runs, which compares it against 5.
                    fail_num++;
                    state = "fail";
                    MqttLog.getInstance(context).log("[fail]"+msg.obj.toString()+"--"+topic);
                    log(msg.obj.toString());

                    getHandler().postDelayed(runnable_fail, 5000);
                    break;
            }
        }
    };
    /**
     * Sets `state` before the thread starts, so `check` sees "connect" at once and does not start
     * a parallel connect. The result comes back to `handler` as SUCCESS or FAIL.
     */
    private void connect() {

        state = "connect";
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            client.connect(options);

                            Message msg = new Message();
                            msg.what = SUCCESS;
                            handler.sendMessage(msg);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = FAIL;
                            msg.obj = "fail:"+e.toString();
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
    }



    public void log(String msg){


    }

    public void toast(String msg){

    }
    /**
     * Creates `handler2` on first use; every call also removes both pending reconnect tasks, so a
     * newly posted task replaces, and never joins, the earlier one.
     */
    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }

        //清除待执行的重连任务

        handler2.removeCallbacks(runnable_lost);
        handler2.removeCallbacks(runnable_fail);

        return handler2;

    }
    /**
     * Only acts when the screen is off; the ACQUIRE_CAUSES_WAKEUP flag turns the screen on at
     * acquire time, and the lock is then released at once.
     */
    public void wakeUp(){


        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        if(!isScreenOn){
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"brilatra:bright");
            mWakeLock.acquire(10000);
            mWakeLock.release();

        }


    }

    /**
     * Turns the screen on whatever its current state, then asks the keyguard to be disabled so
     * that the call can be seen.
     */
    public void wakeUpAndUnlock(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);




        //点亮屏幕
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK   |PowerManager.ACQUIRE_CAUSES_WAKEUP,"brilatra:bright");
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(10000);
        mWakeLock.release();



        //解锁
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
        keyguardLock.reenableKeyguard();

        keyguardLock.disableKeyguard();



    }
    private static MqttOld instance;
    /**
     * Keeps the Context passed on the first call; later calls ignore their argument.
     */
    public static MqttOld getInstance(Context context) {

        if (instance == null) {
            synchronized (MqttOld.class) {
                instance = new MqttOld(context);
            }

        }
        return instance;
    }
    private MqttOld(Context context) {
        this.context = context;
        this.user = new User(context);
    }
    /** mqtt断开连接方法 */
    public void close(){
        try {
            if (client != null) {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client = null;
            }
        }catch(Exception e){}
    }
    /** 检测mqtt是否连接成功 */
    public boolean isOK(){
        if (client == null) {
            check_no_music();
            return false;
        }


        if(!client.isConnected()){
            check_no_music();
            return  false;
        }

        return true;

    }

    /** 检测并唤醒 */
    public void check_no_music(){


        uid = user.getUID2();
        if(uid==null){
            return;
        }
        if(uid.equals("0")){
            return;
        }

        topic = "l"+uid;

        if (client == null) {
            init();
        }
        if (client != null && (!client.isConnected())&&(!state.equals("connect"))) {
            acquireWakeLock();
            connect();

        }
    }

    /** 检测并唤醒 */
    public void check(){


        uid = user.getUID2();
        if(uid==null){
            return;
        }
        if(uid.equals("0")){
            return;
        }

        topic = "l"+uid;


        MqttLog.getInstance(context).log("[check]"+topic);

        if (client == null) {
            init();
        }
        if (client != null && (!client.isConnected())&&(!state.equals("connect"))) {

            acquireWakeLock();
            Play.getInstance(context).play2();
            connect();

        }
    }

}
