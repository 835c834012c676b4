/*
 * Shows a short countdown that automatically finishes login with the session already stored in
 * UserInfoStore, unless the user presses the switch button first. bindView fills the welcome text,
 * wires the switch button, and starts a CountDownTimer. When the timer finishes, it clears the
 * dialog pages, reports a Q1UserInfo built from the stored session to CallbackRegistry, and then
 * either offers visitor binding or dismisses loading. Pressing switch cancels the timer, wipes the
 * stored session and opens a login page chosen by AppConfig.getLoginType(). releaseHelper also
 * cancels the timer, so no login is reported after the page is gone.
 */
package com.q1.sdk.ui;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.ClientConfig;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.DismissLoadingHandler;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.UserInfoStore;

class AutoLoginPage extends BasePage {

    private Button switchButton;
    private TextView labelText;
    private TextView accountText;

    /**
     * Read once in bindView. It picks the label text, the countdown button text and, for login
     * type 2, the page the switch button opens. onFinish reads DeviceUtils.isTrialAccount() again
     * instead of using this value.
     */
    private boolean isTourist;

    /**
     * Created and started at the end of bindView. It is cancelled both by the switch button and by
     * releaseHelper.
     */
    private CountDownTimer countDownTimer;

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_auto_login");
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);

        isTourist = DeviceUtils.isTrialAccount();

        accountText = (TextView) rootView.findViewById(ResourceHelper.getIdByName("q1auto_account"));
        labelText = (TextView) rootView.findViewById(ResourceHelper.getIdByName("q1auto_label"));

        // Only visitors get a different label; other accounts keep the label set in the layout.
        if (isTourist) {
            labelText.setText(ResourceHelper.getStringId("q1_auto_login_visitor"));
        }

        switchButton = (Button) rootView.findViewById(ResourceHelper.getIdByName("q1auto_switch"));
        String account = UserInfoStore.getInstance().getAccountName();
        String uid = UserInfoStore.getInstance().getUserIdText();

        // Accounts without a stored name are greeted by their user id instead.
        if (TextUtils.isEmpty(account)) {
            account = uid;
        }

        accountText.setText(SdkInternal.getInstance().getContext().getResources()
           .getString(ResourceHelper.getStringId("Q1_Hint_welcome"), account));

        // Read once here; the click listener and the timer's onFinish both use this captured
        // value.
        int loginType = AppConfig.getLoginType();

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling before clearing the pages stops onFinish from reporting a login for
                // the session that is about to be wiped.
                if(countDownTimer != null){
                    countDownTimer.cancel();
                }

                DialogManager.clearPages();
                // Stores an empty session with 0, so the stored session is no longer the one this
                // page would have auto-logged in with.
                UserInfoStore.getInstance().saveSession("", 0);
                // Type 2 sends visitors to registration and others to account login; type 3 opens
                // the Korea entry, type 4 the ToS entry, and any other value the generic entry
                // page.
                if (loginType == 2) {
                    if (isTourist) {
                        DialogManager.showRegisterAccount(true);
                    } else {
                        DialogManager.showAccountLogin();
                    }
                } else if (loginType == 3) {
                    DialogManager.showKoreaEntry();
                } else if (loginType == 4) {
                    DialogManager.showLoginTosEntry();
                } else {
                    DialogManager.showEntry();
                }
            }
        });

        // 3050 ms in 1000 ms steps, with about 3050, 2050 and 1050 ms left at the ticks. Rounding
        // turns these into 3, 2 and 1, and onFinish runs after that.
        countDownTimer = new CountDownTimer(3050, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long time = Math.round((double) millisUntilFinished / 1000);
                switchButton.setText(SdkInternal.getInstance().getContext().getResources()
                   .getString(ResourceHelper.getStringId(isTourist ? "q1_auto_login_register" : "q1_auto_login_switch"),
                              time));
            }

            @Override
            public void onFinish() {
                DialogManager.clearPages();
                // The user id text goes through parseIntOrZero before it is passed to create.
                Q1UserInfo userInfo = Q1UserInfo.create(UserInfoStore.getInstance().getSessionToken(),
                                                        DeviceUtils.parseIntOrZero(UserInfoStore.getInstance().getUserIdText()),
                                                        AppConfig.getPid());
                userInfo.setOpenInfo(UserInfoStore.getInstance().getOpenInfo());
                CallbackRegistry.getInstance().onLogin(userInfo);

                // Trial status is checked again here, at finish time. A visitor sees a bind prompt
                // only when ClientConfig's bind-tip setting is non-zero; login type 1 gets the
                // hint page and other types get the options page.
                if(DeviceUtils.isTrialAccount()){
                    if(ClientConfig.getTryUserBindTip() != 0){
                        if (loginType == 1) {
                            DialogManager.showVisitorLoginHint();
                        } else {
                            DialogManager.showVisitorLoginOptions();
                        }
                    }
                }else{
                    // For non-visitors the loading dismissal is forced through a fresh handler;
                    // any exception it throws is ignored so the login already reported stands.
                    try{
                        new DismissLoadingHandler().onSuccess(null);
                    }catch (Exception e){
                    }
                }
            }
        };
        countDownTimer.start();

    }

    @Override
    public void releaseHelper() {
        super.releaseHelper();
        // Stops a pending countdown so onFinish cannot clear pages or report a login after the
        // page is released.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public boolean isCloseVisible() {
        return false;
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }

}
