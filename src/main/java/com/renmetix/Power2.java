/*
 * Asks the server whether a power-related prompt applies, sending the device's brand, Android
 * release, API level and ROM string. It then evaluates the returned condition against
 * Settings.System and, when it holds, posts a "show_msg" JSON string on the default EventBus.
 * check starts a background fetch, stores the body in response and signals the Handler, which runs
 * Check2; Check2 uses Config for the comparison. Unlike Power, the brand is only lowercased and
 * not folded into parent brands.
 */
package com.renmetix;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.User;
import tools.myURL;

public class Power2 {
    Context context;
    public Power2(Context context){
        this.context=context;
        user=new User(context);
        sid=user.getSID2();
        uid=user.getUID2();
        initInfo();
    }
    String sid,uid;
    User user;
    //获取品牌
    String brand="",release="";
    String url="";
    int api;
    String rom="";
    public void initInfo(){
        brand= Build.BRAND.toLowerCase();
        release= Build.VERSION.RELEASE;
        api=Build.VERSION.SDK_INT;
        rom=new Rom().rom;
    }

    /**
     * CHECK is the only message the Handler reacts to.
     */
    final static int CHECK=1;
    private static Power2 instance=null;
    String response;
    /**
     * Bound to the Looper of the thread that constructs the instance, so Check2 runs on that
     * thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==CHECK)Check2();
        }
    };

    //单例
    public static Power2 getInstance(Context context) {
        // Later calls return the first instance and ignore their context argument.
        if (instance == null) {
            synchronized(Power2.class){
                instance=new Power2(context);
            }
        }
        return instance;
    }

    //检测省电模式
    public void check(){
        String role=user.getCookie("role");
        if(role==null)role="user";
        // A missing role counts as "user", and those users get no request at all.
        if(role.equals("user"))return;//非开发者不提示
        uid=user.getUID2();
        // brand, release, api and rom are read once in initInfo and reused on each check.
        String url= App.getServer()+"set/power.check.jsp?brand="+brand+"&version="+release+"&api="+api+"&rom="+rom+"&t="+System.currentTimeMillis();
        Log.e("---------",url);
        new Thread() {
            @Override
            public void run() {
                response = myURL.get(url);
                handler.sendEmptyMessage(CHECK);
            }
        }.start();
    }

    public void Check2(){
        try{
            // A missing key or an unparsable body throws JSONException, which is swallowed, so
            // nothing is posted.
            JSONObject data=new JSONObject(response);
            String condition=data.getString("condition");
            String title=data.getString("title");
            String content=data.getString("content");
            String text_cancel=data.getString("text_cancel");
            String text_ok=data.getString("text_ok");
            String action_cancel=data.getString("action_cancel");
            String action_ok=data.getString("action_ok");
            if(Config(condition)){
                JSONObject res=new JSONObject();
                res.put("type","show_msg");//消息类型
                res.put("title",title);
                res.put("content",content);
                res.put("text_cancel",text_cancel);
                res.put("text_ok",text_ok);
                res.put("action_cancel",action_cancel);
                res.put("action_ok",action_ok);
                EventBus.getDefault().post(res.toString());
            }
        }catch (JSONException e){
        }
    }

    //条件判断
    public boolean Config(String condition){
        // Missing or blank settings count as "0". "+", "+=", "-" and "-=" act as >, >=, < and <=,
        // while "=" compares raw strings, so "1.0" does not equal "1". Example: "is_smart_enable
        // >= 1 power_save_type = 2" with settings 0 and "2" opens through the second triple.
        boolean open=false;
        // The condition holds triples "settingName op value", e.g. "is_smart_enable = 1"; any one
        // that holds opens it.
        String[] all=condition.split(" ");
        // The index steps by three, so a trailing group of one or two tokens is ignored.
        for(int i=0;i+2<all.length;i+=3){
            String name=all[i];
            String type=all[i+1];
            String value=all[i+2];
            String current=android.provider.Settings.System.getString(context.getContentResolver(),name);
            if(current==null)current="0";
            if(current.equals("null")||current.equals("")||current.equals(" "))current="0";
            //配置的
            if(type.equals(">")||type.equals("+"))if(Double.parseDouble(current)>Double.parseDouble(value))open=true;
            if(type.equals(">=")||type.equals("+="))if(Double.parseDouble(current)>=Double.parseDouble(value))open=true;
            if(type.equals("<")||type.equals("-"))if(Double.parseDouble(current)<Double.parseDouble(value))open=true;
            if(type.equals("<=")||type.equals("-="))if(Double.parseDouble(current)<=Double.parseDouble(value))open=true;
            if(type.equals("="))if(current.equals(value))open=true;
        }
        return open;
    }
}
