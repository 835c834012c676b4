/*
 * Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (not available here).
 * logInWithReadPermissions starts the login screen: startActivityForResult(intent, REQUEST_CODE)
 * on the given Activity, the intent having action ACTION_LOGIN and the asked permissions in the
 * string-list extra EXTRA_PERMISSIONS. There is no real screen behind it: when that request
 * code's result is forwarded to the CallbackManager, the login ends the way a test's own call set
 * it beforehand, whatever the result code:
 *   - setNextLoginResult(token): success; the token becomes AccessToken's current token;
 *   - setNextLoginError(exception): onError with it;
 *   - nothing set: onCancel, which is what a user closing the login screen gives.
 * The set outcome is used up by that one result. Nobody is signed in unless a test gives a token.
 * logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 0xFB01;
    public static final String ACTION_LOGIN = "com.facebook.login.stub.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";

    private static LoginManager instance;
    private static AccessToken nextToken;
    private static FacebookException nextError;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the next login the user completes signs in with this token. */
    public static synchronized void setNextLoginResult(AccessToken token) {
        nextToken = token;
        nextError = null;
    }

    /** Test hook: the next login fails with this error. */
    public static synchronized void setNextLoginError(FacebookException error) {
        nextError = error;
        nextToken = null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> finishLogin(callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared; the Facebook SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private static void finishLogin(FacebookCallback<LoginResult> callback) {
        AccessToken token;
        FacebookException error;
        synchronized (LoginManager.class) {
            token = nextToken;
            error = nextError;
            nextToken = null;
            nextError = null;
        }
        if (error == null && token != null) {
            AccessToken.setCurrentAccessToken(token);
        }
        CallbackManagerImpl.deliver(callback, token == null ? null : new LoginResult(token), error);
    }
}
