/*
 * Base for pages shown one per dialog: a subclass supplies a layout id and a title string id, and
 * when its view is attached to a window, bindView wires the shared toolbar (back, close, title)
 * and the subclass then adds its own widgets. Detaching cancels the page's error handler, and
 * getHelper hands out a fresh one if the old one was cancelled, so a page can be attached again.
 * Back pops one dialog off DialogManager's stack and close clears the whole stack, unless a
 * subclass overrides them.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.handler.DefaultErrorHandler;

abstract class BasePage implements AttachStateListener {
    private Dialog dialog;
    private View closeButton;
    private View backButton;
    protected View rootView;
    int stackDepth = 0;
    /**
     * Cancelled on detach; getHelper replaces it rather than handing back a cancelled instance.
     */
    private DefaultErrorHandler helper = new DefaultErrorHandler();

    public abstract int getLayoutId();

    public abstract int getTitleResId();

    public void releaseHelper() {
        helper.cancel();
    }

    protected DefaultErrorHandler getHelper() {
        if (helper.isCancelled()) {
            helper = new DefaultErrorHandler();
        }
        return helper;
    }

    public void bindView(View view) {
        rootView = view;
        closeButton = view.findViewById(ResourceHelper.getIdByName("q1toolbar_close"));
        backButton = view.findViewById(ResourceHelper.getIdByName("q1toolbar_back"));
        TextView titleView = (TextView) view.findViewById(ResourceHelper.getIdByName("q1toolbar_title"));
        if (backButton != null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
            backButton.setVisibility(isBackVisible() ? View.VISIBLE : View.INVISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked();
                }
            });
        }
        if (closeButton != null) {
            closeButton.setVisibility(isCloseVisible() ? View.VISIBLE : View.INVISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClicked();
                }
            });
        }
        // A title id of 0 or below means no title, and the view keeps whatever text the layout
        // gives it.
        if (titleView != null && getTitleResId() > 0) {
            titleView.setText(getTitleResId());
        }
    }

    protected void bindClick(String id, View.OnClickListener listener) {
        findRootChild(id).setOnClickListener(listener);
    }

    public boolean isCloseVisible() {
        return true;
    }

    public boolean isBackVisible() {
        return true;
    }

    protected void onCloseClicked() {
        DialogManager.clearPages();
    }

    protected void onBackClicked() {
        stackDepth = 0;
        DialogManager.popPage();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        bindView(v);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        releaseHelper();
    }

    protected <T extends View> T findChild(View view, String nameId) {
        return (T) view.findViewById(ResourceHelper.getIdByName(nameId));
    }

    /**
     * Needs bindView to have run first; before that rootView is null and the lookup throws.
     */
    protected <T extends View> T findRootChild(String nameId) {
        return (T) rootView.findViewById(ResourceHelper.getIdByName(nameId));
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Does nothing before setDialog. It dismisses the dialog but leaves it on DialogManager's
     * stack.
     */
    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
