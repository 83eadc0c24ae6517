// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry here serves.
// Only the members the app calls, working in-process, plus what tests need to read and reset the state.
package com.avos.avoscloud;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMClient;

public class AVOSCloud {

    private static String sApplicationId;

    public static synchronized void initialize(Context context, String applicationId, String clientKey) {
        sApplicationId = applicationId;
    }

    /** For tests: forgets the app id, the subscriptions, the saved installation, the IM clients and the handler. */
    public static synchronized void reset() {
        sApplicationId = null;
        PushService.reset();
        AVInstallation.reset();
        AVIMClient.reset();
    }
}
