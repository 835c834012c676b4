/*
 * Closes the loading dialog when an API call finishes; on failure it also shows the toast for the
 * given message resource id.
 */
package com.q1.sdk.internal.api;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

public class UiResultHandler implements ApiCallback {
    @Override
    public void onSuccess(JSONObject output) {
        DialogManager.hideLoading();
    }

    @Override
    public void onFailure(int statusCode, int messageResId) {
        DialogManager.hideLoading();
        DeviceUtils.showToast(messageResId);
    }
}
