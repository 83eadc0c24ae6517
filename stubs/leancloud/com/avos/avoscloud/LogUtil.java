// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry here serves.
// The SDK's logger as the app calls it: LogUtil.log.d(tag, msg), written to android.util.Log.
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {

    public static class log {

        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
