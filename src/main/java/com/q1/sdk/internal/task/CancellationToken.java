package com.q1.sdk.internal.task;

/**
 * Cancellation flag checked by Request before it runs a step. Cancellation is permanent.
 */
public final class CancellationToken {
    /**
     * volatile, so a cancel made on one thread is seen by worker threads.
     */
    private volatile boolean cancelled;

    public boolean isCancellationRequested() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
