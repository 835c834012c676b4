/*
 * First step of binding an email. The typed address is trimmed and checked for being empty and for
 * format, then a code is requested with AccountApi.sendEmailCode. Only on success does it open the
 * confirm page for that address and show a toast formatted with it.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class BindEmailPage extends BasePage {

    private EditText emailInput;

    /**
     * Holds the trimmed address from the last click. The success callback reads it, so a later
     * click before the reply would change which address the confirm page gets.
     */
    String email="";
    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_bind_email");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_title_binding_email");
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        emailInput = findChild(rootView, "q1bind_email");

        UserInfoStore.getInstance().isPhoneBound();

        findChild(rootView, "q1bind_email_request_captcha").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                email = emailInput.getText().toString().trim();

                // Empty input stops here with a toast, before the format check runs.
                if (TextUtils.isEmpty(email)) {
                    DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PhoneRegister"));
                    return;
                }

                if (!DeviceUtils.isValidEmail(email)) {
                    DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_binding_email_check"));
                    return;
                }

                 // The request trims the field again instead of using email; both come from the
                 // same text at the same moment, so they match.
                 AccountApi.sendEmailCode(emailInput.getText().toString().trim(), new UiResultHandler() {
                    @Override
                    public void onFailure(int failureCode, int msgId) {
                        super.onFailure(failureCode, msgId);
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        // The confirm page receives the address, which it keeps and uses for
                        // verifying and resending.
                        DialogManager.showBindEmailConfirm(email);
                        DeviceUtils.showToast(SdkInternal.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("Q1_Tips_binding_email_check"),email));
                    }
                }, getHelper());
            }
        });
    }
}
