package com.q1.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Web recharge screen (pay type 0). It hosts RechargeFragment, which shows the cashier page. It is
 * started for result with request code 1; when the page closes itself the result is RESULT_OK,
 * when the user leaves with back it is RESULT_CANCELED.
 */
public class Q1RechargeView extends Activity implements RechargeCloseListener {

    /**
     * Builds the intent for the recharge screen. The values are the order's, in the positions of
     * the pay order (cmd 25): server id, user id, amount, order item, order number, order sign.
     * The cashier address is the ServiceURL of the server's client config; without it the screen
     * gets no URL.
     */
    public static Intent createIntent(int serverId, String userId, String payNum, String orderItem,
                                      String orderNo, String orderSign) {
        Context context = SdkInternal.getInstance().getContext();
        Intent intent = new Intent(context, Q1RechargeView.class);
        // The client config is kept by ClientConfig.applyConfig in the "ci" preferences.
        String serviceUrl = context.getSharedPreferences("ci", 0).getString("ServiceURL", "");
        // With no ServiceURL the intent has no pay-URL extra, and loadPayUrl then loads nothing.
        if (!TextUtils.isEmpty(serviceUrl)) {
            // Uri.Builder encodes each value, so order numbers and signs with reserved characters
            // reach the page intact.
            String url = Uri.parse(serviceUrl).buildUpon()
                    .appendQueryParameter("GameID", AppConfig.getAppId())
                    .appendQueryParameter("PID", String.valueOf(AppConfig.getPid()))
                    .appendQueryParameter("serverid", String.valueOf(serverId))
                    .appendQueryParameter("UserID", userId)
                    .appendQueryParameter("PayNum", payNum)
                    .appendQueryParameter("OrderItem", orderItem)
                    .appendQueryParameter("OrderNO", orderNo)
                    .appendQueryParameter("OrderSign", orderSign)
                    .appendQueryParameter("time", DeviceUtils.getTimestamp())
                    .appendQueryParameter("sign", DeviceUtils.md5(userId + AppConfig.getAppKey()))
                    .build().toString();
            intent.putExtra(RechargeWebUtils.extraKey, url);
        }
        // Logs the configured address only, not the built URL with the order sign.
        SdkLog.logInfo(Q1RechargeView.class.getSimpleName(), "createIntent serviceUrl: " + serviceUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, RechargeFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }

    @Override
    public void onClose(boolean closedByPage) {
        // addCloseBridge passes true, which gives RESULT_OK.
        setResult(closedByPage ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Helpers RechargeFragment uses to set up and load the cashier page.
     */
    public static class RechargeWebUtils {
        /**
         * Key of the pay URL in the fragment's arguments (the intent extras).
         */
        public static final String extraKey = "q1_recharge_url";

        /**
         * Origin of the loaded pay page, sent as Referer when the page moves on to other http(s)
         * pages (wallet H5 pages check it).
         */
        private static String referer;

        /**
         * Makes the page's window.close() go through the close bridge, because the WebView ignores
         * it for windows that script did not open.
         */
        public static String getJsInjectionScript() {
            // With JS_BRIDGE_NAME "q1sdk" this is
            // javascript:window.close=function(){q1sdk.doClose();}; it works only on a WebView
            // that addCloseBridge has set up.
            return "javascript:window.close=function(){" + DefaultWebView.JS_BRIDGE_NAME + ".doClose();};";
        }

        /**
         * Empty before any loadPayUrl; the referer is static, so it is the origin of the last pay
         * page loaded in the process.
         */
        public static Map<String, String> getRefererHeaders() {
            Map<String, String> headers = new HashMap<>();
            if (referer != null) {
                headers.put("Referer", referer);
            }
            return headers;
        }

        /**
         * Lets the page close the screen with q1sdk.doClose(); the listener is told on the main
         * thread. A null listener makes the call do nothing.
         */
        @SuppressLint("AddJavascriptInterface")
        public static void addCloseBridge(WebView webView, final RechargeCloseListener listener) {
            // Registered under DefaultWebView's bridge name so the injected window.close script
            // reaches it. The object appears in the page only from the next load, so call this
            // before loadPayUrl.
            webView.addJavascriptInterface(new DefaultWebView.CloseBridge(new Runnable() {
                @Override
                public void run() {
                    // The null check is inside the runnable, so a null listener still gets a
                    // bridge whose calls do nothing.
                    if (listener != null) {
                        listener.onClose(true);
                    }
                }
            }), DefaultWebView.JS_BRIDGE_NAME);
        }

        /**
         * Loads the pay page; without a URL nothing is loaded.
         */
        @SuppressLint("SetJavaScriptEnabled")
        public static void loadPayUrl(WebView webView, String url) {
            if (TextUtils.isEmpty(url)) {
                SdkLog.logInfo(Q1RechargeView.class.getSimpleName(), "no pay url");
                return;
            }
            // Switched on here as well, because the close script and the cashier page need
            // JavaScript.
            webView.getSettings().setJavaScriptEnabled(true);
            Uri uri = Uri.parse(url);
            referer = uri.getScheme() + "://" + uri.getAuthority() + "/";
            webView.loadUrl(url, getRefererHeaders());
        }
    }
}
