/*
 * A base dialog that starts out non-cancelable and will not show unless it was built with an
 * Activity that is not finishing. Both constructors go through init, so the context field is set
 * before any call to show.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

class BaseDialog extends Dialog {
    protected Context context;

    public BaseDialog(Context context) {
        super(context);
        init(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        if (isActivityFinishing()) {
            return;
        }
        super.show();
    }

    private boolean isActivityFinishing() {
        // This starts as true, so a context that is not an Activity counts as finishing and the
        // dialog never shows.
        boolean result = true;
        if (this.context instanceof Activity) {
            Activity activity = (Activity) this.context;
            result = activity.isFinishing();
        }

        return result;
    }
}
