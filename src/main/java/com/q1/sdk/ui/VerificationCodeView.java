/*
 * A numeric EditText whose LengthFilter caps the text at CODE_LENGTH characters. A TextWatcher
 * hands the text to the optional OnCodeFinishListener as soon as it reaches that length. Every
 * constructor runs init, so code and layout instances behave alike.
 */
package com.q1.sdk.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Entry field for the 4-digit code shown by VerificationPage. Once 4 digits are typed the listener
 * gets them; a wrong code is left in place for the user to correct.
 */
public class VerificationCodeView extends EditText {

    private static final int CODE_LENGTH = 4;

    public interface OnCodeFinishListener {
        void onCodeFinish(String input);
    }

    private OnCodeFinishListener onCodeFinishListener;

    public VerificationCodeView(Context context) {
        super(context);
        init();
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter stops input at 4 characters, so the text can reach the watched length but
        // never pass it: pasting 6 digits into an empty field keeps the first 4.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This fires after every change that leaves exactly 4 characters, so deleting one
                // digit and typing another calls the listener again. Text set with setText
                // triggers it too. With no listener set, a full code is simply ignored.
                if (s.length() == CODE_LENGTH && onCodeFinishListener != null) {
                    onCodeFinishListener.onCodeFinish(s.toString());
                }
            }
        });
    }

    public void setOnCodeFinishListener(OnCodeFinishListener listener) {
        this.onCodeFinishListener = listener;
    }
}
