/*
 * Checks Q1PlatformSDK.init against the game meta-data from SdkTestBase: true with an app id and
 * key, false plus the app-id toast hint without the id.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends SdkTestBase {
    @Test
    public void initWithAppIdAndKeyReturnsTrue() {
        assertTrue(Q1PlatformSDK.init(activity));
    }

    @Test
    public void initWithoutAppIdShowsItsHintAndReturnsFalse() {
        gameMetaData().remove("Q1_APPID");
        try {
            assertFalse(Q1PlatformSDK.init(activity));
            assertEquals(activity.getString(R.string.Q1_Hint_InitAppIdNull), ShadowToast.getTextOfLatestToast());
        } finally {
            // AppConfig keeps this meta-data for the whole sandbox, so the app id goes back even
            // when an assertion fails.
            putMetaData(gameMetaData());
        }
    }
}
