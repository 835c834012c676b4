/*
 * A hint page with no title, back or close control and two buttons. Cancel only calls
 * dismissDialog and does not clear pages. Confirm clears all pages and opens the login page with
 * true.
 */
package com.q1.sdk.ui;

import android.view.View;

import com.q1.sdk.internal.ResourceHelper;

class VisitorLoginHintPage extends BasePage {

    private View cancelButton;
    private View confirmButton;

    public VisitorLoginHintPage(){
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_visitor_login_hint");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        cancelButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_cancel"));
        confirmButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_confirm"));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm handler in VisitorHintPage passes false, but this one passes true to
                // showLoginPage.
                DialogManager.clearPages();
                DialogManager.showLoginPage(true);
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
