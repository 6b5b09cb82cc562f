/*
 * One shared MqttNew instance, created the first time getInstance is called.
 */
package com.calnozo;

import android.content.Context;

/**
 * 长连接：连接管理就是 MqttNew，收到的消息由 MqttUtils.Msg 分发
 */
public class Mqtt extends MqttNew {
    private static Mqtt instance;

    private Mqtt(Context context) {
        super(context);
    }

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static Mqtt getInstance(Context context) {
        if (instance == null) {
            //对对象进行同步，使下列代码的指令序列同一时刻只能被一个线程执行
            synchronized (Mqtt.class) {
                instance = new Mqtt(context);
            }
        }
        return instance;
    }
}
