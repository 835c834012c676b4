/*
 * Stand-in for the Facebook Android SDK's com.facebook.login.LoginResult (not available here):
 * what a successful login hands to the FacebookCallback, i.e. the new access token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
