/*
 * Thin wrappers that write debug and error lines to logcat under the single tag "Sollavo".
 */
package com.sollavo.core.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }
}
