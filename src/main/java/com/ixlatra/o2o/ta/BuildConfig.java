package com.ixlatra.o2o.ta;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
