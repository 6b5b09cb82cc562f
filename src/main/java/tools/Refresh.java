package tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.brilatra.BlockActivity;
import com.brilatra.MainTabs;
import com.brilatra.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class Refresh {

    User user;
    Context context;
    String uid,sid;
    String leave = "leave";
    String payload;
    String news_uid = "",news_id = "";
    int version_code = 0;
    String version_name = "";
    String android_id = "";
    String response,response2;

    static final int BLOCK  = 1; //检测是否封禁
    static final int NEW = 2; //检测新信头
    static final int BAD = 3;
    static final int TEMP = 4; //获取临时帐号结束

    /**
     * Runs the second half of each request on the thread that built Refresh; the worker threads
     * only fetch and post.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case BLOCK:
                    Block2();
                    break;
                case NEW:
                    New2();
                    break;
                case TEMP:
                    RegistTemp2();
                    break;
            }
        }
    };

    private static Refresh instance;

    /**
     * Only the null check guards creation, and it sits outside the lock, so two threads can both
     * construct; the first context passed is kept for good.
     */
    public static Refresh getInstance(Context context) {
        if (instance == null) {
            synchronized (Refresh.class) {
                instance = new Refresh(context);
            }
        }
        return instance;
    }

    public Refresh(Context c){
        context = c;
        user = new User(context);
        sid = user.getSID2();
        uid = user.getUID2();
        getVersion();
    }

    /**
     * Refreshes version info, then starts the block check, which chains to New() when the account
     * is fine.
     */
    public void Check(){
        getVersion();
        Block();
    }

    public void Block(){
        uid = user.getUID2();
        String channel = user.getChannel();
        String android_id = user.getAid();
        String net_type = NetType(context);
        String sid2 = user.getSID2();
        final String url = App.getServer() + "block/check.jsp?sid=" + sid2 + "&uid=" + user.getUID2() + "&version_code="+version_code+"&version_name="+version_name+"&android_id="+android_id+"&channel="+channel+"&net_type="+net_type;
        // 日志中隐藏sid
        Log.e("123", "-----*****************refresh里的" + url.replace("sid=" + sid2 + "&", "sid=***&"));
        Thread thread = new Thread(){
            public void run()
            {
                // letter/new.jsp keeps its reply in response2, so a block check running beside it
                // does not overwrite it before New2 reads it.
                response = myURL.get(url);
                handler.sendEmptyMessage(BLOCK);
            }
        };
        thread.start();

    }

    /**
     * "logout" clears the stored session; "ok" continues to the new-message check for real users
     * (uid not "0"); any other reply containing "exit" ends the app session.
     */
    public void Block2(){
        uid = user.getUID2();
        String state="";
        try {
            JSONObject obj = new JSONObject(response);
            state = obj.getString("state");
        } catch (JSONException e) {}
        if(state.equals("logout")){
            App.setUID("0");
            App.setSID("0");
            user.setCookie("uid", null);
            user.setCookie("sid", null);
            user.setCookie("angel", null);
        }else if(state.equals("ok")){
            user.setCookie("state","ok");
            uid = user.getUID2();
            // "0" stands for no logged-in user.
            if(!uid.equals("0")) {
                New();
            }
        }else{
            if(response.indexOf("exit")!=-1){
                Leave();
            }
        }
    }

    public void RegistTemp(){
        uid = user.getUID2();
        String channel = user.getChannel();
        String android_id = user.getAid();
        String brand = Build.BRAND.toLowerCase();
        final String url = App.getServer() + "regist/temp.jsp?version_code="+version_code+"&version_name="+version_name+"&aid="+android_id+"&brand="+brand+"&channel="+channel+"&t="+System.currentTimeMillis();
        Log.e("123", "-----*****************" + url);
        Thread thread = new Thread(){
            public void run()
            {
                response = myURL.get(url);
                handler.sendEmptyMessage(TEMP);
            }
        };
        thread.start();
    }

    /**
     * Stores the temporary account from the server. A reply without uid or sid throws
     * JSONException, is swallowed, and nothing is stored.
     */
    public void RegistTemp2(){
        try {
            JSONObject obj = new JSONObject(response);
            String uid = obj.getString("uid");
            String sid = obj.getString("sid");
            App.setUID(uid);
            App.setSID(sid);
            user.setCookie("uid",uid);
            user.setCookie("sid",sid);
            if(!uid.equals("0")) {
                New();
            }
        } catch (JSONException e) {}
    }

    /**
     * Stops services and MQTT, drops role and gender data, then finishes both the main tabs and
     * the current activity; context must be an Activity.
     */
    public void Leave(){
        ServiceUtils.getInstance(context).ForceStopAllService();
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);
        Mqtt.getInstance(context).close();

        MainTabs.MainTabs_2.finish();
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        ((Activity) context).finish();
    }

    public void Give(){
        android_id = user.getAid();
        Thread thread = new Thread(){
            public void run()
            {
                uid = user.getUID2();
                String url = App.getServer() + "regist/give.jsp?uid="+uid+"&aid="+android_id;
                user.Log("***url:***"+url);
                myURL.get(url);
            }
        };
        thread.start();
    }


    /**
     * Fetches unread counts, server config and pending notices; the result is handled in New2.
     */
    public void New(){
        android_id = user.getAid();
        Thread thread = new Thread(){
            public void run()
            {
                uid = user.getUID2();
                // t carries the current time so each URL differs.
                final String url = App.getServer() + "letter/new.jsp?uid="+uid+"&version_code="+version_code+"&version_name="+version_name+"&aid="+android_id+"&appid="+context.getPackageName()+"&brand="+ Build.BRAND.toLowerCase()+"&t="+System.currentTimeMillis();
                MyLog.show(url);
                response2 = myURL.get(url);
                if(response2.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(NEW);
                }
            }
        };
        thread.start();
    }

    public void New2(){
        uid = user.getUID2();
        if(!uid.equals("0")) {
            // Tab.SHOW is set before parsing, so it stays true even when the reply fails to parse.
            Tab.SHOW = true;
            try {
                JSONObject obj = new JSONObject(response2);
                if(obj.has("pay_way")){
                    String pay_way = obj.getString("pay_way");
                    user.setCookie("pay_way", pay_way);
                }
                if(obj.has("pay_web_url")){
                    String pay_web_url = obj.getString("pay_web_url");
                    user.setCookie("pay_web_url", pay_web_url);
                }
                // These fields are required; a missing one throws and skips everything below,
                // including the MQTT and server updates.
                String new_letter = obj.getString("new_letter");
                String new_talk = obj.getString("new_talk");
                String title = obj.getString("title");
                String contents = obj.getString("content");
                String text_cancel = obj.getString("text_cancel");
                String text_ok = obj.getString("text_ok");
                String action_cancel = obj.getString("action_cancel");
                String action_ok = obj.getString("action_ok");
                news_uid = obj.getString("news_uid");
                news_id = obj.getString("news_id");
                String notice_id = obj.getString("notice_id");
                String title_notice = obj.getString("title_notice");
                String action_notice = obj.getString("action_notice");
                String role = obj.getString("role");

                String app_ring = obj.getString("app_ring");
                user.setCookie("app_ring", app_ring);
                String vip = obj.getString("vip");
                String svip = obj.getString("svip");
                String phone = obj.getString("phone");
                user.setCookie("vip", vip);
                user.setCookie("svip", svip);
                user.setCookie("phone", phone);
                String state = obj.getString("state");
                // Only title, title_notice and content arrive URL-encoded; the other fields are
                // used as sent.
                try {
                    title   = java.net.URLDecoder.decode(title, "UTF-8");
                    title_notice   = java.net.URLDecoder.decode(title_notice, "UTF-8");
                    contents   = java.net.URLDecoder.decode(contents, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // A deleted, blocked or "leave" account goes to the block screen and every
                // activity is closed; return skips all later state updates.
                if((state.equals("del")||state.equals("block")||state.equals(leave))&&!uid.equals("0")){
                    Leave("del");
                    MainTabs.MainTabs_2.finish();
                    App.getInstance().closeAllActivity();
                    return;
                }else{
                    if(state.equals("logout")){
                        App.setUID("0");
                        App.setSID("0");
                        user.setCookie("uid", null);
                        user.setCookie("sid", null);
                        user.setCookie("angel", null);
                    }
                }

                String mqtt_server = obj.getString("mqtt_server");
                MyLog.show("mqtt_server:"+mqtt_server);
                user.setCookie("mqtt_server", mqtt_server);
                Mqtt.getInstance(context).CheckServer(mqtt_server);

                String foreground = obj.getString("foreground");
                // Only angel-role users get the angel service and the server's foreground setting;
                // everyone else is stored as "no".
                if(role.equals("angel")) {
                    ServiceUtils.getInstance(context).StartAngelService();
                    user.setCookie("foreground", foreground);
                }else{
                    user.setCookie("foreground","no");
                }

                Mqtt.getInstance(context).LoginCheck();

                String server_img,server_img_upload,server_voice,server_voice_upload;
                server_img = "";
                // Optional keys fall back to "", which clears any earlier server address.
                if(obj.has("server_img")){
                    server_img = obj.getString("server_img");
                }
                server_img_upload = "";
                if(obj.has("server_img_upload")){
                    server_img_upload = obj.getString("server_img_upload");
                }
                server_voice = "";
                if(obj.has("server_voice")){
                    server_voice = obj.getString("server_voice");
                }
                server_voice_upload = "";
                if(obj.has("server_voice_upload")){
                    server_voice_upload = obj.getString("server_voice_upload");
                }
                App.setServerImg(server_img);
                App.setServerImgUpload(server_img_upload);
                App.setServerVoice(server_voice);
                App.setServerVoiceUpload(server_voice_upload);

                // Single-quoted pseudo-JSON; the values are not escaped, so a quote inside one
                // breaks the text.
                payload = "{";
                payload+="'type':'new_letter',";
                payload+="'state':'"+state+"',";
                payload+="'new_letter':'"+new_letter+"',";
                payload+="'new_talk':'"+new_talk+"'";
                payload+="}";
                user.setCookie("new_talk", new_talk);
                user.setCookie("role", role);
                user.setCookie("vip", vip);
                // Posted once when the cookie write completes and again right after, so
                // subscribers can get the same payload twice.
                user.setCookie("new_letter", new_letter, new Cookie.CookieListener() {
                    public void complete() {
                        EventBus.getDefault().post(payload);
                    }
                });
                MyLog.show("new.jsp:"+payload);
                EventBus.getDefault().post(payload);

                // payload is reassigned here, so if the cookie callback runs later it posts the
                // notice or message text, not the letter counts.
                if(!title_notice.equals("")){
                    payload = "{";
                    payload+="'type':'title_notice',";
                    payload+="'state':'"+state+"',";
                    payload+="'title_notice':'"+title_notice+"',";
                    payload+="'action_notice':'"+action_notice+"',";
                    payload+="'notice_id':'"+notice_id+"'";
                    payload+="}";
                    EventBus.getDefault().post(payload);

                }

                if (!contents.equals("")) {
                    payload = "{";
                    // Unlike the posts above, this one uses real double quotes, but values are
                    // still inserted unescaped.
                    payload+="\"type\":\"show_msg\",";
                    payload+="\"title\":\""+title+"\",";
                    payload+="\"content\":\""+contents+"\",";
                    payload+="\"text_cancel\":\""+text_cancel+"\",";
                    payload+="\"text_ok\":\""+text_ok+"\",";
                    payload+="\"action_cancel\":\""+action_cancel+"\",";
                    payload+="\"action_ok\":\""+action_ok+"\"";
                    payload+="}";
                    EventBus.getDefault().post(payload);
                }
            } catch (JSONException e) {
                // Parse errors are shown to the user as a long toast.
                MyToast.show(context,e.toString()+"----------------------------------");
            }
        }
    }

    public void NewsRead(){
        Thread thread = new Thread(){
            public void run()
            {
                uid = user.getUID2();
                // Marks the last news item from New2 as read; with no prior New2 both ids are "".
                String url = App.getServer() + "letter/read.jsp?uid="+uid+"&news_uid="+news_uid+"&news_id="+news_id;
                user.Log(url);
                response = myURL.get(url);
            }
        };
        thread.start();
    }

    /*
    封号时调用
     */
    public void Leave(String state){
        ServiceUtils.getInstance(context).ForceStopAllService();
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);
        Mqtt.getInstance(context).close();

        Intent intent2 = new Intent(context, BlockActivity.class);
        Bundle bundle2 = new Bundle();
        bundle2.putString("state",state);
        intent2.putExtras(bundle2);
        context.startActivity(intent2);

        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        MainTabs.MainTabs_2.Exit();
    }

    public void getVersion(){
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On failure the defaults 0 and "" are kept and still sent to the server.
            version_code = pi.versionCode;
            version_name = pi.versionName;
        }catch(Exception e){

        }
    }

    public String NetType(Context context){
        String type = "";
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only reports Wi-Fi or not; no connection at all is also sent as "mobile".
        NetworkInfo info=conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(info.isConnected()){
            type = "wifi";
        }else{
            type = "mobile";
        }
        return type;
    }

}
