/*
 * This page lets a visitor link the account to Google or Facebook. Google sign-in results go to
 * bindOpenAccount with type "2". A success shows a toast, status 6 is handled on this page, and
 * any other failure falls back to the default handler. The Facebook button only starts the
 * helper's login, and this page registers no callback for its result.
 */
package com.q1.sdk.ui;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.ClientConfig;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class VisitorLoginOptionsPage extends BasePage {

    private View googleButton;
    private View facebookButton;

    public VisitorLoginOptionsPage(){
        // The sign-out of both helpers runs when the page is built, before either button can be
        // pressed.
        GoogleLoginHelper.getInstance().signOut();
        FacebookLoginHelper.getInstance().logout();
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_visitor_login_hint2");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        googleButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_google"));
        facebookButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_facebook"));

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pages are cleared first. Every later outcome is shown by a toast, a new hint
                // page, or the login error callback.
                DialogManager.clearPages();
                GoogleLoginHelper.getInstance().init(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.LoginCallback() {

                    @Override
                    public void onSignInSuccess(final String token, final String email, final String openid) {
                        Log.d("Marlo", "Google Login onSuccess token: " + token);
                        Log.d("Marlo", "Google Login onSuccess openid: " + openid);
                        Log.d("Marlo", "Google Login onSuccess email: " + email);

                        // token and openid are final parameters so that this anonymous handler can
                        // capture them for the status 6 branch.
                        AccountApi.bindOpenAccount(true, false,AppConfig.getGoogleClientId(), token, "2", openid, new UiResultHandler() {

                            @Override
                            public void onSuccess(JSONObject data) {
                                super.onSuccess(data);
                                Toast.makeText(SdkInternal.getInstance().getActivity(), ResourceHelper.getStringId("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailure(int status, int subStatus) {
                                // Status 6 skips the default failure handling and hides the
                                // loading indicator. When AppConfig.isForceGpfb is set, the bound
                                // hint is shown with the same client id, token, type and openid.
                                // Otherwise, a toast is built from a format string with "Google"
                                // filled in. Any exception while building that toast ends the
                                // branch without showing anything.
                                if (status == 6) {
                                    DialogManager.hideLoading();
                                    if (AppConfig.isForceGpfb()) {
                                        DialogManager.showVisitorBindedHint(true,AppConfig.getGoogleClientId(), token, "2", openid);
                                    } else {
                                        try {
                                            Resources resources=SdkInternal.getInstance().getContext().getResources();
                                            String desc=resources.getString(ResourceHelper.getStringId("q1_tourist_binded_toast"),"Google");
                                            Toast.makeText(SdkInternal.getInstance().getActivity(), desc, Toast.LENGTH_LONG).show();
                                        }catch (Exception e){
                                        }
                                    }
                                } else {
                                    super.onFailure(status, subStatus);
                                }
                            }

                        },getHelper());
                    }

                    @Override
                    public void onNoAccount() {
                        Log.e("Marlo", "Google Login onFailure");
                        // A missing account is reported to the login error callback with code 1.
                        // Sign-in errors pass their own code with the same message.
                        CallbackRegistry.getInstance().onLoginErrorRes(1,ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }

                    @Override
                    public void onSignInError(int errCode) {
                        CallbackRegistry.getInstance().onLoginErrorRes(errCode,ResourceHelper.getStringId("Q1_Resp_Login_N1"));
                    }
                });
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.clearPages();
                // The pages are cleared before login starts, and no result callback is attached
                // here.
                FacebookLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(),true);
            }
        });
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_visitor_hint");
    }

    @Override
    public boolean isCloseVisible() {
        // The close control shows for every value of getTryUserBindTip except 2.
        return ClientConfig.getTryUserBindTip()!=2;
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }
}
