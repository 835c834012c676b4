/*
 * Lets a user sign in with an account name and password, pre-filling both fields from the first
 * entry in the stored account history and offering the whole history in a drop-down popup.
 * bindView finds the views, wires the login, drop-down and register handlers, and then fills in
 * that entry. The popup is built on the first drop-down click that finds history and is reused
 * after that. attemptLogin checks the inputs locally and only then passes them to
 * AccountApi.login. Picking or deleting a history entry closes the popup, and so does releasing
 * the page.
 */
package com.q1.sdk.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.ByteEncoder;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.DismissLoadingHandler;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;

import java.util.List;

class AccountLoginPage extends BasePage {
    private EditText accountInput;
    private Q1PasswordInput passwordInput;

    private View dropdownButton;
    private View loginButton;
    private TextView registerLink;

    /**
     * Stays null until the first drop-down click that finds stored history; after that the same
     * popup is kept and toggled.
     */
    private PopupWindow historyPopup;

    @Override
    public int getLayoutId() {
        return ResourceHelper.getLayoutId("q1_layout_login");
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        accountInput = (EditText) view.findViewById(ResourceHelper.getIdByName("q1login_account"));
        passwordInput = (Q1PasswordInput) view.findViewById(ResourceHelper.getIdByName("q1login_pwd"));

        dropdownButton = view.findViewById(ResourceHelper.getIdByName("q1login_dropdown"));
        loginButton = view.findViewById(ResourceHelper.getIdByName("q1login_login"));
        registerLink = (TextView) view.findViewById(ResourceHelper.getIdByName("q1login_register"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        dropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHistoryPopup();
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegisterAccount(true);
            }
        });

        // This runs after every listener is set, so the page opens with history entry 0 already in
        // both inputs.
        fillLastAccount();
    }

    /**
     * With no stored history this returns at once, so an empty popup is never built or shown.
     */
    private void toggleHistoryPopup() {
        if (!hasAccountHistory()) {
            return;
        }

        // The popup, and the history list handed to its adapter, are made only on the first call
        // and reused by every later toggle.
        if (historyPopup == null) {
            historyPopup = createHistoryPopup();
        }

        if (historyPopup.isShowing()) {
            historyPopup.dismiss();
        } else {
            // The popup is anchored to the account field's parent view, offset 0 pixels across and
            // 4 pixels down.
            historyPopup.showAsDropDown((View) accountInput.getParent(), 0, 4);
        }
    }

    private boolean hasAccountHistory() {
        return !AccountHistoryDao.getInstance().getAll().isEmpty();
    }

    /**
     * The history layout's root is cast to ListView, so that layout must have a ListView at its
     * root; the adapter gets every stored history entry.
     */
    private PopupWindow createHistoryPopup() {
        ListView listView = (ListView) LayoutInflater.from(SdkInternal.getInstance().getContext()).inflate(
                ResourceHelper.getLayoutId("q1_layout_account_history"), null);

        AccountHistoryAdapter adapter = new AccountHistoryAdapter(AccountHistoryDao.getInstance().getAll());
        // Deleting an entry only closes the popup; the next drop-down click reuses this same popup
        // and adapter.
        adapter.setOnAccountDeleteListener(new AccountHistoryAdapter.OnAccountDeleteListener() {
            @Override
            public void onAccountDelete(AccountHistory history) {
                dismissHistoryPopup();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry copies its account name and decoded password into the inputs
                // and closes the popup; a null item changes nothing.
                AccountHistory history = (AccountHistory) parent.getAdapter().getItem(position);
                if (history != null) {
                    accountInput.setText(history.getAccount());
                    passwordInput.setText(ByteEncoder.decode(history.getPassword()));
                    dismissHistoryPopup();
                }
            }
        });

        // The width is read from the password input only when the popup is first built, so a later
        // change in that input's size does not resize the popup.
        PopupWindow popupWindow = new PopupWindow(listView, passwordInput.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.measure(0, 0);

        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    private void dismissHistoryPopup() {
        if (historyPopup != null && historyPopup.isShowing()) {
            historyPopup.dismiss();
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, each with its own toast:
     * empty account, account shorter than 4 characters, account rejected by
     * DeviceUtils.isValidUsername, empty password, then password shorter than 6 characters. For
     * example, "abc" fails on length and never reaches the username or password checks.
     */
    private void attemptLogin() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(account)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_UserInfo"));
            return;
        }

        if (account.length() < 4) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_UserInfo_Edit"));
            return;
        }

        if (!DeviceUtils.isValidUsername(account)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_Account_Error"));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo"));
            return;
        }

        // The six-character minimum is skipped in debug mode, so a debug build can submit a
        // one-character password.
        if (!SdkInternal.getInstance().isDebug() && password.length() < 6) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Tips_PWInfo_Eidt"));
            return;
        }

        // This is reached only after every check passes; the raw input text is sent, and false is
        // passed as the last argument.
        AccountApi.login(account, password, new DismissLoadingHandler(), getHelper(),false);
    }

    /**
     * Takes element 0 of the stored history as the entry to show; with an empty history both
     * fields keep their layout contents.
     */
    private void fillLastAccount() {
        List<AccountHistory> lastLogins = AccountHistoryDao.getInstance().getAll();
        if (!lastLogins.isEmpty()) {
            accountInput.setText(lastLogins.get(0).getAccount());
            passwordInput.setText(ByteEncoder.decode(lastLogins.get(0).getPassword()));
            // Puts the cursor after the filled-in name, so typing continues at its end.
            accountInput.setSelection(accountInput.getText().length());
        }
    }

    /**
     * The popup is closed after the base release, so it does not stay on screen after this page is
     * released.
     */
    @Override
    public void releaseHelper() {
        super.releaseHelper();
        dismissHistoryPopup();
    }

    @Override
    public int getTitleResId() {
        return ResourceHelper.getStringId("q1_action_login_short");
    }

    @Override
    public boolean isCloseVisible() {

        return false;
    }

    @Override
    protected void onBackClicked() {
        // the page to go back to depends on the configured login type
        int loginType = AppConfig.getLoginType();

        // Login types 2, 3 and 4 each go back to their own entry page; any other value goes to the
        // default entry.
        if(loginType == 2){
            DialogManager.showLoginEntry();
        }else if(loginType == 3) {
            DialogManager.showKoreaEntry();
        }else if(loginType == 4) {
            DialogManager.showLoginTosEntry();
        }else {
            DialogManager.showEntry();
        }
    }
}
