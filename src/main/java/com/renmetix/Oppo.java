/*
 * Reports device state for brands grouped as "oppo". It picks a style code from the SDK level plus
 * the presence of vendor settings activities or Settings.System values, and it shows or hides
 * views from an XML "visible" rule. exist resolves explicit intents that carry this app's package
 * name, and getStyle, the activity_* methods and PowerControlActivity all build on it. Visible
 * parses the same four-token rule as Huawei.Visible but only knows the "battery" and "overlay"
 * types.
 */
package com.renmetix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.dom4j.Element;

public class Oppo {
    Context context;
    public Oppo(Context context){
        this.context=context;
    }
    //style 判断
    public String getStyle(){
        // Only API 21–22, 24–25 and 29 set a code; every other level returns "".
        int sdk=Build.VERSION.SDK_INT;
        String ret="";
        if(sdk==Build.VERSION_CODES.LOLLIPOP||sdk==Build.VERSION_CODES.LOLLIPOP_MR1){
            // On API 21–22 the code is "0" if the fuelgaue background-settings activity resolves,
            // otherwise "1" if the pure-background activity resolves, otherwise "2".
            ret=activity_fuelgaue()?"0":activity_pure1()?"1":"2";
        }
        if(sdk==Build.VERSION_CODES.N||sdk==Build.VERSION_CODES.N_MR1){
            // On API 24–25 the auto-freeze state outranks smart power saving: smart "1" with
            // protect "1" gives "2", and smart "1" with protect "0" gives "1".
            ret=Power_Smart().equals("1")?"1":"0";
            if(Power_Protect().equals("1"))ret="2";
        }
        if(sdk==Build.VERSION_CODES.Q){
            ret="0";
            // On API 29 the code is "1" only when the power-control activity resolves.
            if(PowerControlActivity())ret="1";
        }
        return ret;
    }
    //设置授权权限
    public boolean activity_fuelgaue(){
        return exist("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting");
    }
    public boolean activity_pure1(){
        return exist("com.color.safecenter", "com.color.purebackground.PureBackgroundSettingActivity");
    }
    /**
     * True only when this explicit pure-background component resolves on the device.
     */
    public boolean activity_pure2(){
        return exist("com.oppo.purebackground", "com.oppo.purebackground.Purebackground_AddTrust_Activity");
    }
    //智能节电
    public String Power_Smart(){
        String value=  Settings.System.getString(context.getContentResolver(),"is_smart_enable");
        // A missing setting is reported as "0", so callers can compare against "1" without a null
        // check.
        if(value==null)value="0";
        return value;
    }
    //应用自动冻结
    public String Power_Protect(){
        String value=  Settings.System.getString(context.getContentResolver(),"auto_power_protect_state");
        if(value==null)value="0";
        return value;
    }
    //判断活动是否存在
    public boolean exist(String packageName,String className){
        Intent intent=new Intent();
        intent.setComponent(new ComponentName(packageName,className));
        // The data URI and the extras carry this app's package name under several keys. Extras
        // never take part in intent resolution, and the explicit component decides the result.
        intent.setData(Uri.parse("package:"+context.getPackageName()));
        //附带包名
        intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("pkgname", context.getPackageName());
        intent.putExtra("packagename", context.getPackageName());
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", "立刻聊");
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null;
    }
    //省电模式
    public boolean PowerControlActivity(){
        return exist("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerControlActivity");
    }
    //悬浮窗权限
    public String getOverlay(){
        // "yes" below API 23 or when canDrawOverlays throws; otherwise it mirrors canDrawOverlays.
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
        // "yes" when optimizations are ignored, below API 23, on an exception, or when no activity
        // handles the ignore-optimization request for this package.
        String ret="yes";
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pManager= (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if(!pManager.isIgnoringBatteryOptimizations(context.getPackageName()))ret="no";
            }
        }catch (Exception e){

        }
        //判断设备是否支持
        Intent intent=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:"+context.getPackageName()));
        if(intent.resolveActivity(context.getPackageManager())==null)ret="yes";
        return ret;
    }

    //按条件显示或隐藏
    public void Visible(Element item, View view){
        String visible="";
        if(item.element("visible")!=null){//节点
            visible=item.element("visible").getText();
        }
        if(visible.equals("")&&(item.attribute("visible"))!=null){//属性
            visible=item.attribute("visible").getText();
        }
        // Types other than "battery" and "overlay" fall through without touching the view.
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
    }
}
