/*
 * Second step of binding an email: the user enters the code sent to the address passed in the
 * constructor, and optionally an ID card number. When the stored status is 0 the ID card field is
 * shown, otherwise it is hidden. Submitting checks the card length and calls
 * AccountApi.verifyEmail; on success the store is marked email-bound and the page goes back. The
 * resend button asks for another code for the same address, without any cooldown.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class BindEmailConfirmPage extends BasePage {

    private EditText codeInput;
    private EditText idCardInput;
    private Button resendButton;

    private String email;

    /**
     * The address is fixed for the page's life; verification and resend both use it.
     */
    BindEmailConfirmPage(String email) {
        this.email = email;
        stackDepth = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_bind_email_confirm");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_title_binding_email");
    }


    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        codeInput = findChild(rootView, "q1emailconfirm_code");
        idCardInput = findChild(rootView, "q1bindemail_idauth_id");
        resendButton = findChild(rootView, "q1bindemailconfirm_resend");

        UserInfoStore.getInstance().isPhoneBound();
        // Only status 0 shows the ID card field; any other status hides it, which leaves cardID
        // empty on submit.
        if(UserInfoStore.getInstance().getStatus() == 0){
            idCardInput.setVisibility(View.VISIBLE);
        }else{
            idCardInput.setVisibility(View.GONE);
        }

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendEmailCode();
            }
        });

        findChild(rootView, "q1bind_email_request_captcha").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeInput.getText().toString().trim();
                String cardID = idCardInput.getText().toString().trim();

                // An empty card number is allowed, 1 to 14 characters are rejected with a toast,
                // and 15 or more are sent as typed.
                if(!TextUtils.isEmpty(cardID) && cardID.length() < 15){
                    DeviceUtils.showToast(ResourceHelper.getStringId("q1_Tips_id_card_number_check"));
                    return;
                }

                AccountApi.verifyEmail(email, code, cardID, new UiResultHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        // The bound flag is set locally only after the server confirms, and then
                        // the page returns to the previous one.
                        UserInfoStore.getInstance().setEmailBound(true);
                        onBackClicked();
                    }
                }, getHelper());
            }
        });
    }

    @Override
    public void releaseHelper() {
        super.releaseHelper();
    }

    private void resendEmailCode() {
        // Uses a plain UiResultHandler, so success adds no behaviour beyond that handler's
        // defaults and the page stays open.
        AccountApi.sendEmailCode(email, new UiResultHandler(), getHelper());
    }
}
