// Stand-in for the LeanCloud SDK (com.avos.avoscloud.im.v2), which no registry here serves.
// The conversation a delivered message arrives in; the app only receives it as a parameter.
package com.avos.avoscloud.im.v2;

public class AVIMConversation {

    AVIMConversation() {
    }
}
