package com.q1.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView of the SDK's web dialog. JavaScript is on, and the page can close its container by
 * calling q1sdk.doClose(), which runs doClose() on the main thread.
 */
public class DefaultWebView extends WebView {

    /**
     * Q1RechargeView's injected close script and its close bridge use this same name; renaming it
     * on one side only breaks closing.
     */
    static final String JS_BRIDGE_NAME = "q1sdk";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public DefaultWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // doClose() is looked up when the page calls it, so a subclass override is what runs.
        addJavascriptInterface(new CloseBridge(new Runnable() {
            @Override
            public void run() {
                doClose();
            }
        }), JS_BRIDGE_NAME);
    }

    /**
     * What closing means is up to the container; by default nothing.
     */
    protected void doClose() {
    }

    /**
     * The object the page sees as q1sdk; doClose() runs the given close action on the main thread.
     */
    public static class CloseBridge {
        /**
         * Runs on the main thread, through the Handler post in doClose().
         */
        private final Runnable close;

        CloseBridge(Runnable close) {
            this.close = close;
        }

        @JavascriptInterface
        public void doClose() {
            // Bridge calls arrive on a WebView background thread.
            new Handler(Looper.getMainLooper()).post(close);
        }
    }
}
