/*
 * Keeps the SDK's page dialogs as a stack in which only the top one is shown: showPage wraps each
 * new page in a PageDialog on the current activity, hides the previous top and pushes the new one,
 * popPage goes back one level and clearPages closes them all. The many show methods only build a
 * page from their arguments and hand it to showPage. A single loading dialog is kept apart from
 * the stack and reused while it is showing, and URLs open in a WebViewDialog that is not stacked
 * either. All state is static and shared by every page.
 */
package com.q1.sdk.ui;

import android.app.Dialog;
import android.content.Intent;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.handler.DefaultErrorHandler;

import java.util.Stack;

public class DialogManager {
    /**
     * The bottom is the first page opened and the top is the one on screen; lower dialogs stay in
     * the stack, dismissed, so popPage can show them again.
     */
    public static Stack<Dialog> dialogStack = new Stack<>();
    public static LoadingDialog loadingDialog;

    private static boolean hasMultiplePages() {
        return dialogStack.size() > 1;
    }

    /**
     * With one page or none, nothing happens, so back never leaves an empty screen here. Example:
     * the stack [entry, login] pops login, dismisses it and shows entry again.
     */
    public static void popPage() {
        if (hasMultiplePages()) {
            Dialog dialog = dialogStack.pop();
            dialog.dismiss();
            dialogStack.peek().show();
        }
    }

    /**
     * Dismisses from the top down and leaves the stack empty, so the next showPage starts a new
     * stack.
     */
    public static void clearPages() {
        while (!dialogStack.isEmpty()) {
            dialogStack.pop().dismiss();
        }
    }

    public static void showVisitorHint(Intent intent) {
        showPage(new VisitorHintPage(intent));
    }

    public static void showVisitorBindedHint(boolean result, String openId, String token, String type, String payload) {
        showPage(new VisitorBindedHintPage(result, openId, token, type, payload));
    }

    public static void showVerification(boolean result, String openId, String token, String type, String payload) {
        showPage(new VerificationPage(result, openId, token, type, payload));
    }

    public static void showVisitorBindHint(String type, String token, String result, String psd, String userName, String openId, String payload) {
        showPage(new VisitorBindHintPage(type, token, result, psd, userName, openId, payload));
    }

    public static void showVisitorLoginHint() {
        showPage(new VisitorLoginHintPage());
    }

    public static void showVisitorLoginOptions() {
        showPage(new VisitorLoginOptionsPage());
    }

    public static void showEntry() {
        showPage(new EntryPage());
    }

    public static void showLoginEntry() {
        showPage(new LoginEntryPage());
    }

    public static void showLoginTosEntry() {
        showPage(new LoginTosEntryPage());
    }

    public static void showAutoLogin() {
        showPage(new AutoLoginPage());
    }

    public static void showUserCenter() {
        showPage(new UserCenterPage(0, true));
    }

    public static void showAccountLogin() {
        showPage(new AccountLoginPage());
    }

    public static void showPhoneRegister(boolean quickStart) {
        showPage(new PhoneRegisterPage(quickStart));
    }

    public static void showRegisterAccount(boolean quickStart) {
        showPage(new RegisterAccountPage(quickStart));
    }

    public static void showQuickStartLogin() {
        showLoginPage(true);
    }


    /**
     * The config flag picks account registration over phone registration; quickStart passes
     * through unchanged.
     */
    static void showLoginPage(boolean quickStart) {
        if (AppConfig.isHideMobile()) {
            showRegisterAccount(quickStart);
        } else {
            showPhoneRegister(quickStart);
        }
    }

    public static void showIdAuthClosable(boolean dismissable) {
        showPage(new IdAuthPage(3, dismissable, true));
    }

    public static void showIdAuth(boolean dismissable) {
        showPage(new IdAuthPage(3, dismissable));
    }

    public static void showSetPassword(String phone, String code, int areaCode, boolean fromRegister) {
        showPage(new SetPasswordPage(phone, code, areaCode, fromRegister));
    }

    public static void showAccountSetPassword(String account, int bindType, boolean fromBind) {
        showPage(new SetPasswordPage2(account, bindType, fromBind));
    }

    /**
     * Order: the page is handed to its dialog first, the old top is dismissed but kept, then the
     * new dialog is linked to the page, pushed and shown. Example: after showEntry then
     * showLoginEntry the stack holds both, and only the login dialog is visible.
     */
    private static void showPage(BasePage page) {
        PageDialog dialog = new PageDialog(SdkInternal.getInstance().getActivity());
        dialog.showPage(page);
        if (!dialogStack.isEmpty()) {
            dialogStack.peek().dismiss();
        }
        page.setDialog(dialog);
        dialogStack.add(dialog);
        dialog.show();
    }

    /**
     * A loading dialog already on screen just gets the new listener. Otherwise a new one is
     * created, given the listener and shown, and it replaces the stored reference.
     */
    public static void showLoading(DefaultErrorHandler listener) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setListener(listener);
        } else {
            loadingDialog = new LoadingDialog(SdkInternal.getInstance().getActivity());
            loadingDialog.setListener(listener);
            loadingDialog.show();
        }
    }

    /**
     * Same reuse rule, but for a new dialog this method only sets the message and does not call
     * show itself.
     */
    public static void showLoadingResId(int strId) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.showMessage(strId);
        } else {
            loadingDialog = new LoadingDialog(SdkInternal.getInstance().getActivity());
            loadingDialog.showMessage(strId);
        }
    }

    /**
     * The reference is kept after dismiss, so the next call sees isShowing false and builds a new
     * dialog.
     */
    public static void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    static void showPhoneCode(String phone, boolean quickStart) {
        showPage(new PhoneConfirmPage(phone, quickStart));
    }

    static void showNoRegister(String accountName, boolean quickStart) {
        showPage(new NoRegisterPage(accountName, quickStart));
    }

    /**
     * Each call makes a new WebViewDialog. It never enters dialogStack, so popPage and clearPages
     * do not reach it.
     */
    public static void openUrl(String url) {
        new WebViewDialog(SdkInternal.getInstance().getActivity()).loadUrl(url);
    }

    public static void showChangePassword(String account) {
        showPage(new ChangePasswordPage(account, false));
    }

    public static void showBindPhone() {
        showPage(new BindPhonePage());
    }

    public static void showBindPhoneConfirm(String phone) {
        showPage(new BindPhoneConfirmPage(phone));
    }

    public static void showBindEmail() {
        showPage(new BindEmailPage());
    }

    public static void showBindEmailConfirm(String email) {
        showPage(new BindEmailConfirmPage(email));
    }

    public static void showKoreaEntry() {
        showPage(new KoreaEntryPage());
    }

    public static void showProtocolPage(String url) {
        showPage(new UserProtocolPage(url));
    }

}
