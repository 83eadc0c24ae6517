// Stand-in for the LeanCloud SDK (com.avos.avoscloud.im.v2), which no registry here serves.
// One client per id, opened and closed in-process; deliver() is the IM server's part: it hands a
// message text to the registered default handler of an opened client.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import java.util.HashMap;
import java.util.Map;

public class AVIMClient {

    private static final Map<String, AVIMClient> sClients = new HashMap<String, AVIMClient>();

    private final String mClientId;
    private boolean mOpened;

    private AVIMClient(String clientId) {
        mClientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = sClients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            sClients.put(clientId, client);
        }
        return client;
    }

    public void open(AVIMClientCallback callback) {
        synchronized (this) {
            mOpened = true;
        }
        callBack(callback);
    }

    public void close(AVIMClientCallback callback) {
        synchronized (this) {
            mOpened = false;
        }
        callBack(callback);
    }

    /** For tests: whether open was called last (not close). */
    public synchronized boolean isOpened() {
        return mOpened;
    }

    /**
     * The IM server's part: delivers messageText to the default handler for the opened client
     * clientId, posted to the main looper (idle it to run the handler).
     * Returns false, delivering nothing, if no such client is open or no handler is registered.
     */
    public static boolean deliver(String clientId, String messageText) {
        final AVIMClient client;
        synchronized (AVIMClient.class) {
            client = sClients.get(clientId);
        }
        final AVIMMessageHandler handler = AVIMMessageManager.getDefaultMessageHandler();
        if (client == null || !client.isOpened() || handler == null) {
            return false;
        }
        final AVIMMessage message = new AVIMMessage(messageText);
        final AVIMConversation conversation = new AVIMConversation();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onMessage(message, conversation, client);
            }
        });
        return true;
    }

    /** For tests (called by AVOSCloud.reset()): forgets every client and the default handler. */
    public static synchronized void reset() {
        sClients.clear();
        AVIMMessageManager.reset();
    }

    private void callBack(final AVIMClientCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(AVIMClient.this, null);
            }
        });
    }
}
