package com.q1.sdk.callback;

/**
 * Game-side login callback, registered through the login calls of Q1PlatformSDK.
 */
public interface IQ1SdkLoginCallback {
    void onLogin(Q1UserInfo userInfo);

    /**
     * The example game gets this for a wrong password.
     */
    void onError(int code, String message);
}
