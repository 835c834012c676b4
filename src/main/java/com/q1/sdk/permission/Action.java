package com.q1.sdk.permission;

/**
 * Result callback of a permission request; receives the granted or the denied permissions.
 */
public interface Action<T> {
    /**
     * Runs at most once per start(): all requested permissions on grant, only the still denied
     * ones otherwise.
     */
    void onAction(T data);
}
