package com.chat;

import android.content.Context;

import tools.MyLog;
import tools.myURL;

/**
 * login/check.jsp may name an address in "ping". It is requested once per value (with the usual
 * myuid/mysid parameters), so the server sees that this client reaches it; the time is logged.
 */
public class Ping {

    Context context;
    String last = "";

    private static Ping instance;

    public static Ping getInstance(Context context) {
        if (instance == null) {
            synchronized (Ping.class) {
                instance = new Ping(context.getApplicationContext());
            }
        }
        return instance;
    }

    public Ping(Context context) {
        this.context = context;
    }

    public void check(final String ping) {
        // A repeated value is ignored; a new one replaces last before its request ends and is
        // never retried.
        if (ping.equals(last)) return;
        last = ping;
        new Thread() {
            public void run() {
                long t = System.currentTimeMillis();
                String response = myURL.get(ping);
                // The logged time covers the whole blocking request.
                MyLog.show("ping " + ping + " " + (System.currentTimeMillis() - t) + "ms " + response);
            }
        }.start();
    }
}
