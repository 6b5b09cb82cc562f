/*
 * Checks whether a service with a given class name is among the running services that the system
 * reports.
 */
package com.calnozo;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

    //服务是否在运行
    public static boolean isRunningService(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < list.size(); i++) {
            // This is an exact match on the full class name, so callers must pass the qualified
            // name and not the simple one.
            if (list.get(i).service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
}
