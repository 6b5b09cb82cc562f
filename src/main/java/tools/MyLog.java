/*
 * Writes text to the Android log at error level, tagged mylog.
 */
package tools;

import android.util.Log;

public class MyLog {
    public static void show(String text){
        Log.e("mylog",text);
    }
}
