package com.q1.sdk.callback;

/**
 * Game-side pay callback, registered through the pay calls of Q1PlatformSDK.
 */
public interface IQ1SdkPayCallback {
    void onResponse(int code, String message);

    /**
     * The example game shows code and message exactly as received.
     */
    void onErrorResponse(int code, String message);
}
