/*
 * Every constructor calls init, so the field is set up the same way whether built in code or
 * inflated. It uses text input with the password variation, and a password transformation that
 * shows each character as a dot.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Password field of the login and password pages: the text is masked.
 */
public class Q1PasswordInput extends EditText {

    public Q1PasswordInput(Context context) {
        super(context);
        init();
    }

    public Q1PasswordInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Q1PasswordInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
