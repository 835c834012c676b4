/*
 * Page where a phone user sets a new password after code verification: it takes the phone, code
 * and area code from the previous step, checks the two password fields and sends them to
 * resetPassword. On success, a page opened from the register flow logs straight in; otherwise the
 * account and password are saved locally and every page is closed.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.DismissLoadingHandler;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

public class SetPasswordPage extends BasePage {
    private Q1PasswordInput passwordInput;
    private Q1PasswordInput confirmPasswordInput;
    private int areaCode;
    private String phone;
    private String code;
    private boolean fromRegister;

    SetPasswordPage(String phone, String code, int areaCode, boolean fromRegisterBtn) {
        this.phone = phone;
        this.areaCode = areaCode;
        this.fromRegister = fromRegisterBtn;
        this.code = code;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_phone_setpwd");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        passwordInput = (Q1PasswordInput) findChild(view, "q1register_pwd");
        confirmPasswordInput = (Q1PasswordInput) findChild(view, "q1register_pwd1");
        passwordInput.setHint(ResourceHelper.getStringId("q1_hint_pwd"));
        confirmPasswordInput.setHint(ResourceHelper.getStringId("q1_hint_pwd_again"));
        findChild(view, "q1register_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    private void submitPassword() {
        // A local copy, so the reply handler uses the phone this page was built with.
        final String phone = this.phone;
        String psw = passwordInput.getText().toString();
        String pswConfirm = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(psw)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        // The allowed length is 6 to 16 characters inclusive; for example, 5 or 17 characters
        // shows the length tip.
        if (psw.length() < 6 || psw.length() > 16) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        if (TextUtils.isEmpty(pswConfirm)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt1"));
            return;
        }
        // The confirmation field is checked on its own before the comparison, so an over-long pair
        // gets the length tip and not the mismatch tip.
        if (pswConfirm.length() < 6 || pswConfirm.length() > 16) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        // Only equal strings reach the request; for example, abc123 and abc124 show the mismatch
        // tip.
        if (!psw.equals(pswConfirm)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Equals"));
        } else {
            // The checked password is sent, saved and logged in with, whatever the field holds
            // when the reply arrives.
            AccountApi.resetPassword(phone, code, psw, areaCode,
                    new UiResultHandler() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            super.onSuccess(result);
                            if (!fromRegister) {
                                UserInfoStore.getInstance().saveAccount(phone, psw, true);
                                DialogManager.clearPages();
                            } else {
                                AccountApi.login(phone, psw, new DismissLoadingHandler(), getHelper(), true);
                            }
                        }
                    }, getHelper());
        }
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_action_setpwd");
    }

    /**
     * Opens a new phone registration page with the same flag instead of popping back.
     */
    @Override
    protected void onBackClicked() {
        DialogManager.showPhoneRegister(fromRegister);
    }

    /**
     * There is no close button, so the page is left by back or by finishing.
     */
    @Override
    public boolean isCloseVisible() {
        return false;
    }
}
