package com.q1.sdk.permission;

import android.content.Context;

/**
 * Asked before the system prompt when a requested permission should be explained first. The
 * implementation calls executor.execute() to go on with the request.
 */
public interface Rationale<T> {
    /**
     * Until executor.execute() is called, the request stays paused and no system prompt shows.
     */
    void showRationale(Context context, T data, RequestExecutor executor);
}
