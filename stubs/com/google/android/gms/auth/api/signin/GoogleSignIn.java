/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (not
 * available here). Nobody is signed in until a sign-in gets an account from a test. There is no
 * real sign-in screen: when the result of the screen started from GoogleSignInClient's intent
 * comes back, getSignedInAccountFromIntent ends the sign-in the way a test's own call set it
 * beforehand, whatever the result intent holds:
 *   - setNextSignInAccount(account): that account, which also becomes the last signed-in account;
 *   - setNextSignInError(status): ApiException with that status;
 *   - nothing set: no account (a null result), which is what the caller takes for a user who
 *     left the account picker without choosing one.
 * The set outcome is used up by that one result. GoogleSignInClient.signOut forgets the last
 * signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private static GoogleSignInAccount lastSignedIn;
    private static GoogleSignInAccount nextAccount;
    private static Integer nextErrorStatus;

    private GoogleSignIn() {
    }

    /** Test hook: the next sign-in the user completes picks this account. */
    public static synchronized void setNextSignInAccount(GoogleSignInAccount account) {
        nextAccount = account;
        nextErrorStatus = null;
    }

    /** Test hook: the next sign-in fails with this status code. */
    public static synchronized void setNextSignInError(int statusCode) {
        nextErrorStatus = statusCode;
        nextAccount = null;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account;
        Integer errorStatus;
        synchronized (GoogleSignIn.class) {
            account = nextAccount;
            errorStatus = nextErrorStatus;
            nextAccount = null;
            nextErrorStatus = null;
            if (account != null) {
                lastSignedIn = account;
            }
        }
        if (errorStatus != null) {
            return Task.forException(new ApiException(errorStatus, "sign-in failed"));
        }
        // With nothing set the task holds a null account; the real GoogleSignIn fails it with an
        // ApiException when the user cancels.
        return Task.forResult(account);
    }

    static synchronized void signOut() {
        lastSignedIn = null;
    }
}
