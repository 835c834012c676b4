package com.q1.sdk.permission;

/**
 * Handle of a paused permission request, given to a Rationale.
 */
public interface RequestExecutor {
    /**
     * Continues the request and shows the system permission prompt.
     */
    void execute();
}
