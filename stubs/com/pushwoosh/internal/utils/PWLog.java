// Stand-in for the push SDK's log: writes to the Android log and never throws.
package com.pushwoosh.internal.utils;

import android.util.Log;

public final class PWLog {
    private static final String TAG = "Push";

    private PWLog() {}

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message, Throwable e) {
        Log.w(TAG, message, e);
    }

    public static void exception(Throwable e) {
        Log.e(TAG, "Exception", e);
    }
}
