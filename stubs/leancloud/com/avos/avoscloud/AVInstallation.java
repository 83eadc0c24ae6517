// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry here serves.
// The device's installation: saving it keeps a copy of the subscribed channels, as the push server would.
package com.avos.avoscloud;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AVInstallation {

    private static AVInstallation sCurrent;

    private Set<String> mSavedChannels = Collections.emptySet();

    private AVInstallation() {
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            sCurrent = new AVInstallation();
        }
        return sCurrent;
    }

    public void saveInBackground() {
        Set<String> channels = PushService.getSubscribedChannels();
        synchronized (this) {
            mSavedChannels = channels;
        }
    }

    /** For tests: the channels as of the last save. */
    public synchronized Set<String> getSavedChannels() {
        return mSavedChannels;
    }

    static synchronized void reset() {
        sCurrent = null;
    }
}
