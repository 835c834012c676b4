/*
 * First step of binding a phone. The number field must be non-empty and at least 11 characters
 * long. Then AccountApi.sendBindPhoneCode sends an SMS code to the trimmed number, and on success
 * the confirm page opens for that number.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class BindPhonePage extends BasePage {

    private EditText phoneInput;

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_bind_phone");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_title_binding_phone");
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        phoneInput = findChild(rootView, "q1bind_mobile");

        UserInfoStore.getInstance().isPhoneBound();

        findChild(rootView, "q1bind_phone_request_captcha").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These two checks look at the raw field text, before trimming; the request itself
                // uses the trimmed value.
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PhoneRegister"));
                    return;
                }

                // Only a minimum length is enforced. Eleven characters or more pass, whatever they
                // are.
                if(phoneInput.getText().length() < 11){
                    DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PhoneRegister_len"));
                    return;
                }

                // Final, so the success callback opens the confirm page with the exact number the
                // code was sent to.
                final String phone = phoneInput.getText().toString().trim();
                AccountApi.sendBindPhoneCode(phone, new UiResultHandler() {
                    @Override
                    public void onFailure(int failureCode, int msgId) {
                        super.onFailure(failureCode, msgId);
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        DialogManager.showBindPhoneConfirm(phone);
                    }
                }, getHelper());
            }
        });
    }
}
