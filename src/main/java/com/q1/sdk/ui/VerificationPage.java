/*
 * Final check before binding a third-party account. The page generates a four-digit code, shows it
 * and logs it, and waits until the user types the same code into a VerificationCodeView. A match
 * calls AccountApi.bindOpenAccount with the constructor's binding data. Success clears the dialogs
 * and reports a login built from existing user data, and failure reports the error codes and
 * clears the dialogs; each shows a toast.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.ApiCallback;
import com.q1.sdk.internal.handler.DefaultErrorHandler;

import java.util.Random;

import org.json.JSONObject;

class VerificationPage extends BasePage {

    private TextView codeHint;
    private VerificationCodeView codeView;
    /**
     * These fields hold the constructor values and are passed to bindOpenAccount unchanged.
     */
    boolean isBinding;
    String appId;
    /**
     * Set at the end of bindView. Until then it is null, and the null check in the listener
     * rejects any input.
     */
    String verifyCode;
    String token;
    String userType;
    String openId;

    public VerificationPage(boolean isBinding, String appId, String token, String userType, String openId)  {
        this.appId = appId;
        this.isBinding = isBinding;
        this.token = token;
        this.userType = userType;
        this.openId = openId;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_verification");
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);

        codeView = (VerificationCodeView) rootView.findViewById(ResourceHelper.getIdByName("q1_verification_code_view"));
        codeHint = (TextView) rootView.findViewById(ResourceHelper.getIdByName("q1_verification_text_view"));
        codeView.setOnCodeFinishListener(new VerificationCodeView.OnCodeFinishListener() {
            @Override
            public void onCodeFinish(String input) {
                // Input that does not match does nothing: no toast, no reset, and the page stays
                // open for another try.
                if (verifyCode != null && verifyCode.equals(input)) {
                    // The second argument is always true on this path; isBinding, appId, token,
                    // userType and openId come from the constructor.
                    AccountApi.bindOpenAccount(isBinding, true, appId, token, userType,
                            openId, new ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject data) {
                                    SdkLog.logDebug("MGJUserBind  " + data);
                                    DialogManager.clearPages();
                                    CallbackRegistry.getInstance().onLogin(Q1UserInfo.createFromExisting());
                                    Toast.makeText(SdkInternal.getInstance().getActivity(), ResourceHelper.getStringId("q1_tourist_binded_success"), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailure(int failureCode, int subCode) {
                                    // The error goes to the login callback first, then the dialogs
                                    // are cleared and a failure toast is shown.
                                    CallbackRegistry.getInstance().onLoginErrorRes(failureCode, subCode);
                                    DialogManager.clearPages();
                                    Toast.makeText(SdkInternal.getInstance().getActivity(), ResourceHelper.getStringId("q1_tourist_binded_failure"), Toast.LENGTH_LONG).show();
                                }

                            }, new DefaultErrorHandler());
                }
            }
        });

        // The code is generated after the listener is attached, and it is shown in the hint and
        // written to the info log.
        verifyCode = generateVerifyCode();
        SdkLog.logInfo("verifyCode: " + verifyCode);
        codeHint.setText(verifyCode);
    }


    private String generateVerifyCode() {
        Random random = new Random();
        // nextInt(8999) returns 0 to 8998, so adding 1000 gives 1000 to 9998: always four digits,
        // and 9999 never comes up.
        return String.valueOf(random.nextInt(8999) + 1000);
    }

    @Override
    public void releaseHelper() {
        super.releaseHelper();
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_tourist_binded_verify_code");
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
