// Stand-in for the LeanCloud SDK (com.avos.avoscloud.im.v2), which no registry here serves.
// Keeps the default message handler that AVIMClient.deliver() hands messages to.
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {

    private static AVIMMessageHandler sDefaultHandler;

    public static synchronized void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        sDefaultHandler = handler;
    }

    static synchronized AVIMMessageHandler getDefaultMessageHandler() {
        return sDefaultHandler;
    }

    static synchronized void reset() {
        sDefaultHandler = null;
    }
}
