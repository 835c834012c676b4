/*
 * bindView finds the code field, the resend button and the bind box, sets the bind box from
 * AppConfig and, in quick start, from the server's canBind, then starts the resend countdown.
 * Confirming sends the phone, the trimmed code and the bind flag to AccountApi.verifyPhoneCode,
 * and on success passes the same three values to DialogManager.showSetPassword. The timer lives
 * from bindView to releaseHelper, which cancels it. Back reopens the phone register page with the
 * same quickStart.
 */
package com.q1.sdk.ui;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.ResponseFields;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

/**
 * Second step of phone registration: the SMS code sent by PhoneRegisterPage is entered and checked
 * with the server, then the password page opens. The code can be sent again after 60 seconds.
 */
class PhoneConfirmPage extends BasePage {

    /**
     * Created in bindView and dropped in releaseHelper; resendPhoneCode restarts this same
     * instance instead of building a new one.
     */
    private CountDownTimer countDownTimer;

    private EditText codeInput;
    private Button resendButton;
    private CheckBox bindCheckBox;

    private String phone;
    private boolean quickStart;

    PhoneConfirmPage(String phone, boolean quickStart) {
        this.phone = phone;
        this.quickStart = quickStart;
        stackDepth = 0;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_phone_confirm");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_action_register_phone");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        codeInput = findChild(view, "q1phoneconfirm_code");
        resendButton = findChild(view, "q1phoneconfirm_resend");
        bindCheckBox = findChild(view, "q1register_bind");

        // The bind box follows the same rules as on the account registration page: it matters
        // only when trial is visible, is forced on outside quick start, and follows the server's
        // canBind flag in quick start.
        if (AppConfig.isTrialVisible()) {
            if (!quickStart) {
                bindCheckBox.setChecked(true);
                bindCheckBox.setEnabled(false);
            } else {
                // The box keeps its layout state until this reply arrives, because only onSuccess
                // here changes it.
                AccountApi.fetchServerInfo(new UiResultHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        // A canBind of 1 ticks the box; any other value, 0 included, unticks it.
                        bindCheckBox.setChecked(ResponseFields.getCanBind(data) == 1);
                    }
                }, getHelper());
            }
        } else {
            bindCheckBox.setChecked(false);
        }

        // The code was just sent, so resending waits 60 seconds.
        countDownTimer = new CountDownTimer(1000 * 60 + 50, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The button is disabled on every tick, so a restart from resendPhoneCode locks it
                // again at its first tick.
                resendButton.setEnabled(false);
                // Integer division of the remaining milliseconds gives whole seconds. The start of
                // 60050 ms shows 60 on the first tick, not 59, and 42999 ms left shows 42.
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

        findChild(view, "q1phoneconfirm_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
    }

    private void verifyCode() {
        final String code = codeInput.getText().toString().trim();
        // The bind flag is read at confirm time, so it reflects a late canBind reply or any change
        // the user made before confirming.
        final int userBind = bindCheckBox.isChecked() ? 1 : 0;
        AccountApi.verifyPhoneCode(phone, code, userBind, new UiResultHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                // The page stores nothing itself: the verified code and the same bind flag are
                // passed on with the phone.
                DialogManager.showSetPassword(phone, code, userBind, quickStart);
            }
        }, getHelper());
    }

    private void resendPhoneCode() {
        // The reply goes to a plain UiResultHandler. The countdown restarts at once, before the
        // send is answered.
        AccountApi.sendPhoneCode(phone, new UiResultHandler(), getHelper());
        countDownTimer.start();
    }

    @Override
    public void releaseHelper() {
        super.releaseHelper();
        // The timer is cancelled before the reference is dropped, so no later tick writes to the
        // released button.
        countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    protected void onBackClicked() {
        DialogManager.showPhoneRegister(quickStart);
    }

    @Override
    public boolean isCloseVisible() {
        // With no close button, the only ways off this page are back and a successful confirm.
        return false;
    }
}
