package com.q1.sdk.internal.request;

import com.q1.sdk.internal.task.Request;

import java.util.concurrent.Callable;

/**
 * Static entry to Request for SdkInternal.
 */
public final class RequestExecutor {

    private RequestExecutor() {
    }

    /**
     * Global: this replaces the error callback for every Request.
     */
    public static void setErrorCallback(Request.ErrorCallback callback) {
        Request.setErrorCallback(callback);
    }

    /**
     * Runs the callable in the background.
     */
    public static <T> Request<T> submit(Callable<T> callable) {
        // No token is passed, so this step can never be cancelled.
        return Request.submit(callable);
    }
}
