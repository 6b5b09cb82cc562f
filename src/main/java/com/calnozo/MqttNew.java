/*
 * Keeps one MQTT connection per process for the current user, subscribes to that user's topic and
 * passes incoming payloads and connection events to the app's other helpers. Setup and connect
 * attempts run as posts on handler2, which uses the main looper. The blocking connect runs on a
 * new thread, and its result and the client's callbacks come back as LOST, MSG, SUCCESS or FAIL
 * messages on handler, which routes them to ConnectLost, Msg, ConnectSuccess and ConnectFail.
 * Those call check(), which calls init() when there is no client, Connect() when it is
 * disconnected, and nothing when it is connected. connectting and connect_second stop overlapping
 * connects, while fail_num and send_fail_num limit retries.
 */
package com.calnozo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.brilatra.R;
import tools.MyLog;
import tools.Refresh;
import tools.User;

public class MqttNew {
    private static MqttNew instance;
    /**
     * Static and replaced on every init(). close() sets it to null, so the next check() builds a
     * new client instead of reconnecting the old one.
     */
    static MqttClient client;
    Context context;
    User user;
    MqttConnectOptions options;

    String host = "";
    String userName = "user";
    String passWord = "YOUR_MQTT_PASSWORD";
    /**
     * Set in init() as "l" plus the uid, the same prefix publish() adds, so a message published to
     * a uid arrives on that user's subscription.
     */
    String topic = "";
    // 客户端订阅主题
    static final int LOST=0;
    static final int MSG=1;
    static final int SUCCESS=2;
    static final int FAIL=3;
    /**
     * Reset by ConnectSuccess and Refresh. Once it goes past 5, ConnectFail fetches new data
     * through Refresh before it reconnects.
     */
    int fail_num=0;//连续失败的次数


    /**
     * to2 holds the raw uid, not the prefixed topic, because the replay calls publish() again and
     * that adds the "l" prefix.
     */
    String to2="",content2="";//最近一次发不成功的，保存下

    int send_fail_num=0;//连续发送失败的数量
    /**
     * Replays the last publish that failed. Queued through Run with a 500 ms delay, so any later
     * Run call cancels it.
     */
    Runnable runnable_send=new Runnable() {
        @Override
        public void run() {
            publish(to2,content2);
        }
    };
    boolean close=false;//是否是手动断开
    /**
     * Checked in Connect(): a connectting flag older than 10 seconds counts as stale and is
     * cleared, so a connect attempt that hangs cannot block reconnects forever.
     */
    long connect_second=0;//开始连接的时间（秒），10秒内不重复连接
    boolean connectting=false;//是否正在连接中


    /**
     * Runs 3000 ms after a connect attempt starts. If the client is still down, Connect() is tried
     * again, and that call is ignored while the current attempt is under 10 seconds old.
     */
    Runnable runnable_check=new Runnable() {
        @Override
        public void run() {
            if(isConnected()==false)
            {
                Play.getInstance(context).Msg("fail");
                log2("5秒后没有成功 继续连接");
                Connect();
            }
            else
                {
                    log2("5秒后成功");
                    Play.getInstance(context).Msg("success");
                }

        }
    };

    /**
     * Bound to the looper of the thread that builds the instance. Results from the connect thread
     * and the client's callback thread are handed over here as Message objects.
     */
    Handler handler=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what)
            {
                case LOST:
                    ConnectLost(message.obj.toString());
                    break;
                case MSG:
                   Msg(message.obj.toString());
                    break;
                case SUCCESS:
                    ConnectSuccess();
                    break;
                case FAIL:
                    ConnectFail(message.obj.toString());
                    break;
            }
        }
    };


    private static final String mWakeLockName = "brilatra:wakelock";
    private PowerManager.WakeLock wakeLock = null;
    public Handler handler2;

    Runnable runnable_connect=new Runnable() {
        @Override
        public void run() {
            Connect();
        }
    };

    /**
     * getHandler() runs here so handler2 exists before init() or Connect() posts to it.
     */
    MqttNew(Context context) {
        this.context = context;
        user = new User(context);
        getHandler();
    }

    /**
     * Only the context from the first call is kept. Later callers get the same instance whatever
     * context they pass.
     */
    public static MqttNew getInstance(Context context) {
        if (instance == null) {
            //对对象进行同步，使下列代码的指令序列同一时刻只能被一个线程执行
            synchronized (MqttNew.class) {
                instance = new MqttNew(context);
            }
        }
        return instance;
    }

    /**
     * While disconnected, each call counts a failure, saves its arguments, asks check() to
     * reconnect and schedules a replay 500 ms later. For example, when the 11th failure in a row
     * brings send_fail_num to 11, the count resets and the message is dropped. The checks below
     * then return without sending.
     */
    public void publish(String uid,String content) {
        String to="l"+uid;
        log("send_fail_num="+send_fail_num);
        if(isConnected()==false)
        {send_fail_num++;
            to2=uid;
            content2=content;
            log("publish() 失败 isConnected()="+isConnected());
           check();
            if(send_fail_num>=11)
            {
                log("多次发送失败 放弃发送");
                send_fail_num=0;
            }
            else
            Run(runnable_send,500);//失败后0.5秒重发
        }
        if(client==null)
            return;
        if(!client.isConnected())
        {return;
        }
        // Reached only while connected, so one successful send clears the failure streak.
        send_fail_num=0;
        log("发送内容：to："+to+" content:"+content);
        MqttMessage message = new MqttMessage(content.getBytes());
        // QoS 2 asks for delivery exactly once, and the message is not retained. A failing
        // client.publish is swallowed, so the caller gets no signal.
        message.setQos(2);  // 消息的服务质量0/1/2
        message.setRetained(false);//设置是否在服务器中保存消息体
        try {
            client.publish(to, message);
        } catch (MqttException e) {
        }

    }
    /**
     * A uid of "0" means there is no user, so nothing is done. Exceptions from the user lookup are
     * caught and logged.
     */
    public void check()
    {
        try{
            log2("check()");
            log2("client==null:"+(client==null));
            String uid = user.getUID2();
            log2("uid=="+uid);
            if(uid.equals("0"))
            {
                log2("check() uid==0");
                return;
            }
            if(client==null)
            {  init();return;
            }
            else
            if(!client.isConnected())
            {
                Connect();
                return;
            }
            else
            {log2("状态ok");
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date date = new Date();
                String st= sdf.format(date);

            }
        }
        catch (Exception ex)
        {
            log("发生错误：check()"+ex.toString());
        }
    }
    /**
     * Same decisions as check(), but a reconnect is delayed by 1000 ms through Run, which also
     * cancels any pending check or resend.
     */
    public void checkDelay()
    {
        try{
            log2("checkDelay()");
            String uid = user.getUID2();
            log2("uid=="+uid);
            if(uid.equals("0"))
            {
                log2("checkDelay() uid==0");
                return;
            }
            if(client==null)
            {  init();return;
            }
            else
            if(!client.isConnected())
            {
                    Run(runnable_connect,1000);

            }


        }
        catch (Exception ex)
        {
            log2("checkDelay()发生错误："+ex.toString());
        }
    }

    public void start()
    {
        init();
    }
    /**
     * Every call builds a new client, so call close() first when a connection already exists, as
     * CheckServer does.
     */
    public void init() {

        // Client setup runs on handler2, which getHandler() binds to the main looper. handler2
        // is created in the constructor through getHandler().
        handler2.post(new Runnable() {
            @Override
            public void run() {
              close=false;
                // User is rebuilt here so a uid or server cookie changed since construction is
                // picked up.
                user = new User(context);
                String uid = user.getUID2();
                if(uid.equals("0"))
                {
                    log("init() uid==0");
                    return;
                }
                topic="l"+uid;
                try{
                    // The "mqtt_server" cookie takes priority, and the string resource is the
                    // fallback when the cookie is null.
                    String server=user.getCookie("mqtt_server");
                    if(server==null)
                        server=context.getString(R.string.mqtt_server);
                    host=server;
                    // Adding the current milliseconds gives each init() a distinct client id.
                    // Because cleanSession is true, the broker keeps no session for it between
                    // connects.
                    String clientid="id_"+uid+"_"+System.currentTimeMillis();
                    client = new MqttClient(host,clientid , new MemoryPersistence());
                    options = new MqttConnectOptions();
                    options.setCleanSession(true);//设置是否清除缓存
                    options.setUserName(userName);
                    options.setPassword(passWord.toCharArray());
                    // Both values are in seconds, so a broker that goes quiet is detected within a
                    // few seconds through connectionLost.
                    options.setConnectionTimeout( 5);//设置超时时间，单位秒
                    options.setKeepAliveInterval(5);//设置心跳间隔时间
                    // The callback is set before Connect() so that losses and messages on the
                    // first connection reach handler.
                    client.setCallback(mqttCallback);
                    Connect();
                }catch(Exception e){
                   log("mqtt错误-------"+e.toString());
                }
            }
        });



    }
    /**
     * Returns true only for a live connection. Otherwise it starts a reconnect through check() as
     * a side effect.
     */
    public boolean isOK()
    {
        if(client==null)
        {check();return false;}
        if(!client.isConnected())
        {
            check();
            return false;
        }

        return true;
    }

    /**
     * Reentry guard: with connect_second=100, a call at second 105 (use=5) finds connectting set,
     * plays a sound and returns. At second 112 (use=12) the flag is cleared and a new attempt
     * starts.
     */
    public void Connect(){
        handler2.post(new Runnable() {
            @Override
            public void run() {
               String uid = user.getUID2();
                if(uid.equals("0"))
                {
                    log("正在连接 uid==0");
                }
                long second2=System.currentTimeMillis()/1000;
               long use=second2-connect_second;
               if(connectting && use>=10)
               {

                   connectting=false;
               }
                if(connectting)//正在连接中
                {
                    Play.getInstance(context).play2();
                    return;
                }
                else
                {connectting=true;
                  connect_second=System.currentTimeMillis()/1000;

                }
                // client.connect blocks for up to the 5-second timeout, so it runs off the main
                // looper. The check is scheduled first so it fires even while connect is still
                // blocking.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Run(runnable_check,3000);
                            client.connect(options);
                            Message m=new Message();
                            m.what=SUCCESS;
                            handler.sendMessage(m);
                        }catch (Exception e){
                            e.printStackTrace();
                            Message m=new Message();
                            m.what=FAIL;
                            m.obj="fail:"+e.toString();
                            handler.sendMessage(m);
                        }
                    }
                }).start();
            }
        });

    }

    /**
     * Runs on handler2. It clears the connecting flag, releases any partial wake lock, subscribes
     * to the user's topic at QoS 1 and then publishes the login check.
     */
    public void ConnectSuccess()
    {
        handler2.post(new Runnable() {
            @Override
            public void run() {
                connectting=false;
                Play.getInstance(context).Msg("success");
                log2("连接成功 ConnectSuccess()");
                releaseWakeLock();
                fail_num=0;
                log("client.subscribe topic="+topic);
                //订阅消息
                try {
                    client.subscribe(topic, 1);
                    LoginCheck();//发送登录消息
                } catch (MqttException e) {
                    log2("发生错误 ConnectSuccess()"+e.toString());
                }
            }
        });

    }
    /**
     * Example: failures 1 to 5 only call check(). On the 6th, Refresh() resets fail_num to 0 and
     * fetches new data before check() reconnects.
     */
    public void ConnectFail(String msg)
    {
        connectting=false;
        Play.getInstance(context).Msg("fail");
         fail_num++;
        wakeUp();
        if(fail_num<=5)
        {
        log2("fail_num="+fail_num);
        log2("连接失败:ConnectFail() fail_num="+fail_num+"现在立刻重新连接，原因："+msg);
            check();}
        else
        {
            log2("连续五次失败，需要获取新数据");
            Refresh();
            check();
        }

    }
    /**
     * Every loss is counted through MqttUtils. When close() set the flag, the loss is expected:
     * the flag is cleared and no reconnect follows.
     */
    public void ConnectLost(String msg)
    {

        MqttUtils.getInstance(context).LostAdd();
        Play.getInstance(context).Msg("lost");
        if(close==true)//手动关闭的
        {close=false;
            return;
        }

        wakeUp();
        Play.getInstance(context).play2();
        log2("失去连接:ConnectLost()现在立刻重新连接，原因是"+msg);

        check();
    }
    /**
     * Setting close first makes the connectionLost that may follow the disconnect be ignored.
     * Setting client to null makes the next check() call init().
     */
    public void close() {
        log("close()");
        close=true;
        try {

            if(client!=null) {

                if (client != null) {
                    client.unsubscribe(topic);
                    if(client.isConnected())
                    client.disconnect();
                    client=null;
                }
            }
        } catch (Exception e) {
          log("发生错误：disconnect()："+e.toString());
        }
    }
    /**
     * The lock is not reference counted, so the single release() in releaseWakeLock frees it
     * however many times it was acquired. ConnectSuccess releases it.
     */
    public synchronized void  acquireWakeLock() {
        releaseWakeLock();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakeLockName);
            if (wakeLock != null) {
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
     * Only when the screen is off: a bright lock with ACQUIRE_CAUSES_WAKEUP turns the screen on.
     */
    public void wakeUp()
    {
        PowerManager pm1 = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(!pm1.isScreenOn())
        {
            PowerManager pm2 = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //此处ACQUIRE_CAUSES_WAKEUP==亮屏
            PowerManager.WakeLock w = pm2.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "brilatra:bright");
            //点亮屏幕
            w.acquire(10*1000);
            w.release();
        }
        Play.getInstance(context).play2();

    }
    /**
     * Called on the client's own thread. Each event is only wrapped in a Message, so the handling
     * runs on handler's looper.
     */
    private MqttCallback mqttCallback=new MqttCallback() {
        @Override
        public void connectionLost(Throwable throwable) {
            log("connectionLost");
            Message m=new Message();
            m.what=LOST;
            // A null cause becomes the text "null", so ConnectLost can still call toString on obj.
            if(throwable==null)
                m.obj="null";
            else
            m.obj="lost:"+throwable.toString();
            handler.sendMessage(m);
        }

        @Override
        public void messageArrived(String topicName, MqttMessage mqttMessage) throws Exception {
            log("messageArrived");
           Message m=new Message();
           m.what=MSG;
           // MqttMessage.toString gives the payload decoded as a string.
           m.obj=mqttMessage.toString();
           handler.sendMessage(m);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            log("deliveryComplete");
        }
    };

    // 取消已排队的连接、检查和重发任务后再执行
    public void Run(Runnable a,long yanshi) {
        // Because both overloads cancel all three tasks, scheduling any of them replaces whichever
        // was waiting, so at most one of connect, check or resend is queued through Run at a time.
        // Direct posts to handler2 from init() and Connect() are not affected.
        if(handler2!=null) {
            handler2.removeCallbacks(runnable_connect);
            handler2.removeCallbacks(runnable_check);
            handler2.removeCallbacks(runnable_send);
        }
        getHandler().postDelayed(a, yanshi);
    }
    /**
     * Same cancelling rule, with no delay.
     */
    public void Run(Runnable a) {
        if(handler2!=null) {
            handler2.removeCallbacks(runnable_connect);
            handler2.removeCallbacks(runnable_check);
            handler2.removeCallbacks(runnable_send);
        }
        getHandler().post(a);
    }

    /**
     * Lazily creates a handler on the main looper, so work posted here runs on the UI thread
     * whichever thread calls it.
     */
    public Handler getHandler() {
        if (handler2 == null) {
            //对对象进行同步，使下列代码的指令序列同一时刻只能被一个线程执行
            synchronized (Handler.class) {
                handler2 = new Handler(Looper.getMainLooper());
            }
        }
        return handler2;
    }
    /**
     * An unchanged server address keeps the current connection. Otherwise the client is closed and
     * init() reads the server again from the cookie or the resource.
     */
    public void CheckServer(String server) {
        if (server.equals(host))//服务器未改变，不再重新连接
        {
            return;
        }
        close();//关闭之前的链接
        init(); //重新连接
    }
    public boolean isConnected()
    {
        if(client==null)
            return false;
        else
        if(!client.isConnected())
            return false;
        else
            return true;
    }
    public void log(String a)
    {
        MyLog.show("mqtt2:"+a);
    }
    public void log2(String a)
    {
        MyLog.show("mqtt2:"+a);
    }
    /**
     * Resetting fail_num allows five more plain retries before the next refresh.
     */
    public void Refresh()
    {
        fail_num=0;
        Refresh.getInstance(context).New();
    }
    public void Msg(String msg)
    {
        MqttUtils.getInstance(context).Msg(msg);

    }


    /**
     * Publishes a check_mqtt message to the user's own topic. Its key is the Android id followed
     * by the package name, so id X with package P gives "XP", and a null id gives just the package
     * name. It does nothing when not connected.
     */
    public  void LoginCheck()

    { String uid = user.getUID2();
        if(client==null)
            return;
        if(!client.isConnected())
        {
            return;
        }
        try {
            String AndroidId=user.getAndroidId();
            if(AndroidId==null)
                AndroidId="";
            AndroidId=AndroidId+context.getPackageName();
            publish(uid,"{'type':'check_mqtt','key_mqtt':'"+AndroidId+"'}");

        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }
    }





}
