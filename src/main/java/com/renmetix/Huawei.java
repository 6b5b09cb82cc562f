/*
 * Decides whether views described by dom4j XML elements are shown or hidden, based on the device's
 * current permission state, and derives a short style code for the device. Visible reads a
 * "visible" rule and compares it with the "yes"/"no" strings from getBattery, getOverlay and
 * HarmonyPopupBackground. Those checks, isHarmony and getHarmonyVersion reach vendor classes and
 * system properties through reflection, and they fall back to fixed defaults when a class, method
 * or property is missing. getStyle combines that system check, the SDK level, the ROM string from
 * Rom and activity lookups through exist into a string of marker characters.
 */
package com.renmetix;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import org.dom4j.Element;

import java.lang.reflect.Method;

public class Huawei {
    Context context;
    public Huawei(Context context){
        this.context=context;
    }

    /**
     * The rule is four space-separated tokens, and the first, third and fourth decide the result:
     * the type, the expected "yes"/"no" value, and "visible" or "gone". For example, "overlay is
     * no visible" shows the view only when getOverlay returns "no". When the value does not match,
     * the view's visibility is left as it was.
     */
    public void Visible(Element item, View view){
        String visible="";
        if(item.element("visible")!=null){//节点
            visible=item.element("visible").getText();
        }
        // The child element wins; the attribute is read only when the element is absent or its
        // text is empty.
        if(visible.equals("")&&(item.attribute("visible"))!=null){//属性
            visible=item.attribute("visible").getText();
        }
        // An absent rule, or the literal text "null", leaves the view untouched.
        if(visible.equals("")||visible.equals("null"))return;
        String[] all=visible.split(" ");
        String type=all[0];
        String condition=all[1];
        String equals=all[2];
        String action=all[3];
        //电池优化
        if(type.equals("battery")){
            if (getBattery().equals(equals)){
                if(action.equals("visible"))view.setVisibility(View.VISIBLE);
                if(action.equals("gone"))view.setVisibility(View.GONE);
            }
        }
        //悬浮窗
        if(type.equals("overlay")){
            if (getOverlay().equals(equals)){
                if(action.equals("visible"))view.setVisibility(View.VISIBLE);
                if(action.equals("gone"))view.setVisibility(View.GONE);
            }
        }
        //弹窗
        if(type.equals("popup")){
            if (HarmonyPopupBackground().equals(equals)){
                if(action.equals("visible"))view.setVisibility(View.VISIBLE);
                if(action.equals("gone"))view.setVisibility(View.GONE);
            }
        }
        //悬浮窗和后台弹窗权限同时满足
        if(type.equals("over_pop")){
            String yes="yes";
            String no="no";
            if (getOverlay().equals(yes)&&HarmonyPopupBackground().equals(yes))no=yes;
            if (no.equals(equals)){
                if(action.equals("visible"))view.setVisibility(View.VISIBLE);
                if(action.equals("gone"))view.setVisibility(View.GONE);
            }
        }
    }

    //检测权限 后台弹窗
    public int checkOp_HarmonyPopupBackground(Object op){
        // Stays -1 when the SDK is below KITKAT, or when the reflective lookup or call throws, for
        // instance because the vendor class is not present.
        int ret = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            Integer result = 0;
            try {
                Class c = Class.forName("com.huawei.android.app.AppOpsManagerEx");
                Method m = c.getDeclaredMethod("checkHwOpNoThrow", AppOpsManager.class, int.class, int.class, String.class);
                // The app's own uid and package name identify it to the vendor check; the op
                // Integer is passed for the int parameter.
                ret = (int) m.invoke(c, new Object[]{manager, op, android.os.Process.myUid(), context.getPackageName()});

            } catch (Exception e) {
                Log.e("-", "error:"+e.toString());
            }
        }
        return ret;
    }
    //鸿蒙 后台弹窗
    public String HarmonyPopupBackground(){
        // Each comparison makes a fresh reflective call, and later matches override earlier ones.
        // MODE_ERRORED gives "no"; -1, MODE_ALLOWED and MODE_DEFAULT give "yes"; any other mode,
        // such as MODE_IGNORED, keeps the initial "no".
        Integer code=100000;
        String ret="no";
        if(checkOp_HarmonyPopupBackground(code)==-1)ret="yes";
        if(checkOp_HarmonyPopupBackground(code)==AppOpsManager.MODE_ALLOWED)ret="yes";
        if(checkOp_HarmonyPopupBackground(code)==AppOpsManager.MODE_ERRORED)ret="no";
        if(checkOp_HarmonyPopupBackground(code)==AppOpsManager.MODE_DEFAULT)ret="yes";
        return ret;
    }
    //悬浮窗权限
    public String getOverlay(){
        // Below API 23 no runtime overlay grant exists, so "yes" is kept; an exception from
        // canDrawOverlays also keeps "yes".
        String ret="yes";
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!Settings.canDrawOverlays(context))ret="no";
            }
        }catch (Exception e){

        }
        return ret;
    }
    //电池优化权限
    public String getBattery(){
        String ret="yes";//不支持默认有
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pManager= (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // On API 23 and above, "no" means the app is still subject to battery
                // optimization.
                if(!pManager.isIgnoringBatteryOptimizations(context.getPackageName()))ret="no";
            }
        }catch (Exception e){
        }
        //判断设备是否支持
        Intent intent=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // If no activity can handle the ignore-optimization request for this package, the result
        // is forced back to "yes". A device without that screen therefore never reports "no".
        intent.setData(Uri.parse("package:"+context.getPackageName()));
        if(intent.resolveActivity(context.getPackageManager())==null)ret="yes";
        return ret;
    }
    //是否是鸿蒙系统
    public String isHarmony(){
        // Returns "yes" only when the BuildEx class exists and its getOsBrand result lowercases to
        // "harmony"; any reflection failure keeps "no".
        String ret="no";
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            if(osBrand.toString().toLowerCase().equals("harmony"))ret="yes";
        } catch (Exception e) {
        }
        return ret;
    }
    //获取鸿蒙版本号
    public String getHarmonyVersion(){
        // Yields "0" when the property is unset or cannot be read, through getProp's fallback.
        return getProp("hw_sc.build.platform.version", "0");
    }
    /**
     * Calls the hidden SystemProperties.get(String) by reflection. An empty result, or any
     * Throwable, leaves defaultValue as the return value.
     */
    private String getProp(String property, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            value = (String) method.invoke(spClz, property);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    };

    //判断活动是否存在
    public boolean exist(String packageName,String className){
        // Builds an explicit intent for the given component. Returns true only when the package
        // manager resolves that exact activity on this device.
        Intent intent=new Intent();
        intent.setComponent(new ComponentName(packageName,className));
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null;
    }
    //荣耀市场工具屏蔽显示
    public String honor_tools(){
        // "yes" only when the app-market recommendation activity named below resolves.
        String ret="no";
        if(exist("com.hihonor.appmarket","com.hihonor.appmarket.module.common.recommend.AssRecommendActivity"))ret="yes";
        return ret;
    }

    //style 判断
    public  String getStyle(){
        // An empty result means no marker applies. When isHarmony reports "yes", the result is "4"
        // only on API 31 or 32 with a platform version of "3.1.0" or "4.0.0" after letters and
        // underscores are stripped. That branch returns immediately and skips the brand checks.
        String ret="";
        String brand= Build.BRAND.toLowerCase();
        //鸿蒙
        if(isHarmony().equals("yes")){
            String value=getHarmonyVersion().replaceAll("[a-zA-Z_]","");
            int sdk=Build.VERSION.SDK_INT;
            if((sdk== Build.VERSION_CODES.S||sdk== Build.VERSION_CODES.S_V2)&&(value.equals("3.1.0")||value.equals("4.0.0")))ret+="4";
            return ret;
        }
        //荣耀
        if(brand.equals("honor")){
            int sdk=Build.VERSION.SDK_INT;
            // Letters and underscores are removed from the ROM string; for example, "abc_7.0.0"
            // becomes "7.0.0", its major "7" is at least 7, and "b" is appended.
            String value=new Rom().rom.replaceAll("[a-zA-Z_]","");
            if((sdk== Build.VERSION_CODES.S||sdk== Build.VERSION_CODES.S_V2)){
                String[] emui=null;
                if(value!=null)emui=value.split("\\.");
                String major="0";//7.0.0
                // An empty stripped string splits into a single empty element, which is mapped to
                // "0", so no "b" is added.
                if(emui!=null&&emui.length>=1){
                    major=!emui[0].equals("")?emui[0]:"0";
                }
                if(Integer.parseInt(major)>=7)ret+="b";
                if(exist("com.hihonor.appmarket","com.hihonor.appmarket.module.common.recommend.AssRecommendActivity"))ret+="t";
            }
            // On API 33, only the "t" marker from the app-market activity check can be added.
            if(sdk==android.os.Build.VERSION_CODES.TIRAMISU){
                if(exist("com.hihonor.appmarket","com.hihonor.appmarket.module.common.recommend.AssRecommendActivity"))ret+="t";
            }
        }
        return ret;
    }
}
