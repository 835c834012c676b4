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

    static final String JS_BRIDGE_NAME = "q1sdk";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public DefaultWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new CloseBridge(this), JS_BRIDGE_NAME);
    }

    /**
     * What closing means is up to the container; by default nothing.
     */
    protected void doClose() {
    }

    /**
     * The object the page sees as q1sdk.
     */
    public static class CloseBridge {
        private final DefaultWebView webView;

        CloseBridge(DefaultWebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void doClose() {
            // Bridge calls arrive on a WebView background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.doClose();
                }
            });
        }
    }
}
