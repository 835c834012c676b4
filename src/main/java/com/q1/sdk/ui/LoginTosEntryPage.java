/*
 * Entry screen with Facebook, Google, guest and account login; each is blocked with a toast until
 * the terms checkbox is ticked, and the terms label opens a fixed protocol page. Unlike the other
 * entry pages, Google success and guest login pass a new DefaultErrorHandler rather than this
 * page's helper, and the checkbox state is not saved. Close and back are both hidden.
 */
package com.q1.sdk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.q1.sdk.R;
import com.q1.sdk.callback.Q1CallBackCode;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.DismissLoadingHandler;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;
import com.q1.sdk.internal.handler.DefaultErrorHandler;

class LoginTosEntryPage extends BasePage implements View.OnLongClickListener {


    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_entry4");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);

        // Nothing here reads or writes a stored agreement, so the checkbox starts in its layout
        // state each time the page is bound.
        final CheckBox checkBox = (CheckBox) view.findViewById(ResourceHelper.getIdByName("q1_cb_tos"));
        bindClick("q1_btn_facebook_login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Facebook Login
                if(!checkBox.isChecked()){
                    // The hint uses the R.string id directly rather than a lookup by name.
                    DeviceUtils.showToast(R.string.q1_str_tos_hint);
                    return;
                }
                FacebookLoginHelper.getInstance().login(SdkInternal.getInstance().getActivity(),false);
            }
        });

        bindClick("q1_btn_google_login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkBox.isChecked()){
                    DeviceUtils.showToast(R.string.q1_str_tos_hint);
                    return;
                }
                GoogleLoginHelper.getInstance().init(SdkInternal.getInstance().getActivity(), new GoogleLoginHelper.LoginCallback() {
                    @Override
                    public void onSignInSuccess(String token, String email, String openId) {
                        Log.d("Dorvan", "Google Login onSuccess token: <hidden>");
                        Log.d("Dorvan", "Google Login onSuccess openid: " + openId);
                        Log.d("Dorvan", "Google Login onSuccess email: " + email);
                        // A new DefaultErrorHandler is passed in place of getHelper().
                        AccountApi.loginOpenAccount(
                                false,
                                AppConfig.getGoogleClientId(),
                                token,
                                "2",
                                openId,
                                new UiResultHandler(),
                                new DefaultErrorHandler());
                    }

                    @Override
                    public void onNoAccount() {
                        Log.e("Dorvan", "Google Login onFailure");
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


        bindClick("q1_btn_guest_login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkBox.isChecked()){
                    DeviceUtils.showToast(R.string.q1_str_tos_hint);
                    return;
                }
                // Guest login sends an empty account and password, the same call NoRegisterPage
                // makes for quick start.
                AccountApi.login("", "", new DismissLoadingHandler(), new DefaultErrorHandler(),false);
            }
        });

        bindClick("q1_tv_login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkBox.isChecked()){
                    DeviceUtils.showToast(R.string.q1_str_tos_hint);
                    return;
                }
                // Opens account login, whose back button goes to this page when the login type is
                // 4.
                DialogManager.showAccountLogin();
            }
        });
        bindClick("q1_tv_tos", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed user-protocol address through DialogManager.
                DialogManager.showProtocolPage("https://www.sdkvendor.example/sa/UserProtocol.html");
            }
        });



    }



    @Override
    public void releaseHelper() {
        // Only cancels the helper; super.releaseHelper is not called.
        getHelper().cancel();
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_label_login_choice");
    }

    @Override
    public boolean isCloseVisible() {
        return false;
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }

    @Override
    protected void onCloseClicked() {
        // The cancellation is reported before the base close runs.
        CallbackRegistry.getInstance().onLoginErrorRes(
                Q1CallBackCode.Q1_LOGIN_CANCEL,
                ResourceHelper.getStringId("q1_hint_cancel_login"));
        super.onCloseClicked();
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the pressed TextView's text to the clipboard, which is looked up through
        // rootView's context, and shows a toast; other views are ignored and the press is not
        // consumed.
        if (v instanceof TextView) {
            ClipboardManager clipboard = (ClipboardManager) rootView.getContext().
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", ((TextView) v).getText());
            clipboard.setPrimaryClip(clip);
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_copied_successfully"));
        }
        return false;
    }
}
