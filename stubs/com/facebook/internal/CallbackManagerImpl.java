/*
 * Stand-in for the Facebook Android SDK's CallbackManager implementation (not available here):
 * keeps one result handler per request code, as registered by LoginManager, ShareDialog and
 * GameRequestDialog (the last registration for a code wins).
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    /** Receives the activity result for the request code it was registered under. */
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    /** Ends a dialog: the error if one was set, else the result, else a cancel (the user closed it). */
    public static <R> void deliver(FacebookCallback<R> callback, R result, FacebookException error) {
        if (error != null) {
            callback.onError(error);
        } else if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onCancel();
        }
    }
}
