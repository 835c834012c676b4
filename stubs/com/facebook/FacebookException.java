/*
 * Stand-in for the Facebook Android SDK's com.facebook.FacebookException (not available here):
 * the unchecked error handed to FacebookCallback.onError.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
