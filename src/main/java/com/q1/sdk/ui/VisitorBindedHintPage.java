/*
 * Hint dialog telling a visitor that the chosen third-party login is already bound, with the
 * platform named from the type code. Cancel closes every page; confirm closes them and opens the
 * verification page with the values this page was built with. Toolbar back, close and title are
 * all off, so the two buttons are the only ways out.
 */
package com.q1.sdk.ui;

import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;

class VisitorBindedHintPage extends BasePage {

    String appId;
    boolean flag;
    String accessToken;
    String type;
    String openId;
    private View cancelButton;
    private View confirmButton;
    private TextView contentText;

    /**
     * Stores the values by position. DialogManager passes them as result, openId, token, type and
     * payload, and confirm passes them on in the same order.
     */
    public VisitorBindedHintPage(boolean flag, String appId, String token,String type, String openId) {
        super();
        this.appId = appId;
        this.flag = flag;
        this.accessToken = token;
        this.type = type;
        this.openId = openId;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_visitor_binded_hint");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        cancelButton = view.findViewById(ResourceHelper.getIdByName("q1visitorhint_cancel"));
        confirmButton = view.findViewById(ResourceHelper.getIdByName("q1visitorhint_confirm"));
        contentText = (TextView) view.findViewById(ResourceHelper.getIdByName("q1visitorhint_txt_content"));
        try {
            // Type 1 names Facebook, type 2 names Google, and anything else fills the placeholder
            // with an empty string. A null type throws inside the try and leaves the layout's
            // text.
            if (type.equals("1")) {
                contentText.setText(SdkInternal.getInstance().getContext().getResources().
                        getString(
                                ResourceHelper.getStringId("q1_tourist_binded_hint_detail"),
                                "Facebook"
                        ));
            } else if (type.equals("2")) {
                contentText.setText(SdkInternal.getInstance().getContext().getResources().
                        getString(
                                ResourceHelper.getStringId("q1_tourist_binded_hint_detail"),
                                "Google"
                        ));
            } else {
                contentText.setText(SdkInternal.getInstance().getContext().getResources()
                        .getString(ResourceHelper.getStringId("q1_tourist_binded_hint_detail"), ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.clearPages();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first means the verification page starts a fresh stack with nothing to
                // go back to.
                DialogManager.clearPages();
                DialogManager.showVerification(true, appId, accessToken, type, openId);
            }
        });
    }

    @Override
    public int getTitleResId() {
        // 0 makes BasePage skip setting a title.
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
