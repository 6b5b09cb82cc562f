/*
 * Runnable that disconnects the given ChatService and then calls its ReplyTest with 8.
 */
package com.chat;

class ChatServiceDisconnectTask implements Runnable {
    final ChatService service;

    ChatServiceDisconnectTask(ChatService service) {
        this.service = service;
    }

    public void run() {
        service.disconnect();
        service.ReplyTest(8);
    }
}
