// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry here serves.
// Only passed to callbacks; the stand-in never fails, so it is always null there.
package com.avos.avoscloud;

public class AVException extends Exception {

    private static final long serialVersionUID = 1L;
}
