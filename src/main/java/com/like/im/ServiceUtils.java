/*
 * Starts and stops the app's background services and sends action broadcasts to MqReceiver, all
 * through one shared instance bound to the application context. Two flags record the wanted state:
 * keep follows the ImService/MyService pair and keep2 follows ChatTimeService. Each start method
 * sets its flag to true, and each stop method sets it to false before stopping. The forced stops
 * clear keep only for a short time, and a main-thread timer sets it back to true. On API 26 and
 * above, services are launched with startForegroundService; below that, with startService.
 */
package com.like.im;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.calnozo.MqReceiver;

import tools.MyLog;
import tools.User;

public class ServiceUtils {


    /**
     * Holds the application context rather than the caller's, so the shared instance does not keep
     * an Activity alive.
     */
    Context context;
    public static ServiceUtils instance;


    User user;
    String foreground = "yes";

    private boolean keep;
    private boolean keep2;

    public ServiceUtils(Context context) {
        this.context = context.getApplicationContext();
        user=new User(context);
    }


    /**
     * The result is always "yes", so on API 26+ both StartForegroundService overloads always take
     * the startForegroundService branch.
     */
    public String getForeground() {
        user.getCookie("foreground");
        return "yes";
    }

    public void setKeep(boolean keep) {
        this.keep = keep;
    }

    public boolean getKeep() {
        return keep;
    }


    public void setKeep2(boolean keep2) {
        this.keep2 = keep2;
    }

    public boolean getKeep2() {
        return keep2;
    }


    /**
     * keep reads false while the two services are being stopped and returns to true 2000 ms later;
     * ForceStopAngelService does the same with a 1000 ms delay.
     */
    public void ForceStopAllService(){
        setKeep(false);
        StopService(ImService.class);
        StopService(MyService.class);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                setKeep(true);
            }
        }, 2000);
    }


    public void ForceStopAngelService(){
        setKeep(false);
        StopService(ImService.class);
        StopService(MyService.class);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                setKeep(true);
            }
        }, 1000);
    }


    public void StartAngelService(){
        setKeep(true);
        StartForegroundService(ImService.class);
        StartForegroundService(MyService.class);
    }


    /**
     * title, content and head go into the intent as Bundle extras under those same key names,
     * where ChatTimeService can read them.
     */
    public void StartChatTimeService(String title,String content,String head){
        setKeep2(true);
        Intent intent = new Intent(context, ChatTimeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("head", head);
        intent.putExtras(bundle);

        // Same version split as StartForegroundService, but the foreground cookie is not consulted
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void StopChatTimeService(){
        setKeep2(false);
        StopService(ChatTimeService.class);
    }


    /**
     * Only the context from the first call is kept; later calls return the existing instance
     * whatever context they pass.
     */
    public static ServiceUtils getInstance(Context context) {
        if (null == instance) {
            synchronized (ServiceUtils.class) {
                instance = new ServiceUtils(context);
            }
        }
        return instance;
    }


    public void StartForegroundService(Class ServiceClass) {
        try {
            Intent intent= new Intent(context, ServiceClass);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(getForeground().equals("yes")) {
                    context.startForegroundService(intent);
                }else{
                    context.startService(intent);
                }
            } else {
                context.startService(intent);
            }

        }catch (Exception e){
            // Any exception from building or starting the intent is logged and swallowed, so the
            // caller is never told the start failed.
            MyLog.show("service错误: ServiceUtils-StartForegroundService"+e.toString());
        }
    }

    public void StartForegroundService(Class ServiceClass, Bundle bundle) {
        try {
            Intent intent= new Intent(context, ServiceClass);
            // Same flow as the single-argument overload, with the bundle's entries added as extras
            // first.
            intent.putExtras(bundle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(getForeground().equals("yes")) {
                    context.startForegroundService(intent);
                }else{
                    context.startService(intent);
                }
            } else {
                context.startService(intent);
            }
        }catch (Exception e){
            MyLog.show("service错误: ServiceUtils-StartForegroundService"+e.toString());
        }
    }



    /**
     * Stopping a service that is not running just returns; unlike the start methods, there is no
     * try/catch here.
     */
    public void StopService(Class ServiceClass) {
        Intent intent= new Intent(context,ServiceClass);
        context.stopService(intent);
    }



    /**
     * Uses plain startService on every API level, and exceptions are dropped without logging.
     */
    public void StartService(Class ServiceClass) {
        try {
            Intent intent= new Intent(context, ServiceClass);
            context.startService(intent);
        }catch (Exception e){
        }

    }

    public void StartService(Class ServiceClass, Bundle bundle) {
        try {
            Intent intent= new Intent(context, ServiceClass);
            intent.putExtras(bundle);
            context.startService(intent);
        }catch (Exception e){
            MyLog.show("service错误: ServiceUtils-StartForegroundService"+e.toString());
        }

    }


    //传递动作
    public void MqttCheck(){
        MyLog.show("MqttCheck()");
        // The explicit intent targets MqReceiver, so only that receiver gets the broadcast; the
        // action string ("mqtt", "home", "chat-finish") tells it which job to do.
        Intent intent = new Intent(context, MqReceiver.class);
        intent.setAction("mqtt");
        context.sendBroadcast(intent);
    }

    //传递动作
    public void SendHome(){
        Intent intent = new Intent(context, MqReceiver.class);
        intent.setAction("home");
        context.sendBroadcast(intent);
    }

    //处理退出聊天状态
    public void ChatFinish(){
        Intent intent = new Intent(context, MqReceiver.class);
        intent.setAction("chat-finish");
        context.sendBroadcast(intent);
    }


}
