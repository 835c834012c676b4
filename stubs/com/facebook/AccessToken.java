/*
 * Stand-in for the Facebook Android SDK's com.facebook.AccessToken (not available here).
 * There is no current token until a login succeeds (LoginManager.setNextLoginResult gives the
 * login its token) or a test sets one with setCurrentAccessToken; LoginManager.logOut clears it.
 * toString never shows the token string itself.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expiresAtMillis;

    /**
     * @param expiresAtMillis epoch milliseconds from which the token is expired
     */
    public AccessToken(String token, String userId, long expiresAtMillis) {
        this.token = token;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets (or with null clears) the signed-in user's token; also the test hook for a cached login. */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Only kept in memory here; the Facebook SDK also caches the token and broadcasts the
        // change.
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + ", token=" + (token == null ? "null" : "***")
                + ", expiresAtMillis=" + expiresAtMillis + "}";
    }
}
