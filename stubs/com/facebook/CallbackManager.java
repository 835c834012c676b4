/*
 * Stand-in for the Facebook Android SDK's com.facebook.CallbackManager (not available here).
 * Login, share and game-request screens register with it under their own request codes; the app
 * forwards every activity result to onActivityResult, which hands a result to the screen that
 * registered for its request code and returns whether one did.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
