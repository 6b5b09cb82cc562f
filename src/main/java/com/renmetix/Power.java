/*
 * Detects whether the device is in a vendor power-saving mode by reading a brand-specific key from
 * Settings.System. For roles other than "user", it fetches dialog text from the server and posts
 * it as a "show_msg" JSON string on the default EventBus. The fetch runs on a new thread and
 * stores the body in the shared response field. A Handler message then makes Show2 parse and post
 * it on the handler's thread. getInstance keeps one instance, built from the first Context passed.
 */
package com.renmetix;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class Power {
    //监听功耗模式属性
    Context context;
    public Power(Context context){
        this.context=context;
        // Reads sid and uid from User, then fills brand, release, api and rom; getMode and
        // IsSaveMode branch on the brand set here.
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
        // Sub-brands are folded into four keys, so "redmi" reads the same setting as "xiaomi" and
        // "iqoo" the same as "vivo".
        if(brand.equals("honor"))brand="huawei";
        if(brand.equals("redmi"))brand="xiaomi";
        if(brand.equals("realme"))brand="oppo";
        if(brand.equals("oneplus"))brand="oppo";
        if(brand.equals("iqoo"))brand="vivo";
        release= Build.VERSION.RELEASE;
        api=Build.VERSION.SDK_INT;
        rom=new Rom().rom;
    }
    //获取模式
    public String getMode(){
        String attr="";
        if(brand.equals("huawei"))attr="SmartModeStatus";
        if(brand.equals("oppo"))attr="is_smart_enable";
        if(brand.equals("vivo"))attr="power_save_type";
        if(brand.equals("xiaomi"))attr="POWER_SAVE_MODE_OPEN";
        //监听属性
        String mode=Settings.System.getString(context.getContentResolver(),attr);
        if(mode==null)mode="0";
        // Null, the text "null", empty and single-space values all become "0".
        if(mode.equals("null")||mode.equals("")||mode.equals(" "))mode="0";
        return mode;
    }
    //判断
    public boolean IsSaveMode(){
        String mode= getMode();
        boolean save=false;
        //省电模式
        if(brand.equals("huawei")&&mode.equals("4"))save=true;
        if(brand.equals("oppo")&&mode.equals("1"))save=true;
        if(brand.equals("vivo")&&mode.equals("2"))save=true;//极致
        if(brand.equals("xiaomi")&&mode.equals("1"))save=true;

        return save;
    }

    final static int SHOW=1;
    private static Power instance=null;
    String response;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds Power,
     * which is the first getInstance caller.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==SHOW)Show2();
        }
    };

    //单例
    public static Power getInstance(Context context) {
        // Later calls return the first instance and ignore their context argument.
        if (instance == null) {
            synchronized(Power.class){
                instance=new Power(context);
            }
        }
        return instance;
    }

    //检测省电模式
    public void check(){
        // A missing role counts as "user"; only other roles go on to the mode check and the
        // dialog.
        String role=user.getCookie("role");
        if(role==null)role="user";
        if(role.equals("user"))return;;//非开发者不提示
        if(IsSaveMode())show();
    }

    //测试
    public void check_test(){
        if(IsSaveMode()){
            Alert.show(context,"开启了省电模式："+"mode="+getMode());
            MyToast.show(context,"开启了省电模式："+"mode="+getMode());
        }else{
            Alert.show(context,"未开启省电模式："+"mode="+getMode());
            MyToast.show(context,"没有省电模式："+"mode="+getMode());
        }
    }

    //检测到省电模式显示对话框
    public void show() {
        // The current time in milliseconds is appended after "t", so each request URL differs.
        String url= App.getServer()+"set/power.jsp?t"+System.currentTimeMillis();
        new Thread() {
            @Override
            public void run() {
                // response is written on the worker thread and read by Show2 only after the SHOW
                // message is handled.
                response = myURL.get(url);
                handler.sendEmptyMessage(SHOW);
            }
        }.start();
    }
    public void Show2(){
        try{
            // A missing key or a non-JSON body lands in the catch, which shows the exception text
            // through Alert instead of posting.
            JSONObject data=new JSONObject(response);
            String title=data.getString("title");
            String content=data.getString("content");
            String text_cancel=data.getString("text_cancel");
            String text_ok=data.getString("text_ok");
            String action_cancel=data.getString("action_cancel");
            String action_ok=data.getString("action_ok");
            JSONObject res=new JSONObject();
            res.put("type","show_msg");//消息类型
            res.put("title",title);
            res.put("content",content);
            res.put("text_cancel",text_cancel);
            res.put("text_ok",text_ok);
            res.put("action_cancel",action_cancel);
            res.put("action_ok",action_ok);
            EventBus.getDefault().post(res.toString());
        }catch (Exception e){
            Alert.show(context,e.toString());
        }
    }
}
