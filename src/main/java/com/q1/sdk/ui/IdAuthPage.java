/*
 * Collects a real name and an ID number and sends them to AccountApi.authenticateRealName; on
 * success it sets the stored user status to 1 and closes the dialog. The constructor flags decide
 * whether the close and back controls are shown. The type decides whether releasing the page
 * reports a login to the registered callbacks.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.UiResultHandler;

import org.json.JSONObject;

class IdAuthPage extends BasePage {
    /**
     * 3 is the only value tested; it stops the login report on release.
     */
    private int type;
    private boolean dismissable = true;
    private boolean closeable = false;

    /**
     * This form leaves closeable false, so the back control stays hidden.
     */
    IdAuthPage(int type,boolean dismissable) {
        this.dismissable = dismissable;
        this.type = type;
    }
    IdAuthPage(int type,boolean dismissable,boolean closeable) {
        this.dismissable = dismissable;
        this.type = type;
        this.closeable = closeable;
    }

    private EditText nameInput;
    private EditText idInput;

    @Override
    public void bindView(View view) {
        super.bindView(view);
        nameInput = findChild(view, "q1idauth_name");
        idInput = findChild(view, "q1idauth_id");

        findChild(view, "q1idauth_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyAndSubmit(nameInput.getText().toString(), idInput.getText().toString());
            }
        });
    }

    /**
     * Both fields must be non-empty, and the name is checked first; no format check is made on the
     * ID here.
     */
    private void verifyAndSubmit(String name, String id) {
        if (TextUtils.isEmpty(name)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_name_empty"));
            return;
        }

        if (TextUtils.isEmpty(id)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_id_empty"));
            return;
        }
        AccountApi.authenticateRealName(name, id, new UiResultHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                // The status is set in the shared UserInfoStore before the dialog is dismissed.
                UserInfoStore.getInstance().setStatus(1);
                dismissDialog();
            }
        }, getHelper());
    }

    @Override
    public void releaseHelper() {
        super.releaseHelper();
        // type 3 does not report a login result on release
        if(type != 3){
            // For any type other than 3, a login built from the existing user info is reported
            // each time the page is released, whether or not authentication succeeded.
            CallbackRegistry.getInstance().onLogin(Q1UserInfo.createFromExisting());
        }

    }

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_id_auth");
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_title_idauth");
    }

    @Override
    public boolean isCloseVisible() {
        return dismissable;
    }

    @Override
    public boolean isBackVisible() {
        return closeable;
    }

    @Override
    protected void onCloseClicked() {
        dismissDialog();
    }
}
