package com.drabevik.tv;

public final class BuildConfig {
    public static final boolean  DEBUG         = false;
    public static final String  APPLICATION_ID = "com.drabevik.tv";
    public static final String  BUILD_TYPE     = "release";
    public static final int     VERSION_CODE   = 93;
    public static final String  VERSION_NAME   = "1.0.92";
}
