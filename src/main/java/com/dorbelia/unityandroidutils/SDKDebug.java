/*
 * Sends debug messages to Android logcat under one fixed tag, switched by a compile-time boolean
 * constant.
 */
package com.dorbelia.unityandroidutils;

import android.util.Log;

public class SDKDebug {

    public final static String TAG = "UnityUtils";
    public static final boolean isLog = true;

    public static final void d(String text) {
        if (isLog) {
            Log.d(TAG, text);
        }
    }

}
