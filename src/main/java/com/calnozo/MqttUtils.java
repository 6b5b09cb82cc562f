/*
 * Keeps one shared helper for the long-lived connection. It counts disconnects, logs each new
 * total and shows the total in a toast until it is cleared, and it passes received messages and
 * wake-up requests straight on to MqttOld.
 */
package com.calnozo;

import android.content.Context;
import android.widget.Toast;

/**
 * 长连接的消息分发、断线计数和唤醒；分发和唤醒用 MqttOld 里的实现
 */
public class MqttUtils {
    private static MqttUtils instance;
    Context context;
    int lost = 0;//断线次数

    private MqttUtils(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept; later calls get that same instance, and the context
     * they pass is ignored.
     */
    public static MqttUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttUtils.class) {
                instance = new MqttUtils(context);
            }
        }
        return instance;
    }

    //断线一次
    public void LostAdd() {
        lost++;
        MqttLog.getInstance(context).log("[lost]" + lost);
    }

    //显示断线次数
    public void LostShow() {
        Toast.makeText(context, "mqtt断线次数：" + lost, Toast.LENGTH_LONG).show();
    }

    public void LostClear() {
        lost = 0;
    }

    //收到的消息
    public void Msg(String msg) {
        MqttOld.getInstance(context).Msg(msg);
    }

    //点亮屏幕并解锁
    public void wakeUpAndUnlock() {
        MqttOld.getInstance(context).wakeUpAndUnlock();
    }
}
