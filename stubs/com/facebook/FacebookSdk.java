/*
 * Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (not available here).
 * Only the calls FacebookLoginHelper makes. The SDK counts as initialised once sdkInitialize has
 * run. As with the real SDK, that happens when the app starts: the provider
 * com.facebook.internal.FacebookInitProvider (declared in the manifest) calls sdkInitialize from
 * its onCreate. It talks to no server.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    /** Test read-back: the id last given to setApplicationId, or null. */
    public static String getApplicationId() {
        return applicationId;
    }

    public static void sdkInitialize(Context context) {
        // The context is unused; the Facebook SDK reads its manifest meta-data here.
        initialized = true;
    }
}
