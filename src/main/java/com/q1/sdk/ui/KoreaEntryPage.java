/*
 * Entry screen offering Facebook and Google sign-in, both blocked until a terms-of-service
 * checkbox is ticked; the checkbox state is saved in SdkPreferences. A successful Google sign-in
 * is passed to AccountApi.loginOpenAccount, while Google failures go straight to the registered
 * login-error callbacks. The underlined terms label opens a URL read from a properties file in the
 * app's assets. The close control is shown and back is hidden.
 */
package com.q1.sdk.ui;

import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;
import com.q1.sdk.storage.SdkPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class KoreaEntryPage extends BasePage {


    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_korea_entry");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);

        final CheckBox checkBox = (CheckBox) view.findViewById(ResourceHelper.getIdByName("cb_tos"));
        // Restores the saved agreement, and each toggle is written back at once, so the choice
        // carries over to later visits.
        checkBox.setChecked(SdkPreferences.isAgreeTos());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SdkPreferences.setAgreeTos(isChecked);
            }
        });
        view.findViewById(ResourceHelper.getIdByName("ll_fb_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without agreement a toast is shown and no sign-in starts.
                if(!checkBox.isChecked()){
                    DeviceUtils.showToast(ResourceHelper.getStringId("q1_str_tos_hint"));
                    return;
                }
                // Facebook Login
                FacebookLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(),false);
            }
        });

        TextView tvTos = (TextView) view.findViewById(ResourceHelper.getIdByName("tv_tos"));
        // Underlines the terms label so it reads as a link.
        tvTos.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvTos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTos(v);
            }
        });

        view.findViewById(ResourceHelper.getIdByName("ll_google_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!checkBox.isChecked()){
                    DeviceUtils.showToast(ResourceHelper.getStringId("q1_str_tos_hint"));
                    return;
                }
                // Sign-in starts through init with a callback; success leads to an open-account
                // login, and either failure is reported with the Q1_Resp_Login_N1 message.
                GoogleLoginHelper.getInstance().init(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.LoginCallback() {
                    @Override
                    public void onSignInSuccess(String token, String email, String openId) {
                        Log.d("Dorvan", "Google Login onSuccess token: <hidden>");
                        Log.d("Dorvan", "Google Login onSuccess openid: " + openId);
                        Log.d("Dorvan", "Google Login onSuccess email: " + email);
                        // Sends the configured Google client id, the token and the openId, plus
                        // the constant "2" that every Google path in these pages passes.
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
                        // No matching account is reported with code 1.
                        CallbackRegistry.getInstance().onLoginErrorRes(
                                1,
                                ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onSignInError(int error) {
                        // The sign-in error code is passed through unchanged, with the same
                        // message as the no-account case.
                        CallbackRegistry.getInstance().onLoginErrorRes(
                                error,
                                ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }
                });

            }
        });
    }

    /**
     * Reads the q1sdk_tos key from q1sdk_config.properties in the assets and opens that value; if
     * the file cannot be opened or read, nothing is opened.
     */
    private void openTos(View v) {
        Properties properties = new Properties();
        // try-with-resources closes the stream even when loading throws.
        try (InputStream in = v.getContext().getAssets().open("q1sdk_config.properties")) {
            properties.load(in);
            Q1PlatformSDK.openUrl(properties.getProperty("q1sdk_tos"));
        } catch (IOException e) {

        }
    }



    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_label_login_choice");
    }

    @Override
    public boolean isCloseVisible() {
        return true;
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }
}
