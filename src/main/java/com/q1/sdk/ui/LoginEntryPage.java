/*
 * Main entry screen offering account login, registration, Facebook and Google sign-in, and a
 * contact-us dialog whose mailbox and fan-page texts can be long-pressed to copy them. Most clicks
 * only hand off to DialogManager or the sign-in helpers. Google success is the exception: it calls
 * AccountApi.loginOpenAccount with this page's helper. The Facebook and Google buttons may then be
 * hidden by configuration. Closing the page reports a login cancellation before the base close
 * runs, and back is hidden.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.callback.Q1CallBackCode;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

/**
 * The page itself acts as the long-press copy handler for the contact-us texts.
 */
class LoginEntryPage extends BasePage implements View.OnLongClickListener {
    private View googleLoginButton;
    private View facebookLoginButton;
    private View loginButton;
    private View registerButton;
    private View contactUsLink;

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_entry2");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        facebookLoginButton = view.findViewById(ResourceHelper.getIdByName("q1facebook_login"));
        googleLoginButton = view.findViewById(ResourceHelper.getIdByName("q1google_login"));
        registerButton = view.findViewById(ResourceHelper.getIdByName("btn_register"));
        loginButton = view.findViewById(ResourceHelper.getIdByName("btn_login"));
        contactUsLink = view.findViewById(ResourceHelper.getIdByName("tv_contact_us"));
        contactUsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactUsDialog();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegisterAccount(true);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showAccountLogin();
            }
        });

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Facebook Login
                FacebookLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(), false);
            }
        });

        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same callback flow as the other entry pages, but here no terms checkbox has to
                // be ticked first.
                GoogleLoginHelper.getInstance().init(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.LoginCallback() {
                    @Override
                    public void onSignInSuccess(String token, String email, String openId) {
                        Log.d("Dorvan", "Google Login onSuccess token: <hidden>");
                        Log.d("Dorvan", "Google Login onSuccess openid: " + openId);
                        Log.d("Dorvan", "Google Login onSuccess email: " + email);
                        // The constant "2" is sent together with the configured client id, the
                        // token and the openId.
                        AccountApi.loginOpenAccount(
                                false,
                                AppConfig.getGoogleClientId(),
                                token,
                                "2",
                                openId,
                                new UiResultHandler(),
                                getHelper());
                    }

                    @Override
                    public void onNoAccount() {
                        Log.e("Dorvan", "Google Login onFailure");
                        // No matching account is reported with code 1; sign-in errors below pass
                        // their own code through.
                        CallbackRegistry.getInstance().onLoginErrorRes(
                                1,
                                ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onSignInError(int error) {
                        CallbackRegistry.getInstance().onLoginErrorRes(
                                error,
                                ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }
                });

            }
        });

        // Hidden when the hide flag is set or no Google client id is configured; the click
        // listener is attached either way.
        if ( AppConfig.isHideGpfb() || TextUtils.isEmpty(AppConfig.getGoogleClientId())){
            googleLoginButton.setVisibility(View.GONE);
        }

        // Every occurrence of "fb" is removed before the empty check, so "fb123" becomes "123",
        // and an id of just "fb" counts as empty and hides the button.
        String facebookAppId = AppConfig.getFacebookAppId().replace("fb", "");
        if ( AppConfig.isHideGpfb()  || TextUtils.isEmpty(facebookAppId)){
            facebookLoginButton.setVisibility(View.GONE);
        }
    }

    /**
     * A new Dialog in the Q1MainDialog style is built on each click; only its own close button and
     * local references hold it.
     */
    private void showContactUsDialog() {
        final Dialog dialog = new Dialog(contactUsLink.getContext(), ResourceHelper.getStyleId("Q1MainDialog"));
        dialog.setContentView(ResourceHelper.getLayoutId("q1_layout_contact_us"));
        View closeView = dialog.findViewById(ResourceHelper.getIdByName
                ("q1toolbar_close"));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tvTitle = (TextView) dialog.findViewById(ResourceHelper.getIdByName
                ("q1toolbar_title"));
        TextView tvMailbox = (TextView) dialog.findViewById(ResourceHelper.getIdByName
                ("tv_service_mailbox"));
        TextView tvFansHomepage = (TextView) dialog.findViewById(ResourceHelper.getIdByName
                ("tv_fans_homepage"));

        // Both texts share this page's onLongClick, which copies whatever text was pressed.
        tvMailbox.setOnLongClickListener(this);
        tvFansHomepage.setOnLongClickListener(this);

        tvTitle.setText(ResourceHelper.getStringId("q1_contact_us2"));
        dialog.show();

    }

    /**
     * Releasing this page cancels its requests and does not report a login result.
     */
    @Override
    public void releaseHelper() {
        // super.releaseHelper is not called here, unlike in AccountLoginPage and IdAuthPage.
        getHelper().cancel();
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_label_login_choice");
    }

    @Override
    public boolean isCloseVisible() {
        return super.isCloseVisible();
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }

    @Override
    protected void onCloseClicked() {
        // The cancellation is reported before super.onCloseClicked runs.
        CallbackRegistry.getInstance().onLoginErrorRes(
                Q1CallBackCode.Q1_LOGIN_CANCEL,
                ResourceHelper.getStringId("q1_hint_cancel_login"));
        super.onCloseClicked();
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the pressed TextView's current text as plain text labelled "label" and confirms
        // with a toast; other views are ignored. Returning false leaves the long press unconsumed.
        if (v instanceof TextView) {
            ClipboardManager clipboard = (ClipboardManager) contactUsLink.getContext().
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", ((TextView) v).getText());
            clipboard.setPrimaryClip(clip);
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_copied_successfully"));
        }
        return false;
    }
}
