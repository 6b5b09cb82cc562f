/*
 * A started service that opens a settings screen in another app, pointed at this app.
 * onStartCommand passes each intent to Act, which acts only when the extras carry act=set. Act_Set
 * builds an explicit activity intent from the pkg/cls extras. It adds a package: data URI plus
 * this app's package name under many extra keys, then starts the activity in a new task. If that
 * throws and pkg2 is non-empty, Act_Set2 retries with pkg2/cls2; otherwise the error appears as a
 * toast.
 */
package com.like.im;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Toast;

import tools.MyToast;
import tools.User;

public class SetService extends Service {

    User user;
    public static final int NOTICE_ID = 9;
    private final static String TAG = SetService.class.getSimpleName();
    public static String CHANNEL_ID = "9";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void Toast(String str){
        Toast toast = Toast.makeText(SetService.this, str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        user=new User(SetService.this);
        user.getUID2();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Act(intent);
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // can deliver a null intent, which Act ignores.
        return START_STICKY;
    }

    //判断来源
    public void Act(Intent intent){
        // A null intent or an intent without extras ends here with nothing done.
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        if(bundle.getString("act").equals("set")){
            Act_Set(bundle);
        }
    }


    //跳转到指定的设置页面
    public void Act_Set(Bundle bundle){

        String pkg=bundle.getString("pkg");
        String cls=bundle.getString("cls");

        String pkg2=bundle.getString("pkg2");
        bundle.getString("cls2");

        try {

            Intent intent = new Intent();
            // Needed because the activity is started from a Service context, which has no task of
            // its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(pkg, cls));
            // The package: URI names this app to the target screen, and the extras below repeat
            // the same name under the different keys various settings screens read.
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());

            intent.putExtra("pkg", getPackageName());
            intent.putExtra("pkgname", getPackageName());
            intent.putExtra("title", "立刻聊");
            intent.putExtra("pkgName", getPackageName());
            intent.putExtra("packagename", getPackageName());
            intent.putExtra("tabId", "2");
            intent.putExtra("purviewTab", "purview");
            intent.putExtra("extra_pkgname", getPackageName());
            intent.putExtra("package_name", getPackageName());
            intent.putExtra("package_label", "立刻聊");

            startActivity(intent);


        } catch (Exception e) {
            // startActivity throws when the component is missing or the start is refused, which
            // lands here; an empty pkg2 means there is no fallback target.
            if(pkg2.equals("")) {
                MyToast.show(SetService.this, "操作错误-1:" + e.toString());
            }else{
                //备用跳转线路（当主要跳转线路崩溃时才执行）
                Act_Set2(bundle);
            }
        }
    }

    //备用跳转线路（当主要跳转线路崩溃时才执行）
    public void Act_Set2(Bundle bundle){

        // Builds the same intent as Act_Set but aims it at pkg2/cls2; a second failure is only
        // reported, in a toast tagged -2.
        String pkg2=bundle.getString("pkg2");
        String cls2=bundle.getString("cls2");

        try {

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(pkg2,cls2));

            intent.setData(Uri.parse("package:"+getPackageName()));
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());

            intent.putExtra("pkg",getPackageName());
            intent.putExtra("pkgname",getPackageName());
            intent.putExtra("title", "立刻聊");
            intent.putExtra("pkgName",getPackageName());
            intent.putExtra("packagename",getPackageName());
            intent.putExtra("tabId", "2");
            intent.putExtra("purviewTab", "purview");
            intent.putExtra("extra_pkgname", getPackageName());
            intent.putExtra("package_name", getPackageName());
            intent.putExtra("package_label","立刻聊");
            startActivity(intent);

        }catch (Exception e){
            MyToast.show(SetService.this,"操作错误-2:"+e.toString());
        }

    }




    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
