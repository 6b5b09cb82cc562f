/*
 * Runnable that calls disconnect on the ChatTempActivity it was built with.
 */
package com.chat;

class ChatTempActivityDisconnectTask implements Runnable {
    final ChatTempActivity activity;

    ChatTempActivityDisconnectTask(ChatTempActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.disconnect();
    }
}
