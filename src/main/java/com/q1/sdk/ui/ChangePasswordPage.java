/*
 * Changes the password of the account given to the constructor. It reads three password fields,
 * checks each one in turn and stops at the first failing rule with a toast. It then calls
 * AccountApi.changePassword, and on success goes back, saves the account with the new password in
 * UserInfoStore and shows a success toast.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

public class ChangePasswordPage extends BasePage {

    private Q1PasswordInput oldPwdInput;
    private Q1PasswordInput newPwdInput;
    private Q1PasswordInput confirmPwdInput;

    private String account;
    /**
     * Stored by the constructor, but none of the shown methods read it.
     */
    private boolean keepSession;

    ChangePasswordPage(String account, boolean keepSession) {
        this.account = account;
        this.keepSession = keepSession;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_change_password");
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        // The three views are Q1PasswordInput, and their hints come from string resources rather
        // than from the layout.
        oldPwdInput = (Q1PasswordInput) rootView.findViewById(ResourceHelper.getIdByName("q1Change_old_pwd"));
        newPwdInput = (Q1PasswordInput) rootView.findViewById(ResourceHelper.getIdByName("q1Change_new_pwd"));
        confirmPwdInput = (Q1PasswordInput) rootView.findViewById(ResourceHelper.getIdByName("q1Change_new_pwd1"));

        oldPwdInput.setHint(ResourceHelper.getStringId("q1_change_hint_pwd_old"));
        newPwdInput.setHint(ResourceHelper.getStringId("q1_change_hint_pwd_new"));
        confirmPwdInput.setHint(ResourceHelper.getStringId("q1_change_hint_pwd_new_again"));
        rootView.findViewById(ResourceHelper.getIdByName("q1Change_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange();
            }
        });
    }

    /**
     * Checks run in order: old, new, then confirmation, each for emptiness and then for a length
     * of 6 to 16. A mismatch between new and confirmation is checked last. For example, a new
     * password of 5 characters stops at the second new-password check, even if the confirmation is
     * also wrong.
     */
    private void submitPasswordChange() {
        final String account = this.account;
        final String oldPassword = oldPwdInput.getText().toString();
        final String newPassword = newPwdInput.getText().toString();
        final String confirmPassword = confirmPwdInput.getText().toString();

        if (TextUtils.isEmpty(oldPassword)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        // Length is measured on the untrimmed text, so spaces count: "12345 " has 6 characters and
        // passes.
        if (oldPassword.length() < 6 || oldPassword.length() > 16) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt2"));
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt"));
            return;
        }
        if (newPassword.length() < 6 || newPassword.length() > 16) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt2"));
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt1"));
            return;
        }
        if (confirmPassword.length() < 6 || confirmPassword.length() > 16) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt2"));
            return;
        }

        // The comparison is case-sensitive and exact, with no trimming.
        if (!newPassword.equals(confirmPassword)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Equals"));
            return;
        }

        // The confirmation is sent as the new password; after the equality check above it is the
        // same as newPassword.
        AccountApi.changePassword(account, oldPassword, confirmPassword, new UiResultHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                onBackClicked();
                // The saved password is replaced only after the server accepts the change, so a
                // failed request leaves the stored credentials as they were.
                UserInfoStore.getInstance().saveAccount(account, confirmPassword, false);

                Toast.makeText(SdkInternal.getInstance().getActivity(),
                        ResourceHelper.getStringId("q1_Tips_change_pwd_success"),
                        Toast.LENGTH_SHORT).show();
            }
        }, getHelper());
    }


    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_action_changepwd");
    }

    @Override
    public boolean isCloseVisible() {
        return true;
    }
}
