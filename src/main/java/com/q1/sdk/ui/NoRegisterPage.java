/*
 * Page built with an account name and a quick-start flag, with two buttons. The quick-start button
 * logs in with an empty account and password when the flag is true; otherwise it clears the pages.
 * The other button requests a phone code for the account name and, on success, opens the
 * phone-code page with the same name and flag.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.Button;

import com.q1.sdk.internal.DismissLoadingHandler;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

public class NoRegisterPage extends BasePage {

    private Button quickStartButton;
    private Button cancelButton;
    private String accountName;
    /**
     * Set once by the constructor; it picks the quick-start action and is passed on to the
     * phone-code page.
     */
    private boolean quickStartEnabled;

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_no_register");
    }

    NoRegisterPage(String accountName, boolean quickStartEnabled) {
        this.accountName = accountName;
        this.quickStartEnabled = quickStartEnabled;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        quickStartButton = (Button) view.findViewById(ResourceHelper.getIdByName("q1noregister_quickstart"));
        cancelButton = (Button) view.findViewById(ResourceHelper.getIdByName("q1noregister_cancel"));

        quickStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When quick start is off, this button only clears the pages.
                if (quickStartEnabled) {
                    quickStart();
                } else {
                    DialogManager.clearPages();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a phone code for accountName; the phone-code page opens only after a
                // successful response.
                AccountApi.sendPhoneCode(accountName, new UiResultHandler() {
                    @Override
                    public void onFailure(int code, int subCode) {
                        // Failures are left entirely to the base UiResultHandler.
                        super.onFailure(code, subCode);
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        DialogManager.showPhoneCode(accountName, quickStartEnabled);
                    }
                }, getHelper());
            }
        });
    }

    private void quickStart() {
        AccountApi.login("", "", new DismissLoadingHandler(), getHelper(),false);
    }

    @Override
    public void releaseHelper() {
        getHelper().cancel();
    }

    @Override
    public int getTitleResId() {
        return 0;
    }
}
