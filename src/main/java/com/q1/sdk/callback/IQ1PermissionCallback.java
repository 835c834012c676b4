package com.q1.sdk.callback;

/**
 * Game-side result of a runtime permission request.
 */
public interface IQ1PermissionCallback {
    void onGranted();

    /**
     * A plain denial; unlike onAlwaysDenied, asking again is still possible.
     */
    void onDenied();

    /**
     * The permission was denied with "don't ask again".
     */
    void onAlwaysDenied();
}
