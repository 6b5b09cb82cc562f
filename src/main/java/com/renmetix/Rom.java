/*
 * Reads the vendor ROM version string for the device's brand by running getprop on a
 * brand-specific property. The result is stored in the public rom field at construction. Brands
 * are folded the same way as in Power.initInfo, so "redmi" reads the "xiaomi" property, and brands
 * that are not listed keep rom as "".
 */
package com.renmetix;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Rom {
    public String rom="";
    public String brand="";
    public Rom(){
        brand= Build.BRAND.toLowerCase();
        if(brand.equals("honor"))brand="huawei";
        if(brand.equals("redmi"))brand="xiaomi";
        if(brand.equals("iqoo"))brand="vivo";
        if(brand.equals("realme"))brand="oppo";
        if(brand.equals("oneplus"))brand="oppo";
        if(brand.equals("xiaomi")||brand.equals("redmi"))rom=getSystemProperty("ro.miui.ui.version.name");
        if(brand.equals("huawei")||brand.equals("honor"))rom=getSystemProperty("ro.build.version.emui");
        if(brand.equals("honor"))rom=getSystemProperty("ro.build.version.emui");
        if(brand.equals("oppo"))rom=getSystemProperty("ro.build.version.opporom");
        if(brand.equals("vivo"))rom=getSystemProperty("ro.vivo.os.version");
        if(brand.equals("meizu"))rom=getSystemProperty("ro.build.flyme.version");
    }
    //获取属性
    public static  String getSystemProperty(String key){
        // Returns only the first line of getprop output; readLine gives null when there is no
        // output. On an exception, the exception's text becomes the result, so callers can receive
        // a message instead of a version.
        String ret="";
        BufferedReader reader=null;
        try{
            Process process=Runtime.getRuntime().exec("getprop "+key);
            reader=new BufferedReader(new InputStreamReader(process.getInputStream()),1024);
            ret=reader.readLine();
            reader.close();
        }catch (Exception e){
            ret=e.toString();
        }finally {
            if(reader!=null){
                try{
                    reader.close();
                }catch (Exception e){
                    ret=e.toString();
                }
            }
        }
        return ret;
    }
}
