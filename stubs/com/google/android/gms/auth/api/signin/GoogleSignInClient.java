/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient
 * (not available here). getSignInIntent gives the intent of the sign-in screen (action
 * ACTION_SIGN_IN, with the options as extras EXTRA_SERVER_CLIENT_ID and EXTRA_REQUEST_EMAIL); the
 * caller starts it for a result, and GoogleSignIn.getSignedInAccountFromIntent reads that result.
 * signOut forgets the signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        intent.putExtra(EXTRA_REQUEST_EMAIL, options.emailRequested);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Task.forResult(null);
    }
}
