/*
 * Holds a Context field and offers a constructor taking a context.
 */
package com.chat;

import android.content.Context;

public class ChatMsg {
    Context context;
    public ChatMsg(Context context){
    }
}
