/*
 * Account centre page: it shows the current user id and buttons to switch or register the account,
 * bind a phone or email, verify identity and change the password, and each button opens another
 * page through DialogManager. The button states come from UserInfoStore when bindView runs: the
 * phone, email and identity buttons switch to a done label and colour when already bound or
 * verified, and trial accounts get the register label and hint. Close dismisses only this page's
 * dialog, and there is no back button.
 */
package com.q1.sdk.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.UserInfoStore;

class UserCenterPage extends BasePage {
    private AccountDialogTextView bindEmailButton;
    private AccountDialogTextView bindPhoneButton;
    private AccountDialogTextView setPasswordButton;
    private AccountDialogTextView authButton;
    /**
     * Controls the close button, not a back button; back is always hidden.
     */
    private boolean showBack;
    private int mode;

    private UserInfoStore accountInfo;
    private TextView accountText;
    private TextView trialHintText;
    private TextView updateAccountButton;

    UserCenterPage(int mode, boolean showBack) {
        this.showBack = showBack;
        this.mode = mode;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        accountInfo = UserInfoStore.getInstance();

        bindEmailButton = findChild(view, "btn_user_center_bind_email");
        bindPhoneButton = findChild(view, "btn_user_center_bind_phone");
        authButton = findChild(view, "btn_user_center_author");
        setPasswordButton = findChild(view, "btn_user_center_set_pwd");
        accountText = findChild(view, "login_account_text");
        updateAccountButton = findChild(view, "btn_user_center_update_account");
        trialHintText = findChild(view, "txt_trail_hint");

        // The current-account text is the formatted string with the store's user id text filled
        // in.
        accountText.setText(SdkInternal.getInstance().getContext().getResources().
                getString(
                        ResourceHelper.getStringId("q1_user_center_current"),
                        UserInfoStore.getInstance().getUserIdText()
                ));
        updateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trial accounts go to the login flow with quick start on; others go to the
                // account-login page.
                if (accountInfo.isTrialAccount()) {
                    DialogManager.showQuickStartLogin();
                } else {
                    DialogManager.showAccountLogin();
                }
            }
        });
        bindPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bound phone shows a toast, a trial account does nothing, and any other account
                // opens the binding page.
                if (accountInfo.isPhoneBound()) {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "该账号已绑定手机", Toast.LENGTH_SHORT).show();
                } else if (accountInfo.isTrialAccount()) {
                    return;
                } else {
                    DialogManager.showBindPhone();
                }
            }
        });
        bindEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls UserInfoStore.getInstance() at click time rather than using the stored
                // accountInfo reference.
                if (!UserInfoStore.getInstance().isEmailBound()) {
                    DialogManager.showBindEmail();
                } else {
                    Toast.makeText(SdkInternal.getInstance().getActivity(), "该账号已绑定邮箱", Toast.LENGTH_SHORT).show();
                }
            }
        });
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens identity verification as a closable page on top of this one.
                DialogManager.showIdAuthClosable(true);
            }
        });
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = UserInfoStore.getInstance().getAccountName();
                // An empty or null account name does nothing, so no page opens for accounts
                // without a name.
                if (!TextUtils.isEmpty(name)) {
                    DialogManager.showChangePassword(name);
                }
            }
        });
        // Trial accounts get the register label and the trial hint.
        if (accountInfo.isTrialAccount()) {
            updateAccountButton.setText(ResourceHelper.getStringId("Login_Register"));
            trialHintText.setVisibility(View.VISIBLE);
        }
        // Any non-zero status counts as verified here.
        if (accountInfo.getStatus() != 0) {
            authButton.setClickable(false);
            authButton.setText(ResourceHelper.getStringId("q1_binding_id_card_true"));
            authButton.setTextColor(Color.parseColor("#FF0088DB"));
        }
        // These state updates run after the listeners are set, since setOnClickListener makes a
        // view clickable again and would undo setClickable(false).
        if (accountInfo.isPhoneBound()) {
            bindPhoneButton.setClickable(false);
            bindPhoneButton.setText(ResourceHelper.getStringId("q1_binding_phone_true"));
            bindPhoneButton.setTextColor(Color.parseColor("#FF0088DB"));
        }
        if (accountInfo.isEmailBound()) {
            bindEmailButton.setClickable(false);
            bindEmailButton.setText(ResourceHelper.getStringId("q1_binding_email_true"));
            bindEmailButton.setTextColor(Color.parseColor("#FF0088DB"));
        }
    }

    @Override
    public void releaseHelper() {
        super.releaseHelper();
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_user_center");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_title_user_center");
    }

    @Override
    public boolean isCloseVisible() {
        return showBack;
    }

    /**
     * Dismisses this dialog directly instead of clearing the stack, so the pages below stay on
     * DialogManager's stack.
     */
    @Override
    protected void onCloseClicked() {
        dismissDialog();
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }
}
