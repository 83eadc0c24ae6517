// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry here serves.
// Keeps the subscribed push channels, each with its default activity class, in-process.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PushService {

    private static final Map<String, Class<? extends Activity>> sChannels =
            new LinkedHashMap<String, Class<? extends Activity>>();

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        sChannels.put(channel, cls);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        sChannels.remove(channel);
    }

    /** For tests: a copy of the channels subscribed now, in subscription order. */
    public static synchronized Set<String> getSubscribedChannels() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(sChannels.keySet()));
    }

    static synchronized void reset() {
        sChannels.clear();
    }
}
