package com.q1.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.q1.sdk.stubserver.BackendStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in, gives the app the game's meta-data, starts the Facebook stand-in
 * the way the app's start does, and initialises the SDK on a fresh game Activity in debug mode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Activity activity;

    /** Meta-data the game supplies; a test may change it before {@link #setUpSdk()} runs. */
    protected void putMetaData(Bundle metaData) {
        metaData.putInt("Q1_APPID", 1001);
        metaData.putString("Q1_APPKEY", "game-key");
        metaData.putString("Q1_DEBUG", "debug-key");
        metaData.putInt("Q1_Pid", 7);
    }

    @Before
    public void setUpSdk() {
        BackendStandIn.start();
        BackendStandIn.reset();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        putMetaData(info.applicationInfo.metaData);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.q1.sdk.FacebookInitProvider");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Q1PlatformSDK.setDebug(true);
    }

    /**
     * AppConfig keeps the meta-data it read first for the whole sandbox, so a test that needs other
     * game settings changes that kept copy.
     */
    protected static Bundle gameMetaData() {
        try {
            java.lang.reflect.Method read = com.q1.sdk.internal.AppConfig.class.getDeclaredMethod("getMetaData");
            read.setAccessible(true);
            return (Bundle) read.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background requests finish on real threads. */
    protected void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected void forwardResult(int requestCode, int resultCode, Intent data) {
        Q1PlatformSDK.onActivityResult(requestCode, resultCode, data);
        idle();
    }
}
