/*
 * This page is the second step of creating an account. It takes the account name and bind type
 * from the previous page, checks the two password fields, and calls bindAccount. On success, a
 * flow that did not start from binding saves the credentials and clears every page. A bind flow
 * logs in with the new credentials instead. Back returns to the account page with the same
 * fromBind flag.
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

public class SetPasswordPage2 extends BasePage {

    private Q1PasswordInput passwordInput, confirmPasswordInput;
    private boolean fromBind;

    private String account;
    /**
     * This is 1 or 0 from the previous page's bind checkbox and is sent unchanged to bindAccount.
     */
    private int bindType;

    SetPasswordPage2(String account, int bindType, boolean fromBind) {
        this.account = account;
        this.bindType = bindType;
        this.fromBind = fromBind;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_account_setpwd");
    }

    @Override
    public void bindView(View dialog) {
        super.bindView(dialog);
        passwordInput = (Q1PasswordInput) dialog.findViewById(ResourceHelper.getIdByName("q1register_pwd"));
        confirmPasswordInput = (Q1PasswordInput) dialog.findViewById(ResourceHelper.getIdByName("q1register_pwd1"));

        passwordInput.setHint(ResourceHelper.getStringId("q1_hint_pwd"));
        confirmPasswordInput.setHint(ResourceHelper.getStringId("q1_hint_pwd_again"));

        dialog.findViewById(ResourceHelper.getIdByName("q1register_confirm")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitPassword();
            }
        });
    }

    private void submitPassword() {
        final String account = this.account;
        final String pwd = passwordInput.getText().toString();
        final String pwdConfirm = confirmPasswordInput.getText().toString();

        // Both fields must be non-empty and 6 to 16 characters long, and then they must match. For
        // example, "abc123" and "abc124" pass the length checks but fail the equality check. A
        // length error in either field shows the same hint.
        if (TextUtils.isEmpty(pwd)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        if (pwd.length() < 6 || pwd.length() > 16) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        if (TextUtils.isEmpty(pwdConfirm)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt1"));
            return;
        }
        if (pwdConfirm.length() < 6 || pwdConfirm.length() > 16) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt2"));
            return;
        }
        if (!pwd.equals(pwdConfirm)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Equals"));
            return;
        }

        AccountApi.bindAccount(account, pwd, bindType, new UiResultHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);

                // If the flow did not start from binding, the account and password are saved
                // locally and all pages are cleared. In a bind flow, login runs with a
                // DismissLoadingHandler instead.
                if (!fromBind) {
                    UserInfoStore.getInstance().saveAccount(account, pwd, false);
                    DialogManager.clearPages();
                } else {
                    AccountApi.login(account, pwd, new DismissLoadingHandler(), getHelper(), true);
                }
            }
        }, getHelper());
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_action_setpwd");
    }

    @Override
    protected void onBackClicked() {
        DialogManager.showRegisterAccount(fromBind);
    }

    @Override
    public boolean isCloseVisible() {
        return false;
    }
}
