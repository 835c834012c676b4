/*
 * Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback (not available here):
 * the result listener of login, share and game-request screens.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
