package com.q1.sdk.internal.task;

/**
 * A step run after a Request completes, with that Request as its argument.
 */
public interface Continuation<TTaskResult, TContinuationResult> {
    /**
     * Also called when the task failed or was cancelled; task.getResult() is then null.
     */
    TContinuationResult execute(Request<TTaskResult> task) throws Exception;
}
