package com.q1.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.q1.sdk.callback.Q1CallBackCode;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.ApiCallback;
import com.q1.sdk.internal.handler.DefaultErrorHandler;
import com.q1.sdk.ui.Q1RechargeView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * MyCard pay: the order is created on the server (MOrderAdd, bankcode mycard), then the SDK's web
 * cashier (Q1RechargeView) opens for it with request code 1. When the cashier closes itself
 * (RESULT_OK) the order id is reported to the server (CallBack/MyCardOrderResult) and the game's
 * pay callback gets the server's answer; leaving it with back reports a cancel. The web recharge of
 * pay type 0 comes back with the same request code and its result goes straight to the pay
 * callback. A result is stored before it is reported and removed once the server accepts it; the
 * ones left are resent at the next init.
 */
public class MyCardManager {
    /**
     * Request code of the cashier; the web recharge of pay type 0 uses it too.
     */
    private static final int REQUEST_CODE = 1;
    private static final String PREFS_NAME = "q1SdkData";
    private static final String KEY_PENDING_RESULTS = "q1_mycard_pay_results";

    /**
     * volatile keeps double-checked locking correct; without it another thread could see a partly
     * built instance.
     */
    private static volatile MyCardManager instance;

    /**
     * MOrderAdd order id of the MyCard order whose cashier is open; null when none is.
     */
    private String openOrderId;

    private MyCardManager() {
    }

    public static MyCardManager getInstance() {
        if (instance == null) {
            synchronized (MyCardManager.class) {
                if (instance == null) {
                    instance = new MyCardManager();
                }
            }
        }
        return instance;
    }

    /**
     * Same positions as the Google and OneStore purchases: the last value is the currency.
     */
    public void addOrder(final String type, final String productId, final String amount, final String currency,
                         final String region, final String extData, String extraParams) {
        AccountApi.submitPayOrder(2, extraParams, type, productId, amount, currency, region, extData, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                SdkLog.logInfo("MyCard MOrderAdd: " + response);
                // A missing orderid gives "", which is not null, so the result is still reported
                // to the server as a MyCard order.
                openOrderId = response.optString("orderid", "");
                // A non-numeric type is passed as 0.
                Intent intent = Q1RechargeView.createIntent(DeviceUtils.parseIntOrZero(type), productId, amount,
                        currency, region, extData);
                SdkInternal.getInstance().getActivity().startActivityForResult(intent, REQUEST_CODE);
            }

            @Override
            public void onFailure(int code, int msgId) {
                SdkLog.logInfo("MyCard MOrderAdd code: " + code + " msgId: " + msgId);
                Activity activity = SdkInternal.getInstance().getActivity();
                if (code == 2) {
                    Toast.makeText(activity, "User account incorrect!", Toast.LENGTH_LONG).show();
                } else if (code == 1) {
                    Toast.makeText(activity, "Order signature error", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "The order number failed. Please try again later.", Toast.LENGTH_LONG).show();
                }
                // The game's pay callback gets the server code after the toast.
                CallbackRegistry.getInstance().onPayError(code, SdkInternal.getInstance().getString(msgId));
            }
        }, new DefaultErrorHandler());
    }

    /**
     * Receives every activity result; acts only on request code 1, the cashier's. Without an open
     * MyCard order it is the web recharge of pay type 0, whose page takes the payment itself.
     */
    public void handlePayActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String orderId = openOrderId;
        // Cleared first, so an order is consumed by one result only; a later result with code 1 is
        // taken as the web recharge.
        openOrderId = null;
        SdkLog.logInfo("MyCard resultCode: " + resultCode + " orderid: " + orderId);
        // Any result but RESULT_OK is a cancel, even with an open order; that order id is dropped
        // and never reported or stored.
        if (resultCode != Activity.RESULT_OK) {
            CallbackRegistry.getInstance().onPayError(Q1CallBackCode.Q1_PAY_CANCEL, "Q1_PAY_CANCEL");
            return;
        }
        // No open order means the web recharge of pay type 0, whose page took the payment itself.
        if (orderId == null) {
            CallbackRegistry.getInstance().onPayResponse(Q1CallBackCode.Q1_PAY_SUCCESS, "Q1_PAY_SUCCESS");
            return;
        }
        Context context = SdkInternal.getInstance().getContext();
        // Stored before the report, so a failed report or a killed process leaves it for
        // resendPendingOrders.
        savePendingResult(context, orderId);
        reportPayResult(context, orderId, true);
    }

    /**
     * Resends the stored results without telling the game.
     */
    public void resendPendingOrders(Activity activity) {
        for (String payResult : getPendingResults(activity)) {
            // A failed resend stays stored and is tried again at the next init.
            reportPayResult(activity, payResult, false);
        }
    }

    private void reportPayResult(final Context context, final String payResult, final boolean notifyGame) {
        AccountApi.reportPayResult(payResult, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Removed only on success, so failures stay pending.
                removePendingResult(context, payResult);
                if (notifyGame) {
                    CallbackRegistry.getInstance().onPayResponse(Q1CallBackCode.Q1_PAY_SUCCESS, "Q1_PAY_SUCCESS");
                }
            }

            @Override
            public void onFailure(int code, int msgId) {
                SdkLog.logInfo("MyCardOrderResult code: " + code + " msgId: " + msgId);
                if (notifyGame) {
                    CallbackRegistry.getInstance().onPayError(code, SdkInternal.getInstance().getString(msgId));
                }
            }
        }, new DefaultErrorHandler());
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized Set<String> getPendingResults(Context context) {
        // The set from getStringSet must not be modified, so a copy is returned; it is empty when
        // nothing is stored.
        return new HashSet<>(getPrefs(context).getStringSet(KEY_PENDING_RESULTS, new HashSet<String>()));
    }

    /**
     * Static synchronized, so concurrent read-modify-writes cannot drop entries; storing the same
     * order id twice keeps one entry.
     */
    private static synchronized void savePendingResult(Context context, String payResult) {
        Set<String> results = getPendingResults(context);
        results.add(payResult);
        getPrefs(context).edit().putStringSet(KEY_PENDING_RESULTS, results).apply();
    }

    private static synchronized void removePendingResult(Context context, String payResult) {
        Set<String> results = getPendingResults(context);
        // Writes only when something was actually removed.
        if (results.remove(payResult)) {
            getPrefs(context).edit().putStringSet(KEY_PENDING_RESULTS, results).apply();
        }
    }
}
