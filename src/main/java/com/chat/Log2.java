/*
 * Wraps android.util.Log: each level method writes to the platform log and then hands the tag and
 * message to add with an empty id.
 */
package com.chat;

import android.util.Log;

/**
 * 日志输出
 */
public class Log2 {


    public static void i(String TAG, String msg) {

        Log.i(TAG, msg);

        add("", TAG, msg);

    }


    public static void e(String TAG, String msg) {

        Log.e(TAG, msg);

        add("", TAG, msg);
    }

    /**
     * This overload logs the throwable but does not pass the entry to add.
     */
    public static void e(String TAG, String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void d(String TAG, String msg) {
        Log.d(TAG, msg);

        add("", TAG, msg);
    }

    public static void w(String TAG, String msg) {
        Log.w(TAG, msg);

        add("", TAG, msg);
    }



    public static void v(String TAG, String msg) {
        Log.w(TAG, msg);

        add("", TAG, msg);
    }

    public static void add(String id, String TAG, String msg) {  }


}
