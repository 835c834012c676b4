/*
 * A hint page with two buttons and no title, back or close control, built from a set of account
 * and order strings. Cancel clears all pages and then passes those strings, with the SDK's current
 * activity, to GooglePayHelper.launchPurchase. Confirm clears the pages and opens the visitor
 * login options.
 */
package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.pay.google.GooglePayHelper;

class VisitorBindHintPage extends BasePage {

    private View cancelButton;
    private View confirmButton;
    String type;
    String openId;
    String email;
    String nickname;
    String accessToken;
    String sign;
    String extra;

    /**
     * In this class, only the cancel handler reads these values, and it uses them as given.
     */
    public VisitorBindHintPage(String openId,String accessToken,String type,String email,String nickname,String sign,String extra){
        this.openId=openId;
        this.accessToken=accessToken;
        this.email=email;
        this.type=type;
        this.nickname=nickname;
        this.sign=sign;
        this.extra=extra;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_visitor_hint2");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        cancelButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_cancel"));
        confirmButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_confirm"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.clearPages();
                // The ""+type concatenation turns a null type into the text "null" instead of
                // passing null.
                GooglePayHelper.getInstance().launchPurchase(SdkInternal.getInstance().getActivity(),openId,accessToken,""+type,email,nickname,sign,extra);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.clearPages();
                DialogManager.showVisitorLoginOptions();
            }
        });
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
