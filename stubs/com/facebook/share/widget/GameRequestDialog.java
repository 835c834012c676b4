/*
 * Stand-in for the Facebook Android SDK's com.facebook.share.widget.GameRequestDialog (not
 * available here). show keeps the request in the static list SHOWN (a test reads it there) and
 * starts the request screen: startActivityForResult(intent with action ACTION_GAME_REQUEST,
 * REQUEST_CODE) on the dialog's Activity. There is no real screen behind it: when that request
 * code's result is forwarded to the CallbackManager, the request ends the way a test's own call
 * set it beforehand, whatever the result code:
 *   - setNextRequestResult(result): onSuccess with it;
 *   - setNextRequestError(exception): onError with it;
 *   - nothing set: onCancel, which is what a user closing the request screen gives.
 * The set outcome is used up by that one result.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {

    public static final int REQUEST_CODE = 0xFB03;
    public static final String ACTION_GAME_REQUEST = "com.facebook.share.stub.GAME_REQUEST";

    /** Every request shown, oldest first. */
    public static final List<GameRequestContent> SHOWN = Collections.synchronizedList(new ArrayList<>());

    private static Result nextResult;
    private static FacebookException nextError;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: the next request the user sends succeeds with this result. */
    public static synchronized void setNextRequestResult(Result result) {
        nextResult = result;
        nextError = null;
    }

    /** Test hook: the next request fails with this error. */
    public static synchronized void setNextRequestError(FacebookException error) {
        nextError = error;
        nextResult = null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> finishRequest(callback));
    }

    public void show(GameRequestContent content) {
        SHOWN.add(content);
        activity.startActivityForResult(new Intent(ACTION_GAME_REQUEST), REQUEST_CODE);
    }

    private static void finishRequest(FacebookCallback<Result> callback) {
        Result result;
        FacebookException error;
        synchronized (GameRequestDialog.class) {
            result = nextResult;
            error = nextError;
            nextResult = null;
            nextError = null;
        }
        CallbackManagerImpl.deliver(callback, result, error);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = Collections.unmodifiableList(new ArrayList<>(requestRecipients));
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
