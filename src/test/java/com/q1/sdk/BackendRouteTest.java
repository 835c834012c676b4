package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.stubserver.BackendStandIn;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.Q1PasswordInput;

import org.junit.After;
import org.junit.Test;

/**
 * The SDK in debug mode reaches the backend stand-in by the debug host names, and hands what it
 * answered to the game's login callback.
 */
public class BackendRouteTest extends SdkTestBase {

    /**
     * Keeps whichever callback fired. code is an Integer, so null means onError never ran.
     */
    static final class Received implements IQ1SdkLoginCallback {
        Q1UserInfo user;
        Integer code;
        String message;

        @Override
        public void onLogin(Q1UserInfo userInfo) {
            user = userInfo;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Clears the pages after each test, so find() in the next test never reads a dialog left open
     * by this one.
     */
    @After
    public void closePages() {
        DialogManager.clearPages();
    }

    /**
     * Looks the id up by name in the dialog on top of the page stack only.
     */
    private View find(String id) {
        Dialog top = DialogManager.dialogStack.peek();
        return top.findViewById(ResourceHelper.getIdByName(id));
    }

    @Test
    public void guestLoginGetsTheUserAndSessionTheStandInGave() {
        Q1PlatformSDK.init(activity);
        Received received = new Received();
        Q1PlatformSDK.guestLogin(received);
        // Login answers on another thread. Waiting for either callback keeps a failure from
        // hanging the test.
        await(() -> received.user != null || received.code != null);

        BackendStandIn.Recorded request = BackendStandIn.last("MUserLogOnV2");
        // Debug mode sends the request to the debug host name.
        assertEquals("login.4g.sdk-host.example:800", request.host);
        // A guest login sends an empty username.
        assertEquals("", request.params.get("username"));
        assertNull(received.code);
        // After reset the stand-in numbers accounts from 10001 and sessions from s-1.
        assertEquals(10001, received.user.getUserId());
        assertEquals("s-1", received.user.getSession());
    }

    @Test
    public void wrongPasswordInTheLoginPageGivesTheLocalisedRefusal() {
        Q1PlatformSDK.init(activity);
        Q1PlatformSDK.logout();   // a session another test left would open the auto-login page
        BackendStandIn.addAccount("player1", "secret1");
        Received received = new Received();
        // Without Q1_LOGIN_TYPE, login opens the login-choice page; its login button opens the account page.
        Q1PlatformSDK.login(received);
        // Runs posted UI work so the login-choice page exists before its button is searched.
        idle();
        find("btn_login").performClick();
        idle();
        ((EditText) find("q1login_account")).setText("player1");
        ((Q1PasswordInput) find("q1login_pwd")).setText("wrong-password");
        find("q1login_login").performClick();
        await(() -> received.user != null || received.code != null);

        assertNotNull(BackendStandIn.last("MUserLogOnV2"));
        assertNull(received.user);
        assertEquals(BackendStandIn.MISMATCH, (int) received.code);
        assertEquals(activity.getString(ResourceHelper.getStringId("Q1_Resp_Common_3")), received.message);
    }
}
