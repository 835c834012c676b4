/*
 * Reports whether a share finished, with a code and a message on failure.
 */
package com.q1.sdk.callback;

public interface IQ1SdkShareCallback {
    void onShareSuccess();

    void onShareFailure(int code, String message);
}
