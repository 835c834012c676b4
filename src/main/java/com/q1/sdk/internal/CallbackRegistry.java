/*
 * Keeps the current login, share, pay and store-purchase callbacks and fans each SDK result out to
 * them. Each set is a CopyOnWriteArraySet, so the on* dispatch methods iterate a snapshot without
 * locking. A setter running at the same time does not disturb a dispatch in progress. The
 * package-private setters replace rather than add, so a null argument unregisters the current
 * callback.
 */
package com.q1.sdk.internal;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1OneStorePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1UserInfo;

import java.util.concurrent.CopyOnWriteArraySet;

public final class CallbackRegistry {

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed registry.
     */
    private volatile static CallbackRegistry instance;

    /**
     * loginLock guards both the login and share setters, and payLock guards both pay setters, so
     * setters sharing a lock serialize with each other.
     */
    private Object loginLock = new Object();
    private Object payLock = new Object();

    private CopyOnWriteArraySet<IQ1SdkLoginCallback> loginCallbacks = new CopyOnWriteArraySet<IQ1SdkLoginCallback>();
    private CopyOnWriteArraySet<IQ1SdkShareCallback> shareCallbacks = new CopyOnWriteArraySet();
    private CopyOnWriteArraySet<IQ1SdkPayCallback> payCallbacks = new CopyOnWriteArraySet<IQ1SdkPayCallback>();
    private CopyOnWriteArraySet<IQ1GooglePayCallback> googlePayCallbacks = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<IQ1OneStorePayCallback> oneStorePayCallbacks = new CopyOnWriteArraySet<>();

    private CallbackRegistry() {
    }

    /**
     * Return the singleton instance.
     */
    public static CallbackRegistry getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock covers a thread that created it while this one waited.
        if (instance == null) {
            synchronized (CallbackRegistry.class) {
                if (instance == null) {
                    instance = new CallbackRegistry();
                }
            }
        }
        return instance;
    }

    void setLoginCallback(IQ1SdkLoginCallback loginCallback) {
        synchronized (loginLock) {
            // Clearing first makes this a replace: afterwards the set holds only the given
            // callback, or nothing when it is null.
            loginCallbacks.clear();
            if (loginCallback != null) {
                if (!loginCallbacks.contains(loginCallback)) {
                    loginCallbacks.add(loginCallback);
                }
            }
        }
    }

    void setPayCallback(IQ1SdkPayCallback payCallback) {
        synchronized (payLock) {
            // Same replace rule as the login setter: the previous pay callback is dropped before
            // the new one is stored.
            payCallbacks.clear();
            if (payCallback != null) {
                if (!payCallbacks.contains(payCallback)) {
                    payCallbacks.add(payCallback);
                }
            }
        }
    }

    void setGooglePayCallback(IQ1GooglePayCallback payCallback) {
        synchronized (payLock) {
            // Shares payLock with setPayCallback, so the two pay setters never run at the same
            // time.
            googlePayCallbacks.clear();
            if (payCallback != null) {
                if (!googlePayCallbacks.contains(payCallback)) {
                    googlePayCallbacks.add(payCallback);
                }
            }
        }
    }

    /**
     * With no callback registered the loop runs zero times and the result is dropped. An exception
     * from one callback stops the remaining ones.
     */
    public void onGooglePaySuccess(String orderId, String purchaseToken) {
        for (IQ1GooglePayCallback callback : googlePayCallbacks) {
            callback.onSuccess(orderId, purchaseToken);
        }
    }

    public void onGooglePayFailure(int code, String message) {
        for (IQ1GooglePayCallback callback : googlePayCallbacks) {
            callback.onFailure(code, message);
        }
    }

    /**
     * Success and other results go to onResponse; onPayError below routes to onErrorResponse
     * instead.
     */
    public void onPayResponse(int result, String orderId) {
        for (IQ1SdkPayCallback callback : payCallbacks) {
            callback.onResponse(result, orderId);
        }
    }

    public void onLogin(Q1UserInfo q1UserInfo) {
        for (IQ1SdkLoginCallback callback : loginCallbacks) {
            callback.onLogin(q1UserInfo);
        }
    }

    /**
     * errorRes is resolved as an Android string resource through SdkInternal's context once per
     * callback. This needs that context set and a valid id, because an unknown id throws before
     * any remaining callback runs.
     */
    public void onLoginErrorRes(int code, int errorRes) {
        for (IQ1SdkLoginCallback callback : loginCallbacks) {
            callback.onError(code, SdkInternal.getInstance().getContext().getString(errorRes));
        }
    }

    /**
     * Locks on loginLock rather than a share lock, so it serializes with setLoginCallback.
     */
    void setShareCallback(IQ1SdkShareCallback callback) {
        synchronized (loginLock) {
            shareCallbacks.clear();
            if (callback != null) {
                if (!shareCallbacks.contains(callback)) {
                    shareCallbacks.add(callback);
                }
            }
        }
    }

    public void onShareSuccess() {
        for (IQ1SdkShareCallback callback : shareCallbacks) {
            callback.onShareSuccess();
        }
    }

    public void onShareFailure(int errorCode, String errorMessage) {
        for (IQ1SdkShareCallback callback : shareCallbacks) {
            callback.onShareFailure(errorCode, errorMessage);
        }
    }

    public void onLoginError(int result, String errorMsg) {
        for (IQ1SdkLoginCallback callback : loginCallbacks) {
            callback.onError(result, errorMsg);
        }
    }

    public void onPayError(int result, String orderId) {
        for (IQ1SdkPayCallback callback : payCallbacks) {
            callback.onErrorResponse(result, orderId);
        }
    }
}
