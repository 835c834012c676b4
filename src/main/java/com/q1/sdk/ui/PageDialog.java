/*
 * Dialog that hosts one BasePage at a time. showPage inflates the page's layout, registers the
 * page for attach and detach events on that view, tags the view with the page and makes it the
 * content. The start, stop and detach callbacks only log.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkLog;

class PageDialog extends BaseDialog {



    public PageDialog(Context context) {
        super(context, ResourceHelper.getStyleId("Q1MainDialog"));
    }

    /**
     * Replaced on each showPage; pages are swapped, not stacked.
     */
    public BasePage currentPage;

    public void showPage(BasePage page) {
        currentPage = page;
        // Inflating against the decor view with attach set to false resolves the root's layout
        // params without adding the view; setContentView adds it.
        View view = LayoutInflater.from(getContext()).inflate(page.getLayoutId(), (ViewGroup) getWindow().getDecorView(), false);
        // The page gets attach and detach callbacks from its own root view.
        view.addOnAttachStateChangeListener(page);
        // The tag lets the page be read back from its content view.
        view.setTag(page);
        setContentView(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SdkLog.logInfo(PageDialog.class.getSimpleName(),"onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkLog.logInfo(PageDialog.class.getSimpleName(),"onStop");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SdkLog.logInfo(PageDialog.class.getSimpleName(),"onDetach");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // The back key is swallowed and only logged.
    @Override
    public void onBackPressed() {
        SdkLog.logInfo(PageDialog.class.getSimpleName(),"onStop");
    }
}
