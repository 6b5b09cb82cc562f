package com.chat;

import android.content.Context;

import java.util.ArrayList;

import tools.App;
import tools.myURL;

/**
 * Queue of call status reports ("callid=..&role=..&action=.."), sent one after another to
 * call_voice/reply.jsp in the order they were made. A report that fails stays first in the queue
 * and goes again at the next add() or check().
 */
public class Reply {

    Context context;
    ArrayList<String> list = new ArrayList<>();
    boolean busy = false;

    private static Reply instance;

    public static Reply getInstance(Context context) {
        if (instance == null) {
            synchronized (Reply.class) {
                instance = new Reply(context.getApplicationContext());
            }
        }
        return instance;
    }

    public Reply(Context context) {
        this.context = context;
    }

    /**
     * add, check and Done all lock this instance, so busy and the queue change together.
     */
    public synchronized void add(String query) {
        list.add(query);
        check();
    }

    public synchronized void check() {
        if (busy || list.size() == 0) return;
        busy = true;
        // Held from the first send until the queue empties or a send fails; each send renews the
        // lock and its 60 s limit.
        Wake.getInstance(context).WakeLockReply();
        final String query = list.get(0);
        new Thread() {
            public void run() {
                String response = myURL.get(App.getServer() + "call_voice/reply.jsp?" + query);
                // "error" is the only failure value; the report stays first for the next add() or
                // check().
                Done(query, !response.equals("error"));
            }
        }.start();
    }

    synchronized void Done(String query, boolean ok) {
        busy = false;
        if (ok) {
            // The sent report is the first equal string, so this removes that one.
            list.remove(query);
            if (list.size() > 0) {
                check();
                return;
            }
        }
        Wake.getInstance(context).releaseWakeLockReply();
    }
}
