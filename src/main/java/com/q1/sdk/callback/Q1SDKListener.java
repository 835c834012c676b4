/*
 * Base listener whose bind-success hook only logs, so subclasses override only what they need.
 */
package com.q1.sdk.callback;

import com.q1.sdk.internal.SdkLog;

public abstract class Q1SDKListener {

    public void onBindSuccess(String msg) {
        SdkLog.logInfo("Q1SDKListener", "Q1SDKListener onBindSuccess");
    }

}
