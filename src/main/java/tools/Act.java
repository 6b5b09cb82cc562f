/*
 * Reports app and device details to the server. init fetches the device OAID once, caches it as a
 * cookie and then reports an "active" event. add posts an event with the brand, ids and version,
 * and RegistGive posts a larger device profile. Both network calls run on background threads and
 * hand their reply to the Handler, which only logs it.
 */
package tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.renmetix.Rom;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Act {
    User user;
    Context context;
    String oaid;
    String brand;

    public Act(Context c){
        context=c;
        user=new User(c);
        // uid is read once here, while add reads the user id afresh on each call.
        uid=user.getUID2();
        getVersion();
    }

    public void init(){
        // 获取oaid，已缓存则不再获取
        oaid=user.getCookie("oaid");
        // Any stored value skips the lookup, even an empty one. A failed lookup stores nothing, so
        // the next init tries again.
        if(oaid!=null){
            MyLog.show("oaid已经获取过一次："+oaid);
            return;
        }
        try{
            DeviceID.supportedOAID(context);
            IGetter getter = new IGetter() {
                @Override
                public void onOAIDGetComplete(String result) {
                    MyLog.show("oaid:"+result);
                    user.setCookie("oaid",result);
                    // add reads the OAID back from the cookie set on the line above, so this first
                    // report carries it.
                    add("active",user.getCookie2("uid"));

                }
                @Override
                public void onOAIDGetError(Exception error) {
                    // oaid获得失败的处理方法
                    MyLog.show("oaid:"+error.toString());
                }
            };
            DeviceID.getOAID(context, getter);
        }catch(Exception ex){
        }
    }


    private static Act instance;

    public static Act getInstance(Context c) {
        if (instance == null) {
            synchronized (Act.class) {
                instance = new Act(c);
            }
        }
        return instance;
    }


    public void add(final String act,final String content){

        oaid=user.getCookie2("oaid");
        // The brand is lowercased, and several sub-brand names are folded into their parent brand
        // name so the server sees one value per maker.
        brand= Build.BRAND.toLowerCase();
        if(brand.equals("honor")){
            brand="huawei";
        }
        if(brand.equals("redmi")){
            brand="xiaomi";
        }
        if(brand.equals("iqoo")){
            brand="vivo";
        }
        if(brand.equals("realme")){
            brand="oppo";
        }
        if(brand.equals("oneplus")){
            brand="oppo";
        }
        String version=Build.VERSION.RELEASE;
        String product=Build.PRODUCT;
        int api=Build.VERSION.SDK_INT;

        new Thread(){
            public void run(){


                // act and content are concatenated into the query unencoded; content is also sent
                // as a form field in the POST body.
                String url=App.getServer()+"act/add.jsp?uid="+user.getUID2()+"&act="+act+"&content="+content+"&brand="+brand+"&aid="+user.getAid()+"&oaid="+oaid+"&version_code="+version_code+"&product="+product+"&version="+version;
                MyLog.show(url);


                // The inner thread makes the request; the outer one only builds the URL.
                new Thread() {
                    public void run() {
                        Map<String, String> params = new HashMap<>();
                        params.put("content", content);
                        response = myURL.post(url,params);
                        if (response.equals("error")) {
                            // 发送错误给handler
                            handler.sendEmptyMessage(-1);
                        } else {
                            handler.sendEmptyMessage(ADD);
                        }
                    }
                }.start();
            }
        }.start();
    }

    public void add2(){
        MyLog.show("res:"+response);
    }


    /**
     * Reads a system property through reflection on the hidden android.os.SystemProperties class.
     * An empty value or any failure yields defaultValue.
     */
    private static String getProp(String property, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            value = (String) get.invoke(c, property);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getHarmonyVersion() {
        // Returns "0" when the property is unset or cannot be read.
        return getProp("hw_sc.build.platform.version", "0");
    }


    /**
     * Stays 0 if getVersion fails.
     */
    int version_code=0;
    String version_name="";

    // 上传返回
    Handler handler=new Handler(){
        // Messages with what equal to -1 match no case and are ignored.
        public void handleMessage(Message msg){
            switch(msg.what){
                case ADD:
                    add2();
                    break;
                case GIVE:
                    RegistGive2();
                    break;
            }
        }
    };

    String response,response2;

    static final int ADD=1;
    static final int GIVE=2;
    String uid;

    // 状态上传
    public void RegistGive(String uid) {

        new Thread() {
            public void run() {
                String brand = Build.BRAND.toLowerCase();
                // The oaid sent is whatever the field last held; it is null if neither init nor
                // add has set it.
                Map params = new HashMap();
                params.put("uid", uid);
                params.put("appid", context.getPackageName());
                params.put("version_code", version_code + "");

                params.put("aid", user.getAid());
                params.put("oaid", oaid);
                params.put("fid", user.getFID());
                params.put("brand", brand);
                params.put("version", Build.VERSION.RELEASE);
                params.put("product", Build.PRODUCT);
                Rom rom=new Rom(); // ROM品牌
                params.put("rom", rom.rom);
                params.put("agent", user.getAgent());
                params.put("harmony", Act.getHarmonyVersion());  // 鸿蒙版
                params.put("display", Build.DISPLAY); // rom版本号
                params.put("battery",user.getBattery()+""); // 电池电量
                params.put("volume",user.getVolume()); // 系统声音

                String url=App.getServer()+"regist/give.jsp";
                // The reply goes to response2, so it does not overwrite the reply that add stores
                // in response.
                response2 = myURL.post(url, params);
                Log.e("-","res:"+response);
                MyLog.show(params.toString());
                if (response2.equals("error")) {
                    // 发送错误给handler
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(GIVE);
                }
            }
        }.start();

    }

    public void RegistGive2(){
        MyLog.show("give:"+response2);
    }




    // 获取版本号名
    public void getVersion(){
        // If the lookup fails, both fields keep their defaults, 0 and an empty string.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version_code = pInfo.versionCode;
            version_name = pInfo.versionName;
        } catch (Exception e) {
        }
    }
}
