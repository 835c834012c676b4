package com.q1.sdk.ui;

import android.webkit.WebViewClient;

/**
 * WebViewClient of the recharge page; RechargeFragment overrides the loading callbacks it needs.
 */
public class RechargeWebViewClient extends WebViewClient {
    /**
     * Public so RechargeFragment can extend it.
     */
    public RechargeWebViewClient() {
        super();
    }
}
