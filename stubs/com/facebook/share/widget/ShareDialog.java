/*
 * Stand-in for the Facebook Android SDK's com.facebook.share.widget.ShareDialog (not available
 * here). show keeps the content in the static list SHOWN (a test reads it there) and starts the
 * share screen: startActivityForResult(intent with action ACTION_SHARE, REQUEST_CODE) on the
 * dialog's Activity. There is no real screen behind it: when that request code's result is
 * forwarded to the CallbackManager, the share ends the way a test's own call set it beforehand,
 * whatever the result code:
 *   - setNextShareResult(result): onSuccess with it;
 *   - setNextShareError(exception): onError with it;
 *   - nothing set: onCancel, which is what a user closing the share screen gives.
 * The set outcome is used up by that one result.
 * canShow(content, Mode.NATIVE) is true only when the Facebook app (package FACEBOOK_APP_PACKAGE)
 * is installed; a test installs that package (e.g. through ShadowPackageManager) to allow it.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {

    public enum Mode {
        NATIVE
    }

    public static final int REQUEST_CODE = 0xFB02;
    public static final String ACTION_SHARE = "com.facebook.share.stub.SHARE";
    public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

    /** Every content shown, oldest first. */
    public static final List<ShareContent> SHOWN = Collections.synchronizedList(new ArrayList<>());

    private static Sharer.Result nextResult;
    private static FacebookException nextError;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: the next share the user completes succeeds with this result. */
    public static synchronized void setNextShareResult(Sharer.Result result) {
        nextResult = result;
        nextError = null;
    }

    /** Test hook: the next share fails with this error. */
    public static synchronized void setNextShareError(FacebookException error) {
        nextError = error;
        nextResult = null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> finishShare(callback));
    }

    /**
     * Content and mode are ignored; the real ShareDialog also checks that the mode can show that
     * content.
     */
    public boolean canShow(ShareContent content, Mode mode) {
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void show(ShareContent content) {
        SHOWN.add(content);
        activity.startActivityForResult(new Intent(ACTION_SHARE), REQUEST_CODE);
    }

    /**
     * The mode is ignored, unlike the real ShareDialog, which shows the content in that mode.
     */
    public void show(ShareContent content, Mode mode) {
        show(content);
    }

    private static void finishShare(FacebookCallback<Sharer.Result> callback) {
        Sharer.Result result;
        FacebookException error;
        synchronized (ShareDialog.class) {
            result = nextResult;
            error = nextError;
            nextResult = null;
            nextError = null;
        }
        CallbackManagerImpl.deliver(callback, result, error);
    }
}
