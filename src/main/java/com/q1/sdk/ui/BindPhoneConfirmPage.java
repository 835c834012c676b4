/*
 * Second step of binding a phone: the user enters the SMS code sent to the given number, plus an
 * ID card number when the stored status is 0. A 60-second CountDownTimer disables the resend
 * button and shows the remaining seconds; it is started when the page binds and again on each
 * resend, and it is cancelled and dropped in releaseHelper. Submitting checks the card length and
 * calls AccountApi.bindPhone. On success the store is marked phone-bound and no longer a trial
 * account, and the page goes back.
 */
package com.q1.sdk.ui;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class BindPhoneConfirmPage extends BasePage {

    /**
     * Shared by bindView, resendPhoneCode and releaseHelper. After releaseHelper sets it to null,
     * resendPhoneCode must not run.
     */
    private CountDownTimer countDownTimer;

    private Button resendButton;
    private EditText codeInput;
    private EditText idCardInput;

    private String phone;

    /**
     * The number is fixed for the page's life; binding and resend both use it.
     */
    BindPhoneConfirmPage(String phone) {
        this.phone = phone;
        stackDepth = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_bind_phone_confirm");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_title_binding_phone");
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        codeInput = findChild(rootView, "q1phoneconfirm_code");
        idCardInput = findChild(rootView, "q1bindphone_idauth_id");
        resendButton = findChild(rootView, "q1bindphoneconfirm_resend");

        UserInfoStore.getInstance().isPhoneBound();
        // Status 0 shows the ID card field; any other status hides it, so the card number is sent
        // empty.
        if(UserInfoStore.getInstance().getStatus() == 0){
            idCardInput.setVisibility(View.VISIBLE);
        }else{
            idCardInput.setVisibility(View.GONE);
        }

        //60秒重获验证码-计时器
        countDownTimer = new CountDownTimer(1000 * 60 + 50, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Disabled on every tick, so a restart from resendPhoneCode locks the button again
                // at once.
                resendButton.setEnabled(false);
                long time = millisUntilFinished / 1000;
                resendButton.setText(SdkInternal.getInstance().getContext().getString(
                        ResourceHelper.getStringId("Q1_ResendCountDown"), time));
            }

            @Override
            public void onFinish() {
                resendButton.setEnabled(true);
                resendButton.setText(ResourceHelper.getStringId("Q1_Resend"));

            }
        };

        countDownTimer.start();
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendPhoneCode();
            }
        });

        findChild(rootView, "q1bind_phone_request_captcha").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeInput.getText().toString().trim();
                String cardID = idCardInput.getText().toString().trim();

                // Same rule as the email confirm page: empty passes, 1 to 14 characters are
                // rejected, 15 or more are sent.
                if(!TextUtils.isEmpty(cardID) && cardID.length() < 15){
                    DeviceUtils.showToast(ResourceHelper.getStringId("q1_Tips_id_card_number_check"));
                    return;
                }

                AccountApi.bindPhone(phone, code, cardID, new UiResultHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        // Binding a phone also ends trial status in the local store.
                        UserInfoStore.getInstance().setPhoneBound(true);
                        UserInfoStore.getInstance().setTrialAccount(false);
                        onBackClicked();
                    }
                }, getHelper());
            }
        });
    }

    @Override
    public void releaseHelper() {
        super.releaseHelper();
        countDownTimer.cancel();
        countDownTimer = null;
    }

    private void resendPhoneCode() {
        // The countdown restarts right after the request is sent, without waiting for the result,
        // which blocks repeat taps for the next minute.
        AccountApi.sendBindPhoneCode(phone, new UiResultHandler(), getHelper());
        countDownTimer.start();
    }
}
