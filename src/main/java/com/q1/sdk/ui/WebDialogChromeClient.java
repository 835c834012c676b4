/*
 * A WebChromeClient that replaces the page's JavaScript alert, confirm and prompt boxes with
 * native AlertDialogs titled with the Q1_Hint string. Each of the three handlers first checks the
 * WebView's context. If that context is not a live Activity, the JavaScript call is cancelled.
 * Each handler returns true, so the WebView never shows its own box. The other overrides only call
 * the superclass.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkLog;

public class WebDialogChromeClient extends WebChromeClient {
    public WebDialogChromeClient() {
        super();
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (isInvalidContext(view)) {
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(ResourceHelper.getStringId("Q1_Hint"))
                .setMessage(message).setPositiveButton(android.R.string.ok, null);
        // The key listener returns true for every key, so back and all other keys are only logged
        // and never close the alert.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                SdkLog.logInfo("onJsAlert", "keyCode==" + keyCode + "event=" + event);
                return true;
            }
        });
        // The alert is not cancelable and every key is consumed, so only the OK button closes it.
        builder.setCancelable(false);
        builder.create().show();
        // The result is confirmed right after show(), not from the OK button, so the script
        // continues while the alert is still on screen. The OK button has no listener of its own
        // and only closes the dialog.
        result.confirm();

        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (isInvalidContext(view)) {
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(ResourceHelper.getStringId("Q1_Hint")).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
        // Without this listener, a dialog closed by a cancel other than the Cancel button would
        // leave the JsResult unanswered and the script waiting.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                result.cancel();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                SdkLog.logInfo("onJsConfirm", "keyCode==" + keyCode + "event=" + keyEvent);
                return true;
            }
        });
        builder.create().show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        if (isInvalidContext(view)) {
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(ResourceHelper.getStringId("Q1_Hint"));

        // The input is a single line that starts with the script's default value, and OK returns
        // its current text. For example, if the default is "abc" and the user changes nothing,
        // prompt() receives "abc".
        final EditText input = new EditText(view.getContext());
        input.setSingleLine();
        input.setText(defaultValue);
        builder.setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });

        // The builder stays cancelable and consumes every key, so back does nothing; a touch
        // outside cancels the prompt through the cancel listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                result.cancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                SdkLog.logInfo("onJsPrompt", "keyCode==" + keyCode + "event=" + event);
                return true;
            }
        });
        builder.create().show();

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
    }

    /**
     * This returns true unless the view's context is an Activity that is not finishing. So a
     * WebView built on a context that is not an Activity always has its JavaScript dialogs
     * cancelled.
     */
    private boolean isInvalidContext(View view) {
        boolean result = true;
        Context context = view.getContext();
        if (context instanceof Activity) {
            result = ((Activity) context).isFinishing();
        }
        return result;
    }
}
