/*
 * Page that shows the terms of service in a WebView. It loads a fixed address whenever a non-empty
 * URL was passed and leaves the view empty otherwise, and its close button pops only this page.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.q1.sdk.internal.ResourceHelper;

public class UserProtocolPage extends BasePage {
    private final String url;

    public UserProtocolPage(String url) {
        this.url = url;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        WebView rootView = findRootChild("q1_wv_content");
        if (!TextUtils.isEmpty(url)) {
            rootView.loadUrl("https://www.gamevendor.example/sa/UserProtocol.html");
        }
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_tos");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_tos_title");
    }

    @Override
    protected void onCloseClicked() {
        // Pops only this page, going back to the one below it.
        DialogManager.popPage();
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }
}
