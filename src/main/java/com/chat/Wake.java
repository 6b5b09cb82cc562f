package com.chat;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;

/**
 * Wake locks of a call, one per purpose (chat, call, ring, reply), so each part can let go of its
 * own. A lock taken again replaces the previous one; each has a time limit in case no release
 * comes.
 */
public class Wake {

    Context context;
    PowerManager pm;
    HashMap<String, PowerManager.WakeLock> locks = new HashMap<>();

    private static Wake instance;

    public static Wake getInstance(Context context) {
        if (instance == null) {
            synchronized (Wake.class) {
                instance = new Wake(context.getApplicationContext());
            }
        }
        return instance;
    }

    public Wake(Context context) {
        this.context = context;
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    synchronized void acquire(String name, long timeout) {
        // Releasing first means a replaced lock is never left held.
        release(name);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brilatra:" + name);
        // Not reference-counted, so one release() undoes any number of acquires.
        wakeLock.setReferenceCounted(false);
        // The timeout releases the lock by itself if no release comes.
        wakeLock.acquire(timeout);
        locks.put(name, wakeLock);
    }

    synchronized void release(String name) {
        PowerManager.WakeLock wakeLock = locks.remove(name);
        // The lock may already have run out its timeout.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    //通话中
    public void WakeLockChat() {
        // 4 × 3600 × 1000 = 14,400,000 ms, i.e. 4 hours.
        acquire("chat", 4 * 3600 * 1000L);
    }

    //重新连接中
    public void WakeLockCall() {
        acquire("call", 120 * 1000L);
    }

    //响铃中
    public void WakeLockRing() {
        acquire("ring", 70 * 1000L);
    }

    //上报通话状态中
    public void WakeLockReply() {
        acquire("reply", 60 * 1000L);
    }

    public void releaseWakeLockChat() {
        release("chat");
    }

    public void releaseWakeLockCall() {
        release("call");
    }

    public void releaseWakeLockRing() {
        release("ring");
    }

    public void releaseWakeLockReply() {
        release("reply");
    }

    //点亮屏幕10秒
    public void wakeUpBright() {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "brilatra:bright");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(10000);
        wakeLock.release();
    }

    //连接超时：保持运行并点亮屏幕
    public void Ring() {
        // Takes the 70 s ring lock, then lights the screen.
        WakeLockRing();
        wakeUpBright();
    }
}
