/*
 * Robolectric tests that drive the SDK's account flows from the Q1PlatformSDK entry points through
 * its dialogs, the way a user would. Helpers find views by resource name in the top dialog, type
 * into them, click, and idle the main looper. BackendStandIn records every request and supplies
 * the SMS and e-mail codes it sent. Each test starts signed out with login type 1 and a saved copy
 * of the game's meta-data. The After step clears the pages, logs out, drops the listener and
 * restores that copy, so a test may change the meta-data freely.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.ResultPrefs;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.stubserver.BackendStandIn;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Account jobs from Q1PlatformSDK through the SDK's dialogs, driven as a user would. */
public class AccountJobsTest extends SdkTestBase {

    /** What the game's login callback heard, in order. */
    static final class Game implements IQ1SdkLoginCallback {
        /**
         * Each entry is "login:<userId>" or "error:<code>:<message>", in the order the callbacks
         * arrived, so a test can assert exact sequences.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Holds the last user logged in; tests wait for it to become non-null to know a login has
         * finished.
         */
        Q1UserInfo user;

        @Override
        public void onLogin(Q1UserInfo info) {
            user = info;
            events.add("login:" + info.getUserId());
        }

        @Override
        public void onError(int code, String message) {
            events.add("error:" + code + ":" + message);
        }
    }

    private Bundle metaBefore;

    @Before
    public void startSignedOut() {
        Q1PlatformSDK.init(activity);
        // Idling runs anything init posted to the main looper before the logout below.
        idle();
        // This is a copy, not a reference, because tests write into the live meta-data bundle;
        // signOutAndRestore puts this copy back.
        metaBefore = new Bundle(gameMetaData());
        Q1PlatformSDK.logout();
        // Clears any Google account and Facebook result still queued, so a sign-in screen returns
        // only what the running test sets.
        GoogleSignIn.setNextSignInAccount(null);
        LoginManager.setNextLoginResult(null);
        // Login type 1 makes login open EntryPage, as the first test's table checks.
        gameMetaData().putInt("Q1_LOGIN_TYPE", 1);
    }

    @After
    public void signOutAndRestore() {
        // Pages are cleared before the logout, so no dialog from a failed test stays on the stack
        // for the next one.
        DialogManager.clearPages();
        Q1PlatformSDK.logout();
        Q1PlatformSDK.setQ1SDKListener(null);
        gameMetaData().clear();
        gameMetaData().putAll(metaBefore);
    }

    private void installPlayServices() {
        // Registering the Play services package lets googleLogin reach the sign-in screen; before
        // it is installed, the Google test gets error 2003.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    /** The class of the page in the dialog on top, or null when no page shows. */
    private String pageName() {
        // An empty stack and a top dialog that is not showing both count as no page.
        Dialog top = DialogManager.dialogStack.isEmpty() ? null : DialogManager.dialogStack.peek();
        if (top == null || !top.isShowing()) {
            return null;
        }
        ViewGroup content = top.findViewById(android.R.id.content);
        // The page object is the tag of the content's first child, and its simple class name is
        // what tests compare, e.g. "EntryPage".
        return content.getChildAt(0).getTag().getClass().getSimpleName();
    }

    private void awaitPage(String name) {
        // Polls until the named page is on top, for pages that open only after a server reply.
        await(() -> name.equals(pageName()));
    }

    private <T extends View> T view(String name) {
        // Searches only the top dialog; a missing view fails with the resource name as the
        // message.
        T found = DialogManager.dialogStack.peek().findViewById(ResourceHelper.getIdByName(name));
        assertNotNull(name, found);
        return found;
    }

    private String text(String name) {
        return this.<TextView>view(name).getText().toString();
    }

    private void type(String name, String text) {
        // setText fires text watchers, so typing into a VerificationCodeView delivers the code
        // just as keyboard input would.
        this.<TextView>view(name).setText(text);
    }

    /** Types each (field, text) pair, then clicks the button. */
    private void submit(String button, String... fieldsAndTexts) {
        // Arguments are read in pairs, so their count must be even: submit("b", "f1", "t1", "f2",
        // "t2") types t1 into f1 and t2 into f2, then clicks b.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            type(fieldsAndTexts[i], fieldsAndTexts[i + 1]);
        }
        click(button);
    }

    private void click(String name) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // an unwired button; idle then runs whatever the click posted.
        assertTrue(name, view(name).performClick());
        idle();
    }

    private static int count(String path) {
        int n = 0;
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) {
            // Matches by suffix, so a bare command name works as the path, and every request
            // recorded during the test is counted.
            n += r.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** The named parameters of the newest request to the path, joined by "|". */
    private static String sent(String path, String... params) {
        List<String> values = new ArrayList<>();
        for (String param : params) {
            // A parameter the request lacks is joined as "null": with only a=1 sent, sent("P",
            // "a", "b") gives "1|null".
            values.add(BackendStandIn.last(path).params.get(param));
        }
        return String.join("|", values);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(String name) {
        // Resolves the string the SDK itself shows, so assertions hold whatever the wording is.
        return activity.getString(ResourceHelper.getStringId(name));
    }

    private void login(Game game) {
        Q1PlatformSDK.login(game);
        idle();
    }

    private void userCentre() {
        Q1PlatformSDK.showUserCenter();
        idle();
    }

    /** Logs in through the entry page's login button and the account page. */
    private Game accountLogin(String account, String password) {
        Game game = new Game();
        login(game);
        click("q1entry_login");
        submit("q1login_login", "q1login_account", account, "q1login_pwd", password);
        // Waits for the first event of either kind, leaving the caller to check whether it was a
        // login or an error.
        await(() -> !game.events.isEmpty());
        return game;
    }

    private Game guest() {
        Game game = new Game();
        Q1PlatformSDK.guestLogin(game);
        // guestLogin opens no dialog, so the test waits only until the user is set.
        await(() -> game.user != null);
        return game;
    }

    /** Ends the screen the SDK started for a result (a sign-in) with this result code. */
    private int finishStartedScreen(int resultCode) {
        // Takes the next screen the test activity started for a result and returns its request
        // code, so a test can check which screen was used.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        // The result goes back through forwardResult with the screen's request code and no data
        // intent.
        forwardResult(started.requestCode, resultCode, null);
        return started.requestCode;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void loginDialogsEntryPageAccountLoginAutoLoginSwitchHistoryAndClose() {
        // These are parallel arrays: login type i must open page i, e.g. type 3 opens
        // KoreaEntryPage. One Game is reused, and none of the four logins adds an event.
        int[] types = {3, 4, 1, 2};
        String[] pages = {"KoreaEntryPage", "LoginTosEntryPage", "EntryPage", "LoginEntryPage"};
        Game game = new Game();
        for (int i = 0; i < types.length; i++) {
            gameMetaData().putInt("Q1_LOGIN_TYPE", types[i]);
            login(game);
            assertEquals(pages[i], pageName());
        }
        // Closing an entry page reports error 2002 with the cancel-login text, and it is the only
        // event after the loop.
        String cancel = "error:2002:" + string("q1_hint_cancel_login");
        click("q1toolbar_close");
        assertEquals(List.of(cancel), game.events);
        gameMetaData().putInt("Q1_LOGIN_TYPE", 1);
        login(game);
        // The account only has to exist before the login request, so adding it after the dialog
        // opens is fine.
        int user = BackendStandIn.addAccount("player1", "secret1");
        click("q1entry_login");
        submit("q1login_login", "q1login_account", "player1", "q1login_pwd", "secret1");
        await(() -> game.user != null);
        assertEquals(user, game.user.getUserId());
        // A successful login closes every page.
        assertNull(pageName());
        assertTrue(Q1PlatformSDK.sessionValid());

        // A session younger than a day: the auto-login page logs in after its countdown, without the server.
        Game auto = new Game();
        login(auto);
        assertEquals("AutoLoginPage", pageName());
        assertEquals("Welcome, player1", text("q1auto_account"));
        // Four seconds of looper time runs out the countdown. The count of 1 and the equal
        // sessions show that auto-login sent no second MUserLogOnV2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("login:" + user), auto.events);
        assertEquals(game.user.getSession(), auto.user.getSession());
        assertEquals(1, count("MUserLogOnV2"));
        assertNull(pageName());

        // Switch: the session is dropped; the account page is filled from the history table.
        Game other = new Game();
        login(other);
        // Switching drops the session before EntryPage shows, as the next two assertions check.
        click("q1auto_switch");
        assertEquals("EntryPage", pageName());
        assertFalse(Q1PlatformSDK.sessionValid());
        click("q1entry_login");
        // Both fields come prefilled with the last login's account and password.
        assertEquals("player1", text("q1login_account"));
        assertEquals("secret1", text("q1login_pwd"));
        // The fields are emptied first, so any values seen after the item click can only come from
        // the history dropdown.
        submit("q1login_dropdown", "q1login_account", "", "q1login_pwd", "");
        ListView history = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        // Clicks row 0 of the popup's ListView, which is the saved player1 entry.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        assertEquals("player1", text("q1login_account"));
        assertEquals("secret1", text("q1login_pwd"));

        // Back to the entry page and close it: the game hears of the cancel.
        click("q1toolbar_back");
        click("q1toolbar_close");
        // Only the Game of this last login hears the cancel; the earlier Games keep their own
        // events.
        assertEquals(List.of(cancel), other.events);
        assertNull(pageName());
    }

    @Test
    public void registerByNameThenLogInAndByPhoneWithTheSmsCode() {
        Game game = new Game();
        login(game);
        click("q1entry_register");
        assertEquals("RegisterAccountPage", pageName());
        // The name is checked with the server before SetPasswordPage2 opens, so the page has to be
        // awaited rather than asserted at once.
        submit("q1register_confirm", "q1register_account", "newbie1");
        awaitPage("SetPasswordPage2");
        submit("q1register_confirm", "q1register_pwd", "secret1", "q1register_pwd1", "secret1");
        await(() -> game.user != null);
        // Registration and the login after it both carry the chosen name.
        assertEquals("newbie1", sent("MUserRegisterV2", "username"));
        assertEquals("newbie1", sent("MUserLogOnV2", "username"));
        assertFalse(Q1PlatformSDK.visitor());

        // A visitor upgrades from the user centre by phone: SMS code, then a password, then login.
        Game visitor = guest();
        // The user centre is opened for a guest session, so its upgrade button leads to phone
        // registration.
        userCentre();
        click("btn_user_center_update_account");
        assertEquals("PhoneRegisterPage", pageName());
        this.<CheckBox>view("q1agreement_check").setChecked(true);
        submit("q1register_request_captcha", "q1register_mobile", "13800000001");
        awaitPage("PhoneConfirmPage");
        // sentCode returns the code BackendStandIn recorded for that phone, so the real code is
        // entered.
        submit("q1phoneconfirm_confirm", "q1phoneconfirm_code", BackendStandIn.sentCode("13800000001"));
        awaitPage("SetPasswordPage");
        submit("q1register_confirm", "q1register_pwd", "secret2", "q1register_pwd1", "secret2");
        // Two events: the guest login, then the login as the upgraded account.
        await(() -> visitor.events.size() == 2);
        // The phone number becomes the login name.
        assertEquals("13800000001", sent("MUserLogOnV2", "username"));
        assertEquals("login:" + visitor.user.getUserId(), visitor.events.get(1));
        assertFalse(Q1PlatformSDK.visitor());
        assertNull(pageName());
    }

    @Test
    public void quickStartButtonsLogInTheDevicesVisitor() {
        Game game = new Game();
        login(game);
        click("q1entry_quickstart");
        await(() -> game.user != null);
        // Quick start logs in with an empty username and gives a visitor session.
        assertEquals("", sent("MUserLogOnV2", "username"));
        assertTrue(Q1PlatformSDK.visitor());
        assertNull(pageName());

        // The terms page lets the guest in only once its terms box is ticked.
        Q1PlatformSDK.logout();
        gameMetaData().putInt("Q1_LOGIN_TYPE", 4);
        Game tos = new Game();
        login(tos);
        click("q1_btn_guest_login");
        // With the terms box unticked, a hint toast appears and there is still only the one
        // earlier login request.
        assertEquals(string("q1_str_tos_hint"), toast());
        assertEquals(1, count("MUserLogOnV2"));
        this.<CheckBox>view("q1_cb_tos").setChecked(true);
        click("q1_btn_guest_login");
        await(() -> tos.user != null);
        // On the same device, the same visitor user id comes back as from quick start above.
        assertEquals(game.user.getUserId(), tos.user.getUserId());
        assertTrue(Q1PlatformSDK.visitor());
    }

    @Test
    public void googleLoginSignsInTheGivenAccountThroughTheActivityResult() {
        // Play services are not installed yet, so googleLogin fails at once with 2003 "Failure".
        gameMetaData().putString("Q1_Google_Client_Id", "google-client");
        Game missing = new Game();
        Q1PlatformSDK.googleLogin(missing);
        idle();
        assertEquals(List.of("error:2003:Failure"), missing.events);

        installPlayServices();
        GoogleSignIn.setNextSignInAccount(new GoogleSignInAccount("g-1", "g1@example.com", "id-token"));
        Game game = new Game();
        Q1PlatformSDK.googleLogin(game);
        idle();
        // 8736 is the request code the SDK starts the Google sign-in screen with.
        assertEquals(8736, finishStartedScreen(Activity.RESULT_OK));
        await(() -> game.user != null);
        // UserType 2 with APPID taken from the Google client id meta-data, and Token and OpenID
        // taken from the signed-in account.
        assertEquals("2|google-client|id-token|g-1", sent("MGJUserLogOn", "UserType", "APPID", "Token", "OpenID"));
        assertEquals(1, game.user.getLoginType());
        assertEquals("g1@example.com", Q1PlatformSDK.getEmail());

        // Nobody picked in the sign-in screen: a cancel, and no server login.
        Q1PlatformSDK.logout();
        Game cancelled = new Game();
        Q1PlatformSDK.googleLogin(cancelled);
        idle();
        finishStartedScreen(Activity.RESULT_CANCELED);
        assertEquals(List.of("error:2002:Cancel"), cancelled.events);
        // Still 1: the cancelled sign-in sent no second login.
        assertEquals(1, count("MGJUserLogOn"));
    }

    @Test
    public void facebookLoginEndsThroughTheActivityResult() throws Exception {
        gameMetaData().putString("com.facebook.sdk.ApplicationId", "fb123");
        GraphRequest.putUser("fb-1", new JSONObject().put("email", "fb1@example.com"));
        LoginManager.setNextLoginResult(new AccessToken("fb-token", "fb-1", Long.MAX_VALUE));
        Game game = new Game();
        Q1PlatformSDK.facebookLogin(game);
        idle();
        // Nothing is reported until the Facebook screen returns its result.
        assertTrue(game.events.isEmpty());
        finishStartedScreen(Activity.RESULT_OK);
        await(() -> game.user != null);
        // UserType 1 with APPID taken from com.facebook.sdk.ApplicationId, and Token and OpenID
        // taken from the access token.
        assertEquals("1|fb123|fb-token|fb-1", sent("MGJUserLogOn", "UserType", "APPID", "Token", "OpenID"));
        assertEquals("fb1@example.com", Q1PlatformSDK.getEmail());

        // Closing the Facebook screen: a cancel.
        Q1PlatformSDK.logout();
        Game cancelled = new Game();
        Q1PlatformSDK.facebookLogin(cancelled);
        idle();
        finishStartedScreen(Activity.RESULT_CANCELED);
        assertEquals(List.of("error:2002:Cancel"), cancelled.events);
    }

    @Test
    public void visitorBindsGoogleAndFacebookAndForceReplacesATakenGoogleAccount() {
        gameMetaData().putString("Q1_Google_Client_Id", "google-client");
        installPlayServices();
        // Collects the "<UserType>:<open id>" strings the SDK reports, e.g. "2:g-1" for Google and
        // "1:fb-1" for Facebook.
        List<String> bound = new ArrayList<>();
        Q1PlatformSDK.setQ1SDKListener(new Q1SDKListener() {
            @Override
            public void onBindSuccess(String openInfo) {
                bound.add(openInfo);
            }
        });

        Game notVisitor = new Game();
        // A signed-out, non-visitor caller is refused at once with code -1, and no bind request is
        // sent.
        Q1PlatformSDK.userBind(1, notVisitor);
        assertEquals(List.of("error:-1:Your account isn't a visitor!"), notVisitor.events);
        assertNull(BackendStandIn.last("MGJUserBind"));

        // Google, with the game's callback.
        Game first = guest();
        GoogleSignIn.setNextSignInAccount(new GoogleSignInAccount("g-1", "g1@example.com", "id-token"));
        Game binding = new Game();
        Q1PlatformSDK.userBind(1, binding);
        idle();
        finishStartedScreen(Activity.RESULT_OK);
        await(() -> binding.user != null);
        // Binding keeps the visitor's user id.
        assertEquals(first.user.getUserId(), binding.user.getUserId());
        assertEquals(List.of("2:g-1"), bound);

        // Facebook, without a callback: the registered login callback hears of it.
        Q1PlatformSDK.logout();
        Game second = guest();
        LoginManager.setNextLoginResult(new AccessToken("fb-token", "fb-1", Long.MAX_VALUE));
        // With no callback given, the result goes to the Game that guest() registered.
        Q1PlatformSDK.userBind(2);
        idle();
        finishStartedScreen(Activity.RESULT_OK);
        // Two events: the guest login, then the login after the bind.
        await(() -> second.events.size() == 2);
        assertEquals("login:" + second.user.getUserId(), second.events.get(1));
        assertEquals("1:fb-1", bound.get(1));

        // Any other type opens the options page; its Google account is taken, so the user confirms
        // the replace with the code shown.
        Q1PlatformSDK.logout();
        Game third = guest();
        // Type 3 is neither 1 nor 2, so the options page opens instead of a sign-in.
        Q1PlatformSDK.userBind(3);
        idle();
        assertEquals("VisitorLoginOptionsPage", pageName());
        GoogleSignIn.setNextSignInAccount(new GoogleSignInAccount("g-1", "g1@example.com", "id-token"));
        click("q1visitorhint_google");
        finishStartedScreen(Activity.RESULT_OK);
        awaitPage("VisitorBindedHintPage");
        // The first bind request carries no IsReplace; the server reports the account as taken and
        // the hint page opens.
        assertNull(BackendStandIn.last("MGJUserBind").params.get("IsReplace"));
        click("q1visitorhint_confirm");
        assertEquals("VerificationPage", pageName());
        // Copies the shown code into the code view, whose watcher submits it once 4 digits are in.
        type("q1_verification_code_view", text("q1_verification_text_view"));
        await(() -> third.events.size() == 2);
        // The confirmed replace sends the bind again with IsReplace=1.
        assertEquals("1", sent("MGJUserBind", "IsReplace"));
        assertEquals("login:" + third.user.getUserId(), third.events.get(1));
        assertEquals("2:g-1", bound.get(2));
        assertNull(pageName());
    }

    @Test
    public void userCentreBindsPhoneAndEmailChecksRealNameChangesPasswordAndSwitches() {
        int user = BackendStandIn.addAccount("player2", "secret1");
        accountLogin("player2", "secret1");
        userCentre();
        // The current account is shown by its numeric user id, not by its name.
        assertEquals("Current account: " + user, text("login_account_text"));

        click("btn_user_center_bind_phone");
        submit("q1bind_phone_request_captcha", "q1bind_mobile", "13900000002");
        awaitPage("BindPhoneConfirmPage");
        // On this page the confirm button has the request-captcha id; the page closes once the
        // bind succeeds.
        submit("q1bind_phone_request_captcha", "q1phoneconfirm_code", BackendStandIn.sentCode("13900000002"));
        await(() -> !"BindPhoneConfirmPage".equals(pageName()));
        userCentre();
        assertEquals(string("q1_binding_phone_true"), text("btn_user_center_bind_phone"));
        assertEquals(string("q1_title_binding_email"), text("btn_user_center_bind_email"));

        // E-mail: the code is sent, sent again, and the newest one binds it.
        click("btn_user_center_bind_email");
        submit("q1bind_email_request_captcha", "q1bind_email", "p2@example.com");
        awaitPage("BindEmailConfirmPage");
        // Resend triggers a second code request, and sentCode then returns the newer code, which
        // must be the one that binds.
        click("q1bindemailconfirm_resend");
        await(() -> count("MBindEmailVerifyCode") == 2);
        // Idling lets the resend reply be handled before confirming.
        idle();
        submit("q1bind_email_request_captcha", "q1emailconfirm_code", BackendStandIn.sentCode("p2@example.com"));
        await(() -> !"BindEmailConfirmPage".equals(pageName()));
        userCentre();
        assertEquals(string("q1_binding_email_true"), text("btn_user_center_bind_email"));
        assertEquals(string("q1_binding_phone_true"), text("btn_user_center_bind_phone"));

        click("btn_user_center_author");
        submit("q1idauth_confirm", "q1idauth_name", "Kim", "q1idauth_id", "110101199001011234");
        await(() -> pageName() == null);
        userCentre();
        assertEquals(string("q1_binding_id_card_true"), text("btn_user_center_author"));

        click("btn_user_center_set_pwd");
        submit("q1Change_confirm", "q1Change_old_pwd", "secret1", "q1Change_new_pwd", "secret9",
                "q1Change_new_pwd1", "secret9");
        awaitPage("UserCenterPage");
        // After a password change the user centre returns with the success toast.
        assertEquals(string("q1_Tips_change_pwd_success"), toast());

        // A registered account switches through the account page, which now holds the new password.
        click("btn_user_center_update_account");
        assertEquals("AccountLoginPage", pageName());
        // The account page already holds secret9, so the new password was saved for the next
        // login.
        assertEquals("secret9", text("q1login_pwd"));
    }

    @Test
    public void idAuthPromptsForTheRealNameAndIsIdAuthFollowsIt() {
        BackendStandIn.addAccount("player3", "secret1");
        accountLogin("player3", "secret1");
        assertFalse(Q1PlatformSDK.isIdAuth());
        Q1PlatformSDK.idAuth(false);
        idle();
        assertEquals("IdAuthPage", pageName());
        // With idAuth(false) the close button is invisible; with idAuth(true) below, the page can
        // be closed.
        assertEquals(View.INVISIBLE, view("q1toolbar_close").getVisibility());
        submit("q1idauth_confirm", "q1idauth_name", "Kim", "q1idauth_id", "110101199001011234");
        await(() -> pageName() == null);
        assertTrue(Q1PlatformSDK.isIdAuth());

        // The status comes back from the server on the next login.
        Q1PlatformSDK.logout();
        // Logout clears the status on the device, and it comes back only with the next login's
        // reply.
        assertFalse(Q1PlatformSDK.isIdAuth());
        accountLogin("player3", "secret1");
        assertTrue(Q1PlatformSDK.isIdAuth());
        Q1PlatformSDK.idAuth(true);
        idle();
        click("q1toolbar_close");
        assertNull(pageName());
    }

    @Test
    public void logoutClearsTheUserTheRoleRecordAndBothSignIns() {
        gameMetaData().putString("Q1_Google_Client_Id", "google-client");
        installPlayServices();
        LoginManager.setNextLoginResult(new AccessToken("fb-token", "fb-1", Long.MAX_VALUE));
        Game game = new Game();
        Q1PlatformSDK.facebookLogin(game);
        idle();
        finishStartedScreen(Activity.RESULT_OK);
        GoogleSignIn.setNextSignInAccount(new GoogleSignInAccount("g-1", "g1@example.com", "id-token"));
        Q1PlatformSDK.googleLogin(game);
        idle();
        finishStartedScreen(Activity.RESULT_OK);
        await(() -> game.events.size() == 2);
        // 42 is the record id kept in ResultPrefs; logout must reset it to 0.
        Q1PlatformSDK.roleLogin(5, 42, "guild", 7, "stage");
        assertEquals(42, ResultPrefs.getRecordId());
        assertTrue(Q1PlatformSDK.sessionValid());

        Q1PlatformSDK.logout();
        assertFalse(Q1PlatformSDK.sessionValid());
        // The user id text resets to "0".
        assertEquals("0", UserInfoStore.getInstance().getUserIdText());
        assertEquals(0, ResultPrefs.getRecordId());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals("", Q1PlatformSDK.getEmail());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void accountPasswordPhoneAndEmailFieldsAreCheckedBeforeAnyRequest() {
        login(new Game());
        click("q1entry_login");
        // Each row holds the account, the password and the key of the expected toast, e.g. the
        // hyphen in "ab-cd" gives Q1_Tips_Account_Error and the 5-character "12345" gives
        // Q1_Tips_PWInfo_Eidt.
        String[][] logins = {{"", "secret1", "Q1_Tips_UserInfo"}, {"abc", "secret1", "Q1_Tips_UserInfo_Edit"},
                {"ab-cd", "secret1", "Q1_Tips_Account_Error"}, {"abcd", "", "Q1_Tips_PWInfo"},
                {"abcd", "12345", "Q1_Tips_PWInfo_Eidt"}};
        Q1PlatformSDK.setDebug(false);   // debug mode lets short passwords through
        try {
            for (String[] c : logins) {
                submit("q1login_login", "q1login_account", c[0], "q1login_pwd", c[1]);
                // The key is the assertion message, so a failure names the case.
                assertEquals(c[2], string(c[2]), toast());
            }
        } finally {
            // Debug is switched back on in finally, so even a failing case leaves debug on.
            Q1PlatformSDK.setDebug(true);
        }
        // None of the refused cases reached the server.
        assertEquals(0, count("MUserLogOnV2"));

        click("q1login_register");
        // 31 characters gives the length toast, and no name-check request is sent.
        submit("q1register_confirm", "q1register_account", "a234567890123456789012345678901");
        assertEquals(string("Q1_Tips_UserInfo_Edit"), toast());
        assertEquals(0, count("MCheckUserNameExists"));
        submit("q1register_confirm", "q1register_account", "newbie2");
        awaitPage("SetPasswordPage2");
        // A 5-character password, an empty confirmation and a mismatch, each stopped before
        // MUserRegisterV2 is sent.
        String[][] passwords = {{"12345", "12345", "Q1_Tips_PWInfo_Eidt2"}, {"secret1", "", "Q1_Tips_PWInfo_Eidt1"},
                {"secret1", "secret2", "Q1_Tips_PWInfo_Equals"}};
        for (String[] c : passwords) {
            submit("q1register_confirm", "q1register_pwd", c[0], "q1register_pwd1", c[1]);
            assertEquals(c[2], string(c[2]), toast());
        }
        assertEquals(0, count("MUserRegisterV2"));

        DialogManager.clearPages();
        BackendStandIn.addAccount("player4", "secret1");
        accountLogin("player4", "secret1");
        userCentre();
        click("btn_user_center_bind_phone");
        // A ten-digit number gives the phone length toast.
        submit("q1bind_phone_request_captcha", "q1bind_mobile", "1390000000");
        assertEquals(string("Q1_Tips_PhoneRegister_len"), toast());
        userCentre();
        click("btn_user_center_bind_email");
        // "p4@example" fails the e-mail check before any code is sent.
        submit("q1bind_email_request_captcha", "q1bind_email", "p4@example");
        assertEquals(string("Q1_Tips_binding_email_check"), toast());
        assertEquals(0, count("MBindPhoneVerifyCode") + count("MBindEmailVerifyCode"));

        // A real-name id under 15 characters is refused before the bind request; a full one binds.
        userCentre();
        click("btn_user_center_bind_phone");
        submit("q1bind_phone_request_captcha", "q1bind_mobile", "13900000004");
        awaitPage("BindPhoneConfirmPage");
        String code = BackendStandIn.sentCode("13900000004");
        // A 5-character id with a valid code still gets the id toast, and no MBindPhone is sent.
        submit("q1bind_phone_request_captcha", "q1phoneconfirm_code", code, "q1bindphone_idauth_id", "12345");
        assertEquals(string("q1_Tips_id_card_number_check"), toast());
        submit("q1bind_phone_request_captcha", "q1bindphone_idauth_id", "110101199001011234");
        await(() -> !"BindPhoneConfirmPage".equals(pageName()));
        assertEquals(1, count("MBindPhone"));
        // The full 18-character id is sent as IDCardNO.
        assertEquals("110101199001011234", sent("MBindPhone", "IDCardNO"));
    }

    @Test
    public void serverRefusalsReachTheGameOrTheUserWithTheirMessage() {
        // An open login the server refuses reaches the game's onError with the command's message.
        gameMetaData().putString("Q1_Google_Client_Id", "google-client");
        installPlayServices();
        // With an empty open id, the server refuses the login with code 0, and the game hears the
        // Q1_Resp_Common_0 text.
        GoogleSignIn.setNextSignInAccount(new GoogleSignInAccount("", "x@example.com", "id-token"));
        Game refused = new Game();
        Q1PlatformSDK.googleLogin(refused);
        idle();
        finishStartedScreen(Activity.RESULT_OK);
        await(() -> !refused.events.isEmpty());
        assertEquals(List.of("error:0:" + string("Q1_Resp_Common_0")), refused.events);
        assertFalse(Q1PlatformSDK.sessionValid());

        // A taken name is refused before the password page.
        BackendStandIn.addAccount("player5", "secret1");
        login(refused);
        click("q1entry_register");
        // The name check reports the name as taken, so the page stays and the Q1_Resp_Register_10
        // toast shows.
        submit("q1register_confirm", "q1register_account", "player5");
        await(() -> string("Q1_Resp_Register_10").equals(toast()));
        assertEquals("RegisterAccountPage", pageName());

        // A success reply without a session is a failed login only, and the account page stays.
        DialogManager.clearPages();
        // A scripted reply with code 1 and an empty session becomes error -1 with the
        // Q1_Resp_Login_N1 text.
        BackendStandIn.reply("MUserLogOnV2", 1, "{\"code\":1,\"session\":\"\",\"user\":5,\"non_kid\":0}");
        Game empty = accountLogin("player5", "secret1");
        assertEquals(List.of("error:-1:" + string("Q1_Resp_Login_N1")), empty.events);
        assertEquals("AccountLoginPage", pageName());

        // A wrong SMS code: the server's code-3 message, and the phone stays unbound.
        DialogManager.clearPages();
        accountLogin("player5", "secret1");
        userCentre();
        click("btn_user_center_bind_phone");
        submit("q1bind_phone_request_captcha", "q1bind_mobile", "13900000005");
        awaitPage("BindPhoneConfirmPage");
        // A wrong code brings the code-3 message, and the page stays open.
        submit("q1bind_phone_request_captcha", "q1phoneconfirm_code", "000000");
        await(() -> string("Q1_Resp_Common_3").equals(toast()));
        assertEquals("BindPhoneConfirmPage", pageName());
        userCentre();
        assertEquals(string("q1_title_binding_phone"), text("btn_user_center_bind_phone"));
    }

    @Test
    public void sessionLastsLessThanOneDay() throws Exception {
        BackendStandIn.addAccount("player6", "secret1");
        accountLogin("player6", "secret1");
        // Reflection reaches UserInfoStore's private preferences so the test can rewrite key "e",
        // a time in seconds against which the session's age is measured.
        java.lang.reflect.Field field = UserInfoStore.class.getDeclaredField("prefs");
        field.setAccessible(true);
        SharedPreferences prefs = (SharedPreferences) field.get(UserInfoStore.getInstance());
        long now = System.currentTimeMillis() / 1000;

        // 86340 s is 60 s under a day, so the session is still valid and login shows
        // AutoLoginPage.
        prefs.edit().putLong("e", now - 86340).commit();
        assertTrue(Q1PlatformSDK.sessionValid());
        login(new Game());
        assertEquals("AutoLoginPage", pageName());
        DialogManager.clearPages();

        // 86400 s is exactly a day, so the session is no longer valid and login falls back to
        // EntryPage; the limit is strict.
        prefs.edit().putLong("e", now - 86400).commit();
        assertFalse(Q1PlatformSDK.sessionValid());
        login(new Game());
        assertEquals("EntryPage", pageName());
    }
}
