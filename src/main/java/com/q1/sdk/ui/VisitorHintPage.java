/*
 * A hint page with no title, back or close control that holds an Intent given by its caller.
 * Cancel starts that Intent for a result with request code 1 from the SDK's current activity and
 * then clears the pages. Confirm clears the pages and opens the login page with false.
 */
package com.q1.sdk.ui;

import android.content.Intent;
import android.view.View;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;

class VisitorHintPage extends BasePage {

    private View cancelButton;
    private View confirmButton;

    private Intent intent;

    public VisitorHintPage(Intent intent){
        this.intent=intent;
    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_visitor_hint");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        cancelButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_cancel"));
        confirmButton=view.findViewById(ResourceHelper.getIdByName("q1visitorhint_confirm"));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the activity is started before clearPages, the reverse of the confirm
                // handler. Its result returns to that activity's onActivityResult under request
                // code 1.
                SdkInternal.getInstance().getActivity().startActivityForResult(intent, 1);
                DialogManager.clearPages();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.clearPages();
                DialogManager.showLoginPage(false);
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
