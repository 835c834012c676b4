/*
 * Passes each of the three constructors straight to TextView, so the row can be built in code or
 * inflated from the dialog's XML with or without a default style.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text row of the user-centre dialog, declared in its layout.
 */
public class AccountDialogTextView extends TextView {

    public AccountDialogTextView(Context context) {
        super(context);
    }

    public AccountDialogTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountDialogTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
