/*
 * Runs SDK callback work on Request.UI_EXECUTOR. showLoading submits a task that opens the loading
 * dialog. dispatchResponse submits a task that reads the response code and passes it to the shared
 * ResponseCodeResolver. Only code 1 goes to onSuccess with the full JSON. Any other code goes to
 * onFailure with a string resource id chosen from the command and the code.
 */
package com.q1.sdk.internal.api;

import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.handler.DefaultErrorHandler;
import com.q1.sdk.internal.task.Request;
import com.q1.sdk.ui.DialogManager;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Dispatches server responses to the given callbacks.
 */

public final class CallbackHelper {

    private static ResponseCodeResolver resolver = ResponseCodeResolver.getInstance();

    /**
     * Runs on Request.UI_EXECUTOR; showing the loading dialog is done by DialogManager with the
     * handler.
     */
    static Request<Void> showLoading(final DefaultErrorHandler errorHandle) {
        return Request.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DialogManager.showLoading(errorHandle);
                return null;
            }
        }, Request.UI_EXECUTOR);
    }

    static Request<Void> dispatchResponse(final JSONObject response, final int commands, final ApiCallback callback,
                                          final DefaultErrorHandler errorHandle) {
        // errorHandle must not be null, because getToken is called on the calling thread while the
        // task is submitted, before the Callable runs.
        return Request.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                int code = ResponseFields.getCode(response);
                SdkLog.logInfo("InnerCallbackParser code:" + code);
                // With a null callback the code is still read and logged, but nothing is
                // delivered.
                if (callback != null) {
                    if (resolver.isSuccess(code)) {
                        callback.onSuccess(response);
                    } else {
                        // For a command or code that ResponseCodeResolver cannot map,
                        // getResponseResId throws IllegalArgumentException. That exception leaves
                        // this Callable and is not turned into a failure callback.
                        callback.onFailure(code, resolver.getResponseResId(commands, code));
                    }
                }
                return null;
            }
        }, Request.UI_EXECUTOR, errorHandle.getToken());
    }

}
