/*
 * Wraps android.util.Log so that each call first asks SdkInternal whether logcat output is on and
 * drops the message otherwise; calls without a tag use "Q1SDK".
 */
package com.q1.sdk.internal;

import android.util.Log;

/**
 * SDK log. Writes to logcat only after Q1PlatformSDK.setLogcat(true).
 */
public final class SdkLog {
    private static final String TAG = "Q1SDK";

    private SdkLog() {
    }

    private static boolean isEnabled() {
        return SdkInternal.getInstance().isLogcatEnabled();
    }

    public static void logInfo(String msg) {
        logInfo(TAG, msg);
    }

    public static void logInfo(String tag, String msg) {
        if (isEnabled()) {
            // String.valueOf turns a null message into the text "null" before logging.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void logDebug(String msg) {
        logDebug(TAG, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (isEnabled()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logDebugTagged(String tag, String msg) {
        logDebug(tag, msg);
    }

    /**
     * Errors always use the default tag.
     */
    public static void logError(String msg) {
        if (isEnabled()) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    /**
     * Logs a key and its value as "key --> value".
     */
    public static void logArrow(String key, String value) {
        // Goes through logInfo, so it is also dropped while logcat is off.
        logInfo(key + " --> " + value);
    }
}
