/*
 * Connects an app to the OneStore in-app purchase service as an Android bound service and forwards
 * query, purchase, consume, billing-support and login requests to it. connect must run first: it
 * resolves a fixed service component and binds it, and the connection callback stores the binder
 * proxy in billingService, which every request method checks before doing any work. Each remote
 * call runs on one background executor, so calls run one at a time in submission order, and most
 * results are posted back through a shared main-thread Handler. Purchases take two steps:
 * launchPurchase stores its callback and starts the store's purchase activity, and the host
 * activity must forward its onActivityResult here so the stored callback receives the outcome.
 */
package com.q1.sdk.pay.onestore.inapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.iap.billing.service.BillingService;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.SdkLog;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to the OneStore in-app purchase service and runs its calls on a background thread.
 */
public class OneStoreBilling {

    /**
     * A single thread keeps the blocking binder calls off the main thread and runs queued requests
     * strictly one after another.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * resultCode is either a ResponseCode code or -1 for failures that carry no store code.
     */
    public interface FailureCallback {
        void onError(int resultCode, String errorMessage);
    }

    //purchase api result list
    public interface PurchaseListCallback extends FailureCallback {
        /**
         * Both lists come straight from the returned Bundle, and either may be null when the
         * Bundle lacks that key.
         */
        void onPurchasesLoaded(List<String> data, List<String> signatures);
    }

    public interface PurchaseCallback extends FailureCallback {
        void onPurchased(String productId, String purchaseData, String signature);
    }

    public interface ConsumeCallback extends FailureCallback {
        void onConsumed(String purchaseId);
    }

    public interface SuccessCallback extends FailureCallback {
        void onSuccess();
    }

    public interface ConnectionListener {

        void onConnected();

        void onDisconnected();

        /**
         * Called only when the service cannot be resolved, in which case no binding is attempted.
         */
        void onConnectFailed();
    }

    /**
     * Null until onServiceConnected runs and again after a disconnect, so request methods check it
     * before each call.
     */
    private BillingService billingService;
    private final Context context;
    private ServiceConnection connection;
    /**
     * Static, so every instance posts its results to the same main-looper Handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the callback for the latest purchase only, because a new launchPurchase overwrites it
     * before onActivityResult can report the previous one.
     */
    private PurchaseCallback purchaseCallback;

    public OneStoreBilling(Context context) {
        this.context = context;
    }

    public void connect(ConnectionListener listener) {
        bindService(listener);
    }

    /**
     * Each call replaces the stored connection, and Android delivers the ServiceConnection
     * callbacks on the main thread.
     */
    public void bindService(ConnectionListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = BillingService.Stub.asInterface(service);
                listener.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
                listener.onDisconnected();
            }
        };
        try {
            // BIND_AUTO_CREATE starts the service if needed and keeps it alive while the binding
            // exists.
            context.bindService(createServiceIntent(), connection, Context.BIND_AUTO_CREATE);
        } catch (ClassNotFoundException e) {
            // createServiceIntent throws ClassNotFoundException when the service cannot be
            // resolved, which is turned into this failure signal.
            listener.onConnectFailed();
        }
    }

    public void showNotInstalledMessage() {
        DeviceUtils.showToast("Your phone currently didn't install OneStore application and OneStore service");
    }


    /**
     * When not connected, it shows the toast and returns without calling the callback.
     */
    public void queryPurchases(PurchaseListCallback callback) {
        if (billingService == null) {
            showNotInstalledMessage();
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int API_VERSION = 5;
                    // Uses API version 5, the "inapp" product type and an empty string as the last
                    // argument.
                    Bundle bundle = billingService.getPurchases(API_VERSION, context.getPackageName(), "inapp", "");
                    final List<String> dataList = bundle.getStringArrayList("purchaseDetailList");
                    final List<String> signatureList = bundle.getStringArrayList("purchaseSignatureList");
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onPurchasesLoaded(dataList, signatureList);
                            }
                        }
                    });
                } catch (RemoteException e) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // A RemoteException carries no store response code, so -1 is
                                // reported.
                                callback.onError(-1, "Unknown");
                            }
                        }
                    });
                }
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void launchPurchase(String productId, String productName, String payload, PurchaseCallback callback) {
        // Stored before the connection check, so it is replaced even when the request goes no
        // further.
        purchaseCallback = callback;
        if (billingService == null) {
            showNotInstalledMessage();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int API_VERSION = 5;
                    Bundle bundle = billingService.getPurchaseIntent(API_VERSION, context.getPackageName(), productId, productName, "inapp", payload);
                    // A Bundle without responseCode yields -1, which takes the failure branch.
                    int responseCode = bundle.getInt("responseCode", -1);
                    ResponseCode code = ResponseCode.fromCode(responseCode);
                    // A nonzero code is only logged; the callback is not invoked.
                    if (responseCode != 0) {
                        SdkLog.logDebug(code.toString());
                        return;
                    }
                    Intent purchaseIntent = (Intent) bundle.getParcelable("purchaseIntent");
                    // result arrives in onActivityResult with request code 1024
                    ((Activity) context).startActivityForResult(purchaseIntent, 1024);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike the other request methods, a missing service is reported through the callback, which
     * is used before any null check and so must be non-null.
     */
    public void checkBillingSupport(final SuccessCallback callback) {
        if (billingService == null) {
            // The caller shows the message, reconnects and tells the game.
            callback.onError(ResponseCode.RESULT_SERVICE_UNAVAILABLE.getCode(),
                    "Your phone currently didn't install OneStore application and OneStore service");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This call returns the response code directly rather than inside a Bundle.
                    int responseCode = billingService.isBillingSupported(5, context.getPackageName());
                    ResponseCode code = ResponseCode.fromCode(responseCode);
                    // For example, a result of 0 posts onSuccess, while any other value posts
                    // onError with the code and message looked up through ResponseCode.
                    if (responseCode == 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onError(code.getCode(), code.getMessage());
                                }
                            }
                        });
                    }
                } catch (RemoteException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(-1, "Unknown error");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * When not connected, it shows the toast and returns without calling the callback.
     */
    public void consumePurchase(final String purchaseId, final ConsumeCallback callback) {
        if (billingService == null) {
            showNotInstalledMessage();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = billingService.consumePurchase(5, context.getPackageName(), purchaseId);
                    int responseCode = bundle.getInt("responseCode", -1);
                    ResponseCode code = ResponseCode.fromCode(responseCode);
                    if (responseCode == 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onConsumed(purchaseId);
                                }
                            }
                        });
                    } else {
                        // This error callback runs on the executor thread rather than being posted
                        // to the main thread.
                        if (callback != null) {
                            callback.onError(code.getCode(), code.getMessage());
                        }
                    }
                } catch (Exception e) {
                    // Catches any exception, not only RemoteException, and reports it as -1 on the
                    // executor thread.
                    if (callback != null) {
                        callback.onError(-1, "unknown error");
                    }
                }
            }
        });
    }

    /**
     * The login outcome is not reported back, and the call does nothing beyond the toast when not
     * connected.
     */
    public void launchLogin() {
        if (billingService == null) {
            showNotInstalledMessage();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = billingService.getLoginIntent(5, context.getPackageName());
                    Intent intent = (Intent) bundle.getParcelable("loginIntent");
                    context.startActivity(intent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Builds an explicit intent with a fixed component and action, so the binding only reaches
     * that one service.
     */
    private Intent createServiceIntent() throws ClassNotFoundException {
        Intent serviceIntent = new Intent();
        String packageName = "com.skt.skaf.OA00018282";
        String className = "com.onestore.extern.iap.InAppPurchaseService";
        serviceIntent.setComponent(new ComponentName(packageName, className));
        serviceIntent.setAction("com.onestore.extern.iap.InAppBillingService.ACTION");
        ResolveInfo resolveInfo = context.getPackageManager().resolveService(serviceIntent, 0);
        // resolveService returns null when no installed package provides the service.
        if (resolveInfo == null) {
            throw new ClassNotFoundException();
        }
        return serviceIntent;

    }

    /**
     * Handles request code 1024: RESULT_OK reports the store's result, and a cancelled flow reports
     * RESULT_USER_CANCELED to purchaseCallback; any other code returns without a callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, data must be non-null because its extras are read without a check.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1024) {

            int responseCode = data.getIntExtra("responseCode", -1);
            ResponseCode responseCode1 = ResponseCode.fromCode(responseCode);
            if (responseCode == 0) {
                String purchaseData = data.getStringExtra("purchaseData");
                String signature = data.getStringExtra("purchaseSignature");
                try {
                    // purchaseData is parsed only to read productId; optString returns an empty
                    // string when the key is absent.
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    String productId = jsonObject.optString("productId");
                    if (purchaseCallback != null) {
                        // For example, responseCode 0 with purchaseData {"productId":"gem_100"}
                        // calls onPurchased("gem_100", purchaseData, signature).
                        purchaseCallback.onPurchased(productId, purchaseData, signature);
                    }
                } catch (JSONException e) {
                    if (purchaseCallback != null) {
                        purchaseCallback.onError(-1, "Unknown");
                    }
                }
            } else {
                if (purchaseCallback != null) {
                    // A nonzero store code is passed on with the code and message looked up
                    // through ResponseCode.
                    purchaseCallback.onError(responseCode1.getCode(), responseCode1.getMessage());
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED
                && requestCode == 1024) {
            if (purchaseCallback != null) {
                purchaseCallback.onError(ResponseCode.RESULT_USER_CANCELED.getCode(), ResponseCode.RESULT_USER_CANCELED.getMessage());
            }
        }
    }
}
