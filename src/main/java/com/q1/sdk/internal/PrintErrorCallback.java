package com.q1.sdk.internal;

import com.q1.sdk.internal.task.Request;

/**
 * Prints the exceptions thrown inside SDK requests, which no caller observes.
 */
public class PrintErrorCallback implements Request.ErrorCallback {
    @Override
    public void onError(Exception e) {
        // Prints to standard error even when setLogcat is off.
        e.printStackTrace();
    }
}
