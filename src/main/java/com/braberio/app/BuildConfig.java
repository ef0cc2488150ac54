package com.braberio.app;

/** Build-time metadata describing the release application. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.braberio.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.0.2";

}
