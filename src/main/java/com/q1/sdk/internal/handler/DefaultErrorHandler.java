package com.q1.sdk.internal.handler;

import com.q1.sdk.internal.task.CancellationToken;

/**
 * Cancellable handle passed to every API call. Once cancelled, the steps of its requests that have
 * not started yet are skipped, so their results are dropped.
 */
public class DefaultErrorHandler {
    private final CancellationToken token = new CancellationToken();

    public CancellationToken getToken() {
        return token;
    }

    /**
     * Cancellation is permanent, so a handle cannot be reused after cancel, onCancel or release.
     */
    public void cancel() {
        token.cancel();
    }

    public boolean isCancelled() {
        return token.isCancellationRequested();
    }

    /**
     * The user cancelled the loading dialog.
     */
    public void onCancel() {
        cancel();
    }

    /**
     * Same as cancel: results of steps not yet started are dropped.
     */
    public void release() {
        cancel();
    }
}
