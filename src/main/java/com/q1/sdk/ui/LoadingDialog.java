/*
 * A cancelable loading dialog with a transparent window, no title bar and one message text.
 * showMessage sets that text from a string resource and then shows the dialog. A cancel by back or
 * by touch is passed on to the onCancel of the registered DefaultErrorHandler.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.handler.DefaultErrorHandler;

public class LoadingDialog extends BaseDialog implements DialogInterface.OnCancelListener {

    private TextView messageView;

    private DefaultErrorHandler listener;

    public LoadingDialog(Context context) {
        super(context);

        // Window features must be requested before setContentView, because Android throws if
        // requestFeature comes after the content is set.
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(ResourceHelper.getLayoutId("q1_loading"));

        messageView = (TextView) findViewById(ResourceHelper.getIdByName("q1_loading"));
        // This overrides the non-cancelable default from BaseDialog so the user can cancel the
        // dialog, which then runs onCancel on this object.
        setCancelable(true);
        setOnCancelListener(this);
    }

    public void showMessage(int message) {
        messageView.setText(message);
        show();
    }

    public void setListener(DefaultErrorHandler listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // If no listener has been set, a cancel only closes the dialog.
        if (listener != null) {
            listener.onCancel();
        }
    }
}
