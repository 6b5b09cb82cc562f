/*
 * Translates telephony call-state changes into three callbacks: idle becomes onHangup, off-hook
 * becomes onChat and ringing becomes onRing; other states are ignored.
 */
package com.chat;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyPhoneCallListener extends PhoneStateListener {
    private static final String TAG = "MyPhoneCallListener";

    protected CallListener listener;

    /**
     * The listener must be set with setCallListener before any state arrives, since each handled
     * state calls it without a null check.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                //挂断
                Log.d(TAG, "");
                listener.onHangup();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //通话
                Log.d(TAG, "");
                listener.onChat();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                //响铃
                Log.d(TAG, "");
                listener.onRing();
                break;
            default:
                break;
        }
        // The superclass call comes after the callback, so the listener runs first.
        super.onCallStateChanged(state, incomingNumber);
    }


    public void setCallListener(CallListener listener) {
        this.listener = listener;
    }

    public interface CallListener {
        public void onRing();
        public void onChat();
        public void onHangup();
    }


}
