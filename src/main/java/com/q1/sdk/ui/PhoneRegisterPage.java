/*
 * Phone registration page: the user enters a number, ticks the agreement box and asks for a code,
 * and on success the code confirmation page opens with that number. The quickStart flag set at
 * construction decides whether the quick-start button shows and whether back is shown instead of
 * close, and it is passed on to the pages this one opens. The agreement row is shown only when the
 * client config turns it on with a usable URL.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.DismissLoadingHandler;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.ClientConfig;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class PhoneRegisterPage extends BasePage {
    private EditText phoneInput;
    private View requestCaptchaButton;
    private LinearLayout agreementLayout;
    private CheckBox agreementCheckBox;
    private TextView agreementText;
    private TextView registerAccountText;
    /**
     * True shows the quick-start button and the back button and hides close; false does the
     * reverse.
     */
    private boolean quickStartEnabled;

    PhoneRegisterPage(boolean enableQuickStart) {
        this.quickStartEnabled = enableQuickStart;
        stackDepth = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_register_phone");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        phoneInput = findChild(view, "q1register_mobile");
        requestCaptchaButton = findChild(view, "q1register_request_captcha");
        agreementLayout = findChild(view, "q1agreement_ll");
        // Code requests depend on the agreement box: when it is unticked, a toast asks for
        // agreement and no request is sent.
        requestCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkLog.logInfo("Avery" + agreementCheckBox.isChecked());
                if (agreementCheckBox != null
                        && agreementCheckBox.isChecked()) {
                    requestCaptcha();
                } else {
                    Toast.makeText(SdkInternal.getInstance().getContext(),
                            ResourceHelper.getStringId("Q1_Agreement_Toast"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        View quickButton = findChild(view, "q1register_quickstart");
        quickButton.setVisibility(quickStartEnabled ? View.VISIBLE : View.GONE);
        quickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs in with an empty account and password, using this page's error handler.
                AccountApi.login("", "", new DismissLoadingHandler(), getHelper(), true);
            }
        });
        registerAccountText = findChild(view, "q1register_register_account");
        agreementText = findChild(view, "q1agreement_text");
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkInternal.getInstance().openUrl(ClientConfig.getUserProtocolUrl());
            }
        });
        agreementCheckBox = findChild(view, "q1agreement_check");
        registerAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegisterAccount(quickStartEnabled);
            }
        });
        // The row stays visible only when the flag is 1 and the URL has at least 4 characters. For
        // example, flag 1 with an empty URL hides it, and so does any flag value other than 1.
        if (ClientConfig.getShowUserProtocolUrl() == 1) {
            if (ClientConfig.getUserProtocolUrl().length() < 4) {
                agreementLayout.setVisibility(View.GONE);
            }
        } else {
            agreementLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks only that the field is non-empty and at least 11 characters long. For example, 10
     * digits shows the length tip and sends nothing; the content and an upper length limit are not
     * checked here.
     */
    private void requestCaptcha() {
        if (TextUtils.isEmpty(phoneInput.getText())) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PhoneRegister"));
            return;
        }
        if (phoneInput.getText().length() < 11) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PhoneRegister_len"));
        } else {
            final String phone = phoneInput.getText().toString();
            AccountApi.sendPhoneCode(phone, new UiResultHandler() {
                @Override
                public void onFailure(int status, int errorCode) {
                    super.onFailure(status, errorCode);
                }

                @Override
                public void onSuccess(JSONObject data) {
                    super.onSuccess(data);
                    // The code page gets the number the code was sent to, not later edits.
                    DialogManager.showPhoneCode(phone, quickStartEnabled);
                }
            }, getHelper());
        }
    }

    @Override
    public boolean isBackVisible() {
        return quickStartEnabled;
    }

    /**
     * Opens a new entry page on top of the stack rather than popping back to an earlier one.
     */
    @Override
    protected void onBackClicked() {
        DialogManager.showEntry();
    }

    @Override
    public boolean isCloseVisible() {
        return !quickStartEnabled;
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_action_register_phone");
    }
}
