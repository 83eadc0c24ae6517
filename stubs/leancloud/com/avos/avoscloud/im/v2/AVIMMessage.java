// Stand-in for the LeanCloud SDK (com.avos.avoscloud.im.v2), which no registry here serves.
// A delivered IM message: its content is the text the server was given.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {

    private final String mContent;

    AVIMMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
