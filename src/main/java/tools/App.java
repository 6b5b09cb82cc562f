/*
 * Application class that sets up process-wide state when the app starts. This covers the static
 * server addresses and user ids read through the static getters, a crash handler, the shared
 * OkHttp client, Glide's network loader, a receiver for the "mqtt" broadcast and an on-disk video
 * cache. It also keeps a list of open activities, which screens add themselves to and remove
 * themselves from, so they can be closed by class name or all at once.
 */
package tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.calnozo.MqReceiver;
import com.server.Server;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class App extends Application {
    /**
     * Filled by addActivity and emptied by removeActivity or closeActvity. It may still hold
     * activities that closeAllActivity has finished.
     */
    public List<Activity> list = new LinkedList<Activity>();

    /**
     * These fields are static and set in onCreate, so static callers see null until the
     * application has been created.
     */
    public static String server; // 服务器地址
    public static String server_img;
    public static String server_img_upload;
    public static String server_voice;
    public static String server_voice_upload;


    public static String uid;
    public static String sid;
    public static String aid;
    public static int version_code;

    public static String getServer() {
        return server;
    }
    public static void setServer(String server) {
        App.server = server;
    }

    public static String getServerImgUpload() {
        return server_img_upload;
    }
    public static void setServerImgUpload(String img_upload) {
        App.server_img_upload = img_upload;
    }


    public static String getServerImg() {
        return server_img;
    }
    public static void setServerImg(String img) {
        App.server_img = img;
    }

    public static String getServerVoiceUpload() {
        return server_voice_upload;
    }
    public static void setServerVoiceUpload(String voice_upload) {
        App.server_voice_upload = voice_upload;
    }

    public static String getServerVoice() {
        return server_voice;
    }
    public static void setServerVoice(String voice) {
        App.server_voice = voice;
    }


    public static String getUID() {
        return uid;
    }
    public static void setUID(String id) {
        App.uid = id;
    }

    public static String getSID() {
        return sid;
    }
    public static void setSID(String id) {
        App.sid = id;
    }

    public static String getAID() {
        return aid;
    }
    public static void setAID(String aid) {
        App.aid = aid;
    }

    public static int getVersionCode() {
        return version_code;
    }

    User user;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object for the rest of startup.
        instance = this;

        // Installed before the other startup steps, so failures in those steps reach it.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());


        user=new User(this);
        // 获取版本号
        PackageManager pm = getPackageManager();
        try{
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // Stays 0 if the package lookup fails.
            version_code = pi.versionCode;
        }catch(Exception ex){

        }

        // Copies the ids stored by User into the static fields.
        setUID(user.getUID2());
        setSID(user.getSID2());
        setAID(user.getAid());

        // This must run before any code builds request URLs from getServer, as Act and VoiceCheck
        // do.
        setServer(Server.getServer(this));

        initCache();

        // 6000 ms gives the shared client a 6-second connect timeout and a 6-second read timeout.
        OkHttpUtils.initClient(new OkHttpClient.Builder()
                .connectTimeout(6000, TimeUnit.MILLISECONDS)
                .readTimeout(6000, TimeUnit.MILLISECONDS)
                .build());

        try{
            // Routes Glide's GlideUrl loads through OkHttp; a failure here is ignored and startup
            // continues.
            Glide.get(this).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(new  OkHttpClient()));
        }catch(Exception ex){

        }

        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);


        IntentFilter f3 = new IntentFilter();
        f3.addAction("mqtt");
        // From API 33 on, the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new MqReceiver(), f3, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new MqReceiver(), f3);
        }

    }

    public void show(){
        String a="";
        for (Activity info : list) {
            if (null != info) {
                a=a+info.getLocalClassName();
            }
        }
    }

    public static App instance;

    public static synchronized App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }


    // 移除Activity
    public void removeActivity(Activity activity) {
        list.remove(activity);
    }

    // add Activity
    public void addActivity(Activity activity) {
        list.add(activity);
    }

    // 关闭指定的Activity
    public void closeActvity(String classname) {
        // The iterator's remove avoids a ConcurrentModificationException while removing inside the
        // loop. A match on either the short or the full class name closes the activity.
        Iterator<Activity> it = list.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (null != a) {
                if (a.getLocalClassName().equals(classname) || a.getClass().getName().equals(classname)) {

                    a.finish();
                    it.remove();
                }
            }
        }
    }

    // 关闭所有Activity
    public void closeAllActivity() {
        try {
            // Activities are finished but stay in the list until removeActivity is called for
            // them.
            for (Activity a : list) {
                if (null != a) {

                    a.finish();


                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    private Cache cache;

    private void initCache() {
        // 视频缓存路径
        File cacheDir = new File(getCacheDir(), "video");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // 缓存大小 单位字节
        cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(1024 * 1024 * 1000));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releasing frees the cache directory, and setting the field to null makes getCache return
        // null afterward.
        if (cache != null) {
            cache.release();
            cache = null;
        }
    }

    public Cache getCache() {
        return cache;
    }


}
