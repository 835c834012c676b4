package com.q1.sdk.internal.api;

import org.json.JSONObject;

/**
 * Result of one server request. Only response code 1 counts as success.
 */
public interface ApiCallback {
    /**
     * Receives the server's parsed reply, and only for requests whose response code was 1.
     */
    void onSuccess(JSONObject response);

    /**
     * @param messageResId string resource id of the message for this command and code
     */
    void onFailure(int code, int messageResId);
}
