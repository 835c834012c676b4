/*
 * This page is the first step of creating an account by name. It checks the typed name locally,
 * asks the server whether that name can be registered, and on success opens the password page. It
 * passes that page the name, a bind flag taken from the checkbox, and bindMode. bindView fixes the
 * checkbox state from app config or from a server query, and bindMode also decides where back
 * leads.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.ResponseFields;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class RegisterAccountPage extends BasePage {

    private EditText accountInput;
    private CheckBox bindCheckBox;

    /**
     * This is passed on to the password page and used by onBackClicked to choose the previous
     * screen.
     */
    private boolean bindMode;

    RegisterAccountPage(boolean bindMode) {
        this.bindMode = bindMode;
        stackDepth = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_register_account");
    }

    @Override
    public void bindView(View dialog) {
        super.bindView(dialog);

        accountInput = (EditText) dialog.findViewById(ResourceHelper.getIdByName("q1register_account"));
        bindCheckBox = (CheckBox) dialog.findViewById(ResourceHelper.getIdByName("q1register_bind"));

        dialog.findViewById(ResourceHelper.getIdByName("q1register_confirm")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitAccount();
            }
        });

        // When the trial option is visible and the page is not in bind mode, binding is forced on
        // and the checkbox is locked. In bind mode the box follows the server's can-bind value and
        // is checked only when that value equals 1. When the trial option is hidden, binding is
        // off.
        if (AppConfig.isTrialVisible()) {
            if (!bindMode) {
                bindCheckBox.setChecked(true);
                bindCheckBox.setEnabled(false);
            } else {
                AccountApi.fetchServerInfo(new UiResultHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        bindCheckBox.setChecked(ResponseFields.getCanBind(data) == 1);
                    }
                }, getHelper());
            }
        } else {
            bindCheckBox.setChecked(false);
        }
    }

    private void submitAccount() {
        final String account = accountInput.getText().toString();

        // The checks run in order and stop at the first failure: empty name, then length outside 4
        // to 30, then the username pattern. The first two checks share one hint; for example,
        // "abc" has 3 characters, so it fails the length check and shows the edit hint.
        if (TextUtils.isEmpty(account)) {
            // The Log call only records the hint text; the toast below is what the user
            // sees.
            Log.d("MainActivity", "register: " + SdkInternal.getInstance().getString(ResourceHelper.getStringId("Q1_Tips_UserInfo_Edit")));
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_UserInfo_Edit"));
            return;
        }
        if (account.length() < 4 || account.length() > 30) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_UserInfo_Edit"));
            return;
        }
        if (!DeviceUtils.isValidUsername(account)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_Account_Error"));
            return;
        }

        AccountApi.queryUserInfo(account, new UiResultHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                String canReg = data.optString("canreg");

                // canreg is compared as text. "0" stops with a toast, and any other value,
                // including the empty string that optString returns for a missing field, moves on
                // to the password page.
                if (canReg.equals("0")) {
                    DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Resp_Register_10"));
                } else {
                    // The checkbox becomes 1 or 0, which the password page sends to bindAccount as
                    // the bind type.
                    DialogManager.showAccountSetPassword(account, bindCheckBox.isChecked() ? 1 : 0, bindMode);
                }
            }
        }, getHelper());
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_action_register_account");
    }

    @Override
    protected void onBackClicked() {
        // In bind mode, back returns to the login entry chosen by the configured login type: 2, 3
        // or 4 each have their own entry, and any other value uses the default entry. Outside bind
        // mode, back goes to phone registration, and bindMode passed there is always false.
        if (bindMode) {
            int loginType = AppConfig.getLoginType();
            if (loginType == 2) {
                DialogManager.showLoginEntry();
            } else if (loginType == 3) {
                DialogManager.showKoreaEntry();
            } else if (loginType == 4) {
                DialogManager.showLoginTosEntry();
            } else {
                DialogManager.showEntry();
            }
        } else {
            DialogManager.showPhoneRegister(bindMode);
        }
    }

    @Override
    public boolean isCloseVisible() {
        return false;
    }
}
