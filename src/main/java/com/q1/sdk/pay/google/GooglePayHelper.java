/*
 * Runs Google Play in-app purchases: setup connects the billing helper and queries owned items,
 * while launchPurchase registers an order with the server and only then opens the Play purchase
 * screen. Each completed purchase is saved through PurchaseStorage, consumed if it was newly
 * saved, and sent to the server for verification; the stored copy is removed only after
 * verification succeeds. Each inventory query repeats this for purchases Play still reports and
 * re-sends every stored purchase. setup must run before launchPurchase, and the host activity must
 * pass results to handleActivityResult.
 */
package com.q1.sdk.pay.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.callback.Q1CallBackCode;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.ResultPrefs;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.handler.DefaultErrorHandler;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.ApiCallback;
import com.q1.sdk.pay.google.billing.IabHelper;
import com.q1.sdk.pay.google.billing.IabResult;
import com.q1.sdk.pay.google.billing.ProductRegistry;
import com.q1.sdk.pay.google.billing.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayHelper {
    /**
     * Made by the first getInstance call; later calls share it, together with its helper and setup
     * flag.
     */
    private static GooglePayHelper instance;

    private GooglePayHelper() {

    }

    public static GooglePayHelper getInstance() {
        if (instance == null) {
            instance = new GooglePayHelper();
        }
        return instance;
    }

    /**
     * Created by setup and set to null by dispose; setup callbacks treat null as meaning the
     * helper was disposed while setup ran.
     */
    private IabHelper iabHelper;

    /**
     * Only the two setup callbacks set this to true; launchPurchase will not start a purchase
     * while it is false.
     */
    private boolean setupDone;


    /**
     * One tracker passed to every AccountApi call made here.
     */
    private DefaultErrorHandler requestTracker = new DefaultErrorHandler();

    /**
     * 查询库存监听
     */
    private IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after each inventory query: first it stores any purchase Play still reports, then
        // it sends every stored purchase to the server.
        public void onQueryInventoryFinished(IabResult result, ProductRegistry inventory) {
            Log.d("Q1SDK", "Query inventory finished.");
            // A null or failed result returns here, so stored purchases are not re-sent on this
            // pass.
            if (result == null || result.isFailure()) {
                Log.e("Q1SDK", "Failed to query inventory: " + result);
                return;
            }

            // 包含全部产品的List
            List<Purchase> list = inventory.getAllPurchases();
            Log.i("Q1SDK", " List<Purchase>:" + list.toString() + " list:" + list.size());
            if (list.size() > 0) {
                // savePurchase returns false for an order id that is already stored, so
                // consumption starts only when the order was not stored yet.
                for (Purchase purchase : list) {
                    Log.i("Q1SDK", purchase.getOriginalJson());
                    //保存数据
                    if (PurchaseStorage.savePurchase(SdkInternal.getInstance().getActivity(), purchase)) {
                        //消耗
                        consumePurchase(purchase);
                    }
                }
            }

            //获取本地缓存信息
            //psList为本地储存list
            List<Purchase> psList = PurchaseStorage.loadPurchases(SdkInternal.getInstance().getActivity());
            // psList is read after the loop above, so it already includes purchases just saved
            // there. Each one is removed on successful verification; a failure leaves it stored
            // for the next query.
            if (psList.size() > 0) {
                Log.i("Q1SDK", "SharedPreferences Local Purchase: " + psList.toString());
                for (final Purchase purchase : psList) {
                    //发送服务器进行确认，必须确认则移除
                    Log.i("Q1SDK", purchase.getOriginalJson());
                    //验证交易
                    AccountApi.verifyPurchase(
                            purchase.getOriginalJson(),
                            purchase.getSignature(),
                            "",
                            new ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    Log.d("Q1SDK", "mGotInventoryListener PayOrderConfirm onResponse.");
                                    PurchaseStorage.removePurchase(SdkInternal.getInstance().getActivity(), purchase);
                                }


                                @Override
                                public void onFailure(int code, int msgId) {
                                    Log.d("Q1SDK", "PayOrderConfirm onError. code: " + code + " msgId: " + msgId);
                                }
                            },
                            requestTracker);

                }

            }

        }
    };

    /**
     * 购买听众
     */
    private IabHelper.PurchaseFinishedListener mPurchaseListener = new IabHelper.PurchaseFinishedListener() {
        // Reached after the Play purchase screen returns and handleActivityResult passes its
        // result to the billing helper.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d("Q1SDK", "Purchase finished: " + result + ", purchase: " + purchase);

            // On failure both callback channels are told, with the response code and message
            // passed to onGooglePayFailure unchanged.
            if (result.isFailure()) {
                Log.d("Q1SDK", "Error purchasing: " + result);
                //响应码为7时重新查询库存
                if (result.getResponse() == 7) {
                    // A fresh inventory query saves, consumes and re-verifies whatever Play and
                    // local storage still hold.
                    queryInventory();
                }
                CallbackRegistry.getInstance().onGooglePayFailure(result.getResponse(), result.getMessage());
                CallbackRegistry.getInstance().onPayError(Q1CallBackCode.Q1_PAY_ERROR,result.getMessage());
                return;
            }
            Log.d("Q1SDK", "Purchase successful.");
            Log.i("Q1SDK", "getSignature: " + purchase.getSignature());
            Log.i("Q1SDK", "getOriginalJson: " + purchase.getOriginalJson());
            //保存本地消耗
            if (PurchaseStorage.savePurchase(SdkInternal.getInstance().getActivity(), purchase)) {
                //消耗
                consumePurchase(purchase);
            }

            // The game is told of success right after saving and starting consumption, before the
            // server has verified the order.
            CallbackRegistry.getInstance().onGooglePaySuccess(purchase.getOriginalJson(),
                    purchase.getSignature());
            CallbackRegistry.getInstance().onPayResponse(Q1CallBackCode.Q1_PAY_SUCCESS,"Q1_PAY_SUCCESS");
            /**
             * 发送服务器进行订单确认，必须确认则移除
             */
            //验证交易
            AccountApi.verifyPurchase(
                    purchase.getOriginalJson(),
                    purchase.getSignature(),
                    "",
                    new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Only a verified purchase is dropped from storage; until then each
                            // inventory query sends it again.
                            Log.d("Q1SDK", "PayOrderConfirm onResponse.");
                            PurchaseStorage.removePurchase(SdkInternal.getInstance().getActivity(), purchase);
                        }

                        @Override
                        public void onFailure(int code, int msgId) {
                            // The purchase stays stored for a later query. msgId is shown as a
                            // string resource id, and any error while showing it is only printed.
                            Log.d("Q1SDK", "PayOrderConfirm onError. code: " + code + " msgId: " + msgId);
                            try {
                                Toast.makeText(SdkInternal.getInstance().getActivity(), msgId, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    requestTracker);
        }
    };

    /**
     * 消耗听众
     */
    private IabHelper.ConsumeFinishedListener mConsumeListener = new IabHelper.ConsumeFinishedListener() {
        // Only logs the outcome; storage and game callbacks are not changed here.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("Q1SDK", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                Log.d("Q1SDK", "Consumption successful. Provisioning.");
            } else {
                Log.d("Q1SDK", "Error while consuming: " + result);
            }
        }
    };


    /**
     * Google Play初始化
     */
    public void setup(final Activity activity) {
        // Each call builds a new helper on the given activity, with debug logging following the
        // SDK's logcat switch.
        iabHelper = new IabHelper(activity, "");
        iabHelper.enableDebugLogging(
                SdkInternal.getInstance().isLogcatEnabled(), "AlderIabHelper");// 开启日志
        Log.d("Q1SDK", "Starting setup.");
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("Q1SDK", "Setup finished.");
                // Failure leaves setupDone false, so the next launchPurchase starts setup again.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("Q1SDK", "Setup fail.");
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) {
                    Log.d("Q1SDK", "Setup fail.");
                    return;
                }

                setupDone = true;

                Log.d("Q1SDK", "Setup success.");
                // Setup then queries inventory at once, which consumes and re-verifies purchases
                // left over from earlier sessions.
                queryInventory();
                // Hooray, IAB is fully set up!
            }
        });
    }

    public boolean isReady() {
        return setupDone;
    }

    /**
     * 搜索全部产品，用于初始化
     */
    private void queryInventory() {
        // The helper runs one async operation at a time; if another is running, this query is
        // skipped rather than queued and is only logged.
        Log.i("Q1SDK", "Query inventory start");
        try {
            iabHelper.queryInventoryAsync(mInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.i("Q1SDK", "Error queryInventoryAsync. Another async operation in progress.");
            e.printStackTrace();
        }
    }


    /**
     * 获取订单，弹出google支付界面
     */
    public void launchPurchase(final Activity activity, String iGameId, final String userId, String actorId, String goodsId, final String itemName, String server, String orderId) {
        //取末尾值为sku
        String[] goodsIdParts = goodsId.split("\\*");
        // For example, goodsId "pack*coins_100" splits on '*' and gives sku "coins_100"; a goodsId
        // without '*' is used whole.
        final String sku = goodsIdParts[goodsIdParts.length - 1];
        Log.e("Q1SDK", "googlePay sku: " + sku);

        // Without finished setup, setup is started again but this call still fails at once: both
        // failure callbacks fire and the game must retry the purchase after setup completes.
        if (!setupDone) {
            //发起订单时重新初始化支付服务
            iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d("Q1SDK", "Setup finished.");
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("Q1SDK", "Setup fail.");
                        Toast.makeText(activity, "google play billing init fail.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Have we been disposed of in the meantime? If so, quit.
                    if (iabHelper == null) {
                        Log.d("Q1SDK", "Setup fail.");
                        return;
                    }
                    setupDone = true;
                    Log.d("Q1SDK", "Setup success.");
                    // Hooray, IAB is fully set up!
                }
            });
            CallbackRegistry.getInstance().onGooglePayFailure(1002,"google play billing init fail.");
            CallbackRegistry.getInstance().onPayError(Q1CallBackCode.Q1_PAY_ERROR,"google play billing init fail");
            Activity curActivity = SdkInternal.getInstance().getActivity();
            if (curActivity != null) {
                Toast.makeText(curActivity, "google play billing init fail.", Toast.LENGTH_LONG).show();
            }

            return;
        }

        // The server order is created first; the Play purchase screen opens only from this success
        // callback.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i("Alder", "MOrderAdd: " + response.toString());
                try {
                    // The server's orderid, the user id and a role id go into a JSON payload
                    // attached to the Play purchase.
                    String orderid = response.optString("orderid", "");
                    JSONObject extra = new JSONObject();
                    extra.put("orderid", orderid);
                    extra.put("userid", userId);
                    // The role id comes from ResultPrefs, not from the actorId argument. With no
                    // recorded id, "1000" + 0 gives "10000" and a toast asks the game to report
                    // its role.
                    if (ResultPrefs.getRecordId() == 0) {
                        extra.put("actorid", "1000" + ResultPrefs.getRecordId());
                        Toast.makeText(SdkInternal.getInstance().getActivity(), "RoleID is null,Please called Q1PlatformSDK.userEvent()", Toast.LENGTH_LONG).show();
                    } else {
                        extra.put("actorid", "" + ResultPrefs.getRecordId());
                    }

                    Log.i("Q1SDK", "MOrderAdd extra json" + extra.toString());
                    if (activity != null) {
                        // Request code 10001 must match the value handleActivityResult checks, or
                        // the result never reaches mPurchaseListener.
                        iabHelper.launchPurchaseFlow(activity, sku, 10001, mPurchaseListener, extra.toString());
                    } else {
                        Log.e("Q1SDK", "Activity NullPointerException: Please reinitialize SDK!");
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.i("Q1SDK", "Error launching purchase flow. Another async operation in progress.");
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "Another async operation in progress.Please restart the game.", Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "Use of numeric types not available to JSON.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int code, int msgId) {
                // Only toasts are shown here, and no pay callback fires on this path. Codes other
                // than 1 and 2 get the generic retry message.
                SdkLog.logDebug("code ： " + code + " ,msg: " + SdkInternal.getInstance().getString(msgId));
                //Google 支付时id号为2时说明用户账户不一致
                if (code == 2) {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "User account incorrect!", Toast.LENGTH_LONG).show();
                } else if (code == 1) {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "Order signature error", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "The order number failed. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        };
        // The response of this server call drives the callback above.
        AccountApi.submitPayOrder(1, orderId, iGameId, userId, actorId, goodsId, itemName, server, callback, requestTracker);

    }

    /**
     * 调用消耗函数
     */
    private void consumePurchase(Purchase purchase) {
        try {
            // If another async operation is running, consumption is skipped and only logged; the
            // purchase stays in storage.
            iabHelper.consumeAsync(purchase, mConsumeListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d("Q1SDK", "Error consuming gas. Another async operation in progress.");
            e.printStackTrace();
        }
    }


    /**
     * 处理谷歌支付的onActivityResult回调，返回是否已处理
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false without touching the helper for any other request code or after dispose;
        // otherwise the helper decides whether the result was handled.
        return requestCode == 10001 && iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void dispose() {
        Log.i("Q1SDK", "GooglePayHelper onDestroy mHelper dispose");
        if (iabHelper != null) {
            try {
                // The field is cleared only when dispose succeeds; if dispose throws because an
                // operation is pending, the helper stays set.
                iabHelper.dispose();
                iabHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }


}
