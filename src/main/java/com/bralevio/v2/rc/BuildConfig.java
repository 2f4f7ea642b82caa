package com.bralevio.v2.rc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bralevio.wls_97215525.rc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "applet";
    public static final int VERSION_CODE = 500012;
    public static final String VERSION_NAME = "5.0.12";
}
