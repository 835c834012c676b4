/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
 * (not available here): a signed-in Google account. Only tests make them, and hand them to
 * GoogleSignIn.setNextSignInAccount.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String idToken;
    private final long expiresAtMillis;

    /** An account that does not expire. */
    public GoogleSignInAccount(String id, String email, String idToken) {
        this(id, email, idToken, Long.MAX_VALUE);
    }

    /**
     * @param expiresAtMillis epoch milliseconds from which the account's sign-in is expired
     */
    public GoogleSignInAccount(String id, String email, String idToken, long expiresAtMillis) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.expiresAtMillis = expiresAtMillis;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
