/*
 * Login entry page, with buttons for account login, quick guest start, registration, Facebook
 * login and Google login. Each button either opens another dialog page through DialogManager or
 * starts the matching login flow. The quick-start, Google and Facebook buttons are hidden
 * depending on AppConfig. A Google sign-in passes its token to AccountApi.loginOpenAccount.
 * Closing the page reports a login cancel to CallbackRegistry.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.callback.Q1CallBackCode;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.DismissLoadingHandler;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

class EntryPage extends BasePage {

    private TextView quickStartButton;
    private TextView registerButton;
    private View facebookLoginButton;
    private View googleLoginButton;
    private View loginButton;

    private TextView versionText;

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_entry");
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);

        quickStartButton = (TextView) rootView.findViewById(ResourceHelper.getIdByName("q1entry_quickstart"));
        loginButton = rootView.findViewById(ResourceHelper.getIdByName("q1entry_login"));
        facebookLoginButton = rootView.findViewById(ResourceHelper.getIdByName("q1facebook_login"));
        googleLoginButton = rootView.findViewById(ResourceHelper.getIdByName("q1google_login"));
        registerButton = (TextView) rootView.findViewById(ResourceHelper.getIdByName("q1entry_register"));
        // Makes the register label bold through its Paint instead of through a bold typeface.
        registerButton.getPaint().setFakeBoldText(true);
        versionText = (TextView) rootView.findViewById(ResourceHelper.getIdByName("q1entry_version"));
        // Guest quick start is offered only when AppConfig allows trial accounts.
        if (!AppConfig.isTrialVisible()) {
            quickStartButton.setVisibility(View.GONE);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.showAccountLogin();
            }
        });

        quickStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guestLogin();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.showRegisterAccount(true);
            }
        });

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The false flag passed here matches the false that the Google path passes as the
                // first argument of loginOpenAccount.
                FacebookLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(), false);
            }
        });

        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Google helper is set up with a new callback on every tap. The callback turns
                // a sign-in token into a server login, and turns a missing account or an error
                // code into a login error.
                GoogleLoginHelper.getInstance().init(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.LoginCallback() {

                    @Override
                    public void onSignInSuccess(String token, String email, String openid) {
                        Log.d("GoogleLogin", "Google Login onSuccess token received");
                        Log.d("GoogleLogin", "Google Login onSuccess openid: " + openid);
                        Log.d("GoogleLogin", "Google Login onSuccess email: " + email);
                        // The Google client id and the user type "2" go with the token and openid
                        // to the server login; its result goes to a default UiResultHandler.
                        AccountApi.loginOpenAccount(false, AppConfig.getGoogleClientId(), token, "2",
                                openid, new UiResultHandler(), getHelper());
                    }

                    @Override
                    public void onNoAccount() {
                        Log.e("GoogleLogin", "Google Login onFailure");
                        // When there is no Google account, error code 1 is reported; sign-in
                        // errors pass their own code through. Both use the same message.
                        CallbackRegistry.getInstance().onLoginErrorRes(1, ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onSignInError(int errCode) {
                        CallbackRegistry.getInstance().onLoginErrorRes(errCode, ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }
                });

            }
        });

        // The Google button is hidden when Google and Facebook login are both turned off, or when
        // no client id is set.
        if (AppConfig.isHideGpfb() || TextUtils.isEmpty(AppConfig.getGoogleClientId())) {
            googleLoginButton.setVisibility(View.GONE);
        }

        String facebookAppId = AppConfig.getFacebookAppId();
        // strip the "fb" prefix from the app id
        facebookAppId = facebookAppId.replace("fb", "");
        if (AppConfig.isHideGpfb() || TextUtils.isEmpty(facebookAppId)) {
            facebookLoginButton.setVisibility(View.GONE);
        }

    }

    private void guestLogin() {
        // Guest login sends an empty account and password, and a DismissLoadingHandler handles the
        // result.
        AccountApi.login("", "", new DismissLoadingHandler(), getHelper(), false);
    }


    @Override
    public void releaseHelper() {
        // Releases the helper given to the AccountApi calls on this page directly, instead of
        // going through the base implementation.
        getHelper().release();
    }

    @Override
    protected void onCloseClicked() {
        super.onCloseClicked();
        // Closing the entry page ends the login attempt, so the game receives Q1_LOGIN_CANCEL
        // after the base close handling.
        CallbackRegistry.getInstance().onLoginErrorRes(Q1CallBackCode.Q1_LOGIN_CANCEL, ResourceHelper.getStringId("q1_hint_cancel_login"));
    }

    @Override
    public int getTitleResId() {
        return 0;
    }
}
