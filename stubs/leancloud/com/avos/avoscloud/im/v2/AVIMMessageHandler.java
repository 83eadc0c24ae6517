// Stand-in for the LeanCloud SDK (com.avos.avoscloud.im.v2), which no registry here serves.
// Receives the messages delivered to an opened client; called on the main thread.
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {

    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
