/*
 * Runs ONE store in-app payments from a lazily created singleton: init binds the billing service,
 * and each successful connection reloads unconsumed purchases and resends every cached one to the
 * SDK server. A purchase request first checks billing support, then submits an order to the
 * server, then launches the store purchase with a payload built from the returned order id. Each
 * completed purchase is cached in PurchaseCache, reported to the game, and sent to the server for
 * verification. Only after the server accepts a purchase is it consumed and removed from the
 * cache. The userId and orderItem fields carry one request's values from the support check to the
 * order callback.
 */
package com.q1.sdk.pay.onestore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.ResultPrefs;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.handler.DefaultErrorHandler;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.ApiCallback;
import com.q1.sdk.pay.onestore.inapp.OneStoreBilling;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStorePayHelper {
    public static final String TAG = OneStorePayHelper.class.getSimpleName();

    /**
     * Both are set when billing support is confirmed and are read later in orderListener, so they
     * hold the values of the latest request.
     */
    private String userId;
    private String orderItem;

    private OneStoreBilling billingClient;
    /**
     * Every successful connection calls queryPurchases, so reconnecting through restart also
     * retries any cached purchases that are still pending.
     */
    private OneStoreBilling.ConnectionListener connectionListener = new OneStoreBilling.ConnectionListener() {
        @Override
        public void onConnected() {
            SdkLog.logDebug(TAG, "onConnected: ");
            queryPurchases();
        }

        @Override
        public void onDisconnected() {
            SdkLog.logDebug(TAG, "onDisconnected: ");
        }

        @Override
        public void onConnectFailed() {
            SdkLog.logDebug(TAG, "onErrorNeedUpdateException: ");
        }
    };

    // 支付成功回调监听
    private OneStoreBilling.PurchaseCallback purchaseListener = new OneStoreBilling.PurchaseCallback() {
        @Override
        public void onPurchased(String productId, String purchaseData, String purchaseSignature) {
            SdkLog.logDebug("mPurchaseListener() called with: productId = [" + productId + "], purchaseData = [" + purchaseData + "], purchaseSignature = [" + purchaseSignature + "]");

            // The purchase is cached before anything else so that, if verification or consumption
            // fails, the next connection can resend it. If a purchaseId is already cached, the
            // earlier entry is kept.
            try {
                JSONObject json = new JSONObject();
                json.put("purchaseData", purchaseData);
                json.put("purchaseSignature", purchaseSignature);
                PurchaseCache.saveOrder(new JSONObject(purchaseData).optString("purchaseId"), json.toString());

                int resId = ResourceHelper.getStringId("Q1_Resp_PayOrderConfirm_1");
                // Code 1 reaches the game before the server verification below has answered.
                CallbackRegistry.getInstance().onPayResponse(1, SdkInternal.getInstance().getString(resId));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs even when building the cache entry threw, so a purchaseData that cannot be
            // parsed still reaches the server.
            sendPurchaseToServer(purchaseData, purchaseSignature);
        }

        @Override
        public void onError(int responseCode, String msg) {
            SdkLog.logDebug("mPurchaseListener onError() called with: code = [" + responseCode + "], msg = [" + msg + "]");
            CallbackRegistry.getInstance().onPayError(responseCode, msg);
        }
    };

    // 查询历史支付回调监听
    private OneStoreBilling.PurchaseListCallback queryPurchaseListener = new OneStoreBilling.PurchaseListCallback() {
        @Override
        public void onPurchasesLoaded(List<String> purchaseDataList, List<String> dataSignatureList) {
            SdkLog.logDebug(TAG, "mQueryPurchaseListener() called with: " + "purchaseDataList = [" + purchaseDataList + "], signatureList = [" + dataSignatureList + "]");

            // Any exception, such as a malformed entry, stops the remaining saves and resends at
            // that point.
            try {
                if (purchaseDataList != null && purchaseDataList.size() > 0) {
                    // dataSignatureList is read at the same index as purchaseDataList, so the two
                    // lists must be the same length. An entry whose purchaseId is already cached
                    // keeps its stored value.
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        PurchaseCache.savePurchase(new JSONObject(purchaseDataList.get(i)).optString("purchaseId"), purchaseDataList.get(i), dataSignatureList.get(i));
                    }
                }

                // Resends every cached entry, both the ones just loaded and those saved by
                // onPurchased that were never consumed. A null result means nothing has been
                // stored yet.
                List<Map<String, String>> cacheOrders = PurchaseCache.getOrders();
                if (cacheOrders == null) {
                    return;
                }

                for (Map<String, String> order : cacheOrders) {
                    sendPurchaseToServer(order.get("purchaseData"), order.get("purchaseSignature"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int responseCode, String msg) {
            SdkLog.logDebug("mQueryPurchaseListener onError() called with: code = [" + responseCode + "], msg = [" + msg + "]");
        }
    };

    // 消耗production监听
    private OneStoreBilling.ConsumeCallback consumeListener = new OneStoreBilling.ConsumeCallback() {
        @Override
        public void onConsumed(String purchaseId) {
            SdkLog.logDebug("mConsumeListener() called with: purchaseId = [" + purchaseId + "]");
            // The entry is removed only after consumption succeeds, so a failed consume stays
            // cached and is resent on the next connection.
            PurchaseCache.removeOrder(purchaseId);
        }

        @Override
        public void onError(int responseCode, String msg) {
            Log.d(TAG, "onError() called with: code = [" + responseCode + "], msg = [" + msg + "]");
        }
    };

    private OneStorePayHelper() {
    }

    /**
     * Uses double-checked locking: the unsynchronized read is the fast path, and the second null
     * check under the class lock stops two threads from each creating an instance.
     */
    public static OneStorePayHelper getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (OneStorePayHelper.class) {
                if (instance == null) {
                    instance = new OneStorePayHelper();
                }
            }

            return instance;
        }
    }

    /**
     * Must run before requestPurchase, restart or onActivityResult, because all three use
     * billingClient without a null check.
     */
    public void init(Context context) {
        this.billingClient = new OneStoreBilling(context);
        this.billingClient.bindService(this.connectionListener);
    }

    public static void restart() {
        SdkLog.logDebug(TAG, "restart() called");
        // Reconnects the existing client with the same listener. If init has not run,
        // billingClient is null and this call throws.
        getInstance().billingClient.connect(getInstance().connectionListener);
    }

    public void requestPurchase(final String productName, final String userId, final String serverId, final String orderItem, final String price, final String role, final String gameOrderID) {
        // 检测是否支持ONE store方式
        this.billingClient.checkBillingSupport(new OneStoreBilling.SuccessCallback() {
            @Override
            public void onSuccess() {
                SdkLog.logDebug("isBillingSupported onSuccess() called");
                OneStorePayHelper.this.userId = userId;
                OneStorePayHelper.this.orderItem = orderItem;
                // The reply goes to orderListener, which reads the userId and orderItem stored
                // just above, so those fields must be set before this call.
                AccountApi.submitPayOrder(3, gameOrderID, productName, userId, serverId, orderItem, price, role, OneStorePayHelper.this.orderListener, new DefaultErrorHandler());
            }

            @Override
            public void onError(int responseCode, String msg) {
                SdkLog.logDebug("isBillingSupported onError() called with: code = [" + responseCode + "], msg = [" + msg + "]");
                // handleError may open the store login for code 10. After that the client
                // reconnects, and the game still receives the error.
                OneStorePayHelper.this.handleError(responseCode, msg);
                OneStorePayHelper.restart();
                CallbackRegistry.getInstance().onPayError(responseCode, msg);
            }
        });
    }


    ApiCallback orderListener = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            Log.i("Corwin", "MOrderAdd: " + response.toString());
            // A missing orderid becomes an empty string, and that empty value is still sent in the
            // payload.
            String orderid = response.optString("orderid", "");
            try {
                JSONObject object = new JSONObject();
                object.put("orderid", orderid);
                object.put("userid", userId);
                // When no role id has been recorded, actorid becomes "1000" + 0 = "10000" and the
                // user sees a warning toast.
                if (ResultPrefs.getRecordId() == 0) {
                    object.put("actorid", "1000" + ResultPrefs.getRecordId());
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "RoleID is null,Please called Q1PlatformSDK.userEvent()", Toast.LENGTH_LONG).show();
                } else {
                    object.put("actorid", ResultPrefs.getRecordId() + "");
                }

                try {
                    // orderItem is split on literal asterisks and fields 3 and 4 are taken, so
                    // "a*b*c*P100*Gems" gives productId "P100" and productName "Gems". Fewer than
                    // five fields, or any failure inside launchPurchase, ends in an
                    // IllegalArgumentException thrown from this callback.
                    String[] splitItem = orderItem.split("\\*");
                    String productId = splitItem[3];
                    String productName = splitItem[4];
                    billingClient.launchPurchase(productName, productId, object.toString(), purchaseListener);
                } catch (Exception e) {
                    throw new IllegalArgumentException("orderItem 参数格式不准确");
                }

            } catch (JSONException e) {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "Use of numeric types not available to JSON.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int errCode, int msgId) {
            SdkLog.logInfo("Corwin MOrderAdd code: " + errCode + " //msgId:" + msgId);

            // Only server codes 1 and 2 get their own toasts, and every failure still reaches the
            // game through onPayError below.
            if (errCode == 2) {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "User account incorrect!", Toast.LENGTH_LONG).show();
            } else if (errCode == 1) {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "Order signature error", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SdkInternal.getInstance().getActivity(), "The order number failed. Please try again later.", Toast.LENGTH_LONG).show();
            }

            // `msgId` is a string resource id, not text, and is resolved here before reaching the
            // game callback.
            CallbackRegistry.getInstance().onPayError(errCode, SdkInternal.getInstance().getString(msgId));
        }
    };

    private void queryPurchases() {
        // 预加载本地没有消耗的支付 和 没有查询到订单状态的支付
        this.billingClient.queryPurchases(this.queryPurchaseListener);
    }

    private void sendPurchaseToServer(final String purchaseData, String purchaseSignature) {
        // Server verification always comes before consumption. The purchase is consumed only when
        // verification succeeds, and a failure leaves the cache entry for the next connection to
        // resend.
        AccountApi.verifyGooglePurchase(purchaseData, purchaseSignature, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String purchaseId = new JSONObject(purchaseData).optString("purchaseId");
                    billingClient.consumePurchase(purchaseId, consumeListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SdkLog.logDebug("onResponse() called with: json = [" + response + "]");
            }

            @Override
            public void onFailure(int errCode, int msgId) {
                DeviceUtils.showToast(SdkInternal.getInstance().getString(msgId));
                SdkLog.logDebug("onError() called with: code = [" + errCode + "], msgId = [" + msgId + "]");
            }
        }, new DefaultErrorHandler());
    }

    private void handleError(int replyCode, String errorMsg) {
        switch (replyCode) {
            case 10:
                // 调用Login界面
                this.billingClient.launchLogin();
                break;
            // Every reply code other than 10 just shows errorMsg as a toast.
            default:
                DeviceUtils.showToast(errorMsg);
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.billingClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * volatile makes the instance written inside the lock visible to the unsynchronized first read
     * in getInstance.
     */
    private static volatile OneStorePayHelper instance;
}
