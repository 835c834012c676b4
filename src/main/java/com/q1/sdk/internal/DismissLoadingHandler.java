package com.q1.sdk.internal;

import com.q1.sdk.internal.api.UiResultHandler;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

/**
 * Login result handler of the login pages: hides the loading dialog, closes the login pages on
 * success and toasts the message on failure. The response may be null.
 */
public class DismissLoadingHandler extends UiResultHandler {
    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);
        // Runs after the base handling, so the loading dialog is dealt with before the pages
        // close.
        DialogManager.clearPages();
    }
}
