// Stand-in for the LeanCloud SDK (com.avos.avoscloud.im.v2.callback), which no registry here serves.
// Called back on the main thread when a client has been opened or closed.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;

public abstract class AVIMClientCallback {

    public abstract void done(AVIMClient client, AVException e);
}
