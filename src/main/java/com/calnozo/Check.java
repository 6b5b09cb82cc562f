/*
 * Compares the key_mqtt in a pushed message with this device's own key, which is getAid plus the
 * package name. On a mismatch it logs both keys, sets the global UID and SID to "0" and clears the
 * saved login cookies. Once the last cookie write completes, it stops all services and closes the
 * MQTT connection. A message that is not JSON or has no key_mqtt is ignored.
 */
package com.calnozo;

import android.content.Context;

import com.like.im.ServiceUtils;

import org.json.JSONObject;

import tools.App;
import tools.Cookie;
import tools.User;

/**
 * check_mqtt：一个账号只能在一台手机登录，key 不同说明在其他手机登录了，这台下线
 */
public class Check {

    public static void check(final Context context, String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            User user = new User(context);
            String key = user.getAid() + context.getPackageName();
            String key_mqtt = json.getString("key_mqtt");
            if (key_mqtt.equals(key)) return;

            MqttLog.getInstance(context).log2("check: key_mqtt:" + key_mqtt + " key:" + key);
            App.setUID("0");
            App.setSID("0");
            user.setCookie("sid", null);
            user.setCookie("uid", null);
            user.setCookie("role", null);
            // Shutdown is attached to the gender write, so services stop only after that cookie
            // has been cleared.
            user.setCookie("gender", null, new Cookie.CookieListener() {
                @Override
                public void complete() {
                    //关闭所有服务和长连接
                    ServiceUtils.getInstance(context).ForceStopAllService();
                    Mqtt.getInstance(context).close();
                }
            });
        } catch (Exception e) {
        }
    }
}
