/*
 * Opens each SDK page through its DialogManager call after init and inspects the top of
 * DialogManager.dialogStack. A page is identified by the simple class name of the tag on the first
 * child of the dialog's content view. Its title is the q1toolbar_title text, compared with a
 * string resource found by name through ResourceHelper. Dialogs that are not pushed on the stack,
 * such as contact-us and the web dialog, are read from Robolectric's ShadowDialog instead.
 * closeDialogs empties the page stack and hides loading after each test, so one test's pages do
 * not sit under the next test's.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.handler.DefaultErrorHandler;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.Q1RechargeView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every page DialogManager can show, through the call the code makes, inflates its layout and shows its
 * title; the contact-us, loading and web dialogs and the recharge screen open with their layouts.
 */
public class PagesTest extends SdkTestBase {

    @After
    public void closeDialogs() {
        DialogManager.clearPages();
        DialogManager.hideLoading();
    }

    /**
     * Layout ids are looked up by name at run time through ResourceHelper, so the test refers to
     * views by their resource names as strings.
     */
    private View find(Dialog dialog, String id) {
        return dialog.findViewById(ResourceHelper.getIdByName(id));
    }

    private String text(String name) {
        return activity.getString(ResourceHelper.getStringId(name));
    }

    /** Runs the call, then checks the top page is the expected one, showing, with the given title (null: the layout's own). */
    private void showAndCheck(Runnable call, String page, String title) {
        call.run();
        idle();
        // peek gives the most recently pushed page. If the call opened nothing, the page left over
        // from the previous call would be checked, and the class-name assertion below would then
        // fail.
        Dialog dialog = DialogManager.dialogStack.peek();
        assertTrue(page, dialog.isShowing());
        // android.R.id.content holds the dialog's content view. Its child 0 is the root of the
        // inflated layout, and that root's tag carries the page object.
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page, content.getTag().getClass().getSimpleName());
        CharSequence shown = ((TextView) find(dialog, "q1toolbar_title")).getText();
        // When no title resource is given, only a non-empty title is required, for pages whose
        // title comes from their layout or their arguments.
        if (title == null) {
            assertFalse(page, shown.length() == 0);
        } else {
            assertEquals(page, text(title), shown.toString());
        }
    }

    /**
     * Invokes the first declared DialogManager method with this name as a static method (null
     * receiver). setAccessible is needed because these methods are not visible from this package.
     * Reflection failures become an AssertionError, and an unknown name fails with the name as its
     * message.
     */
    private static void callPackagePrivate(String name, Object... args) {
        for (java.lang.reflect.Method m : DialogManager.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                try {
                    m.setAccessible(true);
                    m.invoke(null, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void everyPageOpensWithItsTitle() {
        assertTrue(Q1PlatformSDK.init(activity));
        // The visitor hint page takes a recharge intent, built here with the same createIntent
        // call the recharge screen test uses.
        Intent recharge = Q1RechargeView.createIntent(1, "10001", "100", "item", "order-1", "sign");
        showAndCheck(() -> DialogManager.showVisitorHint(recharge), "VisitorHintPage", null);
        showAndCheck(() -> DialogManager.showVisitorBindedHint(true, "client-id", "token", "2", "openid"), "VisitorBindedHintPage", null);
        showAndCheck(() -> DialogManager.showVerification(true, "open-id", "token", "2", "payload"), "VerificationPage", "q1_tourist_binded_verify_code");
        showAndCheck(() -> DialogManager.showVisitorBindHint("1", "product", "100", "USD", "US", "ext", ""), "VisitorBindHintPage", null);
        showAndCheck(DialogManager::showVisitorLoginHint, "VisitorLoginHintPage", null);
        showAndCheck(DialogManager::showVisitorLoginOptions, "VisitorLoginOptionsPage", "q1_visitor_hint");
        showAndCheck(DialogManager::showEntry, "EntryPage", null);
        showAndCheck(DialogManager::showLoginEntry, "LoginEntryPage", "q1_label_login_choice");
        showAndCheck(DialogManager::showLoginTosEntry, "LoginTosEntryPage", "q1_label_login_choice");
        showAndCheck(DialogManager::showAutoLogin, "AutoLoginPage", null);
        showAndCheck(DialogManager::showUserCenter, "UserCenterPage", "q1_title_user_center");
        showAndCheck(DialogManager::showAccountLogin, "AccountLoginPage", "q1_action_login_short");
        showAndCheck(() -> DialogManager.showPhoneRegister(true), "PhoneRegisterPage", "q1_action_register_phone");
        showAndCheck(() -> DialogManager.showRegisterAccount(true), "RegisterAccountPage", "q1_action_register_account");
        showAndCheck(() -> DialogManager.showIdAuthClosable(true), "IdAuthPage", "q1_title_idauth");
        // The closable call and showIdAuth(false) both open IdAuthPage with the same title.
        showAndCheck(() -> DialogManager.showIdAuth(false), "IdAuthPage", "q1_title_idauth");
        showAndCheck(() -> DialogManager.showSetPassword("13800000000", "123456", 0, true), "SetPasswordPage", "q1_action_setpwd");
        showAndCheck(() -> DialogManager.showAccountSetPassword("player1", 1, false), "SetPasswordPage2", "q1_action_setpwd");
        showAndCheck(() -> callPackagePrivate("showPhoneCode", "13800000000", true), "PhoneConfirmPage", "q1_action_register_phone");
        showAndCheck(() -> callPackagePrivate("showNoRegister", "player1", true), "NoRegisterPage", null);
        showAndCheck(() -> DialogManager.showChangePassword("player1"), "ChangePasswordPage", "q1_action_changepwd");
        showAndCheck(DialogManager::showBindPhone, "BindPhonePage", "q1_title_binding_phone");
        showAndCheck(() -> DialogManager.showBindPhoneConfirm("13800000000"), "BindPhoneConfirmPage", "q1_title_binding_phone");
        showAndCheck(DialogManager::showBindEmail, "BindEmailPage", "q1_title_binding_email");
        showAndCheck(() -> DialogManager.showBindEmailConfirm("player@mail.example"), "BindEmailConfirmPage", "q1_title_binding_email");
        showAndCheck(DialogManager::showKoreaEntry, "KoreaEntryPage", "q1_label_login_choice");
        showAndCheck(() -> DialogManager.showProtocolPage("https://www.sdkvendor.example/sa/UserProtocol.html"), "UserProtocolPage", "q1_tos_title");
        // Quick-start login has no page of its own: it opens the phone register page.
        showAndCheck(DialogManager::showQuickStartLogin, "PhoneRegisterPage", "q1_action_register_phone");

        // The contact-us dialog opens from the login-choice page's link.
        showAndCheck(DialogManager::showLoginEntry, "LoginEntryPage", "q1_label_login_choice");
        // The click is made on the login-choice page just pushed. The contact dialog it opens is
        // then read as the latest dialog Robolectric saw, not from dialogStack.
        find(DialogManager.dialogStack.peek(), "tv_contact_us").performClick();
        idle();
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact.isShowing());
        assertEquals(text("q1_contact_us2"), ((TextView) find(contact, "q1toolbar_title")).getText().toString());
        assertFalse(((TextView) find(contact, "tv_service_mailbox")).getText().length() == 0);
        // The close button dismisses the dialog at once, with no idle needed before the check.
        find(contact, "q1toolbar_close").performClick();
        assertFalse(contact.isShowing());
    }

    @Test
    public void loadingWebDialogAndRechargeScreenOpen() {
        assertTrue(Q1PlatformSDK.init(activity));
        // Both calls use the one shared loadingDialog. The second call sets its text from the
        // Q1_Loading resource, which the next lines check.
        DialogManager.showLoading(new DefaultErrorHandler());
        DialogManager.showLoadingResId(ResourceHelper.getStringId("Q1_Loading"));
        assertTrue(DialogManager.loadingDialog.isShowing());
        assertEquals(text("Q1_Loading"), ((TextView) find(DialogManager.loadingDialog, "q1_loading")).getText().toString());
        DialogManager.hideLoading();

        // The web dialog uses its layout (its fallback would be the bare WebView with no progress bar).
        Q1PlatformSDK.openUrl("http://www.sdkvendor.example/notice.html");
        idle();
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web.isShowing());
        // A progress bar with this id exists only if the web dialog's layout was inflated.
        assertTrue(find(web, "q1dialog_web_progressbar") instanceof ProgressBar);
        // The WebView is placed as the first child of the q1dialog_webview container.
        assertTrue(((ViewGroup) find(web, "q1dialog_webview")).getChildAt(0) instanceof WebView);

        // The recharge screen goes through its full create, start and resume lifecycle with the
        // intent createIntent builds.
        Activity screen = Robolectric.buildActivity(Q1RechargeView.class,
                Q1RechargeView.createIntent(1, "10001", "100", "item", "order-1", "sign")).setup().get();
        idle();
        assertNotNull(screen.findViewById(ResourceHelper.getIdByName("webView1")));
        assertTrue(screen.findViewById(ResourceHelper.getIdByName("webView1")) instanceof WebView);
        // Starting the recharge screen sets the shared loadingDialog's text to Q1_Loading.
        assertEquals(text("Q1_Loading"), ((TextView) find(DialogManager.loadingDialog, "q1_loading")).getText().toString());
    }
}
