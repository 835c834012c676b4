package com.q1.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.q1.sdk.internal.MyCardManager;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.api.StatsReporter;
import com.q1.sdk.pay.google.GooglePayHelper;
import com.q1.sdk.pay.onestore.OneStorePayHelper;
import com.q1.sdk.stubserver.BackendStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the backend stand-in, gives the app the game's meta-data, starts the Facebook stand-in
 * the way the app's start does, and builds a fresh game Activity; each test starts the SDK as a new
 * process would ({@link #newProcess()}), not yet initialised, in debug mode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Activity activity;

    /** Meta-data the game supplies; a test may change it before {@link #setUpSdk()} runs. */
    protected void putMetaData(Bundle metaData) {
        // Defaults for every test; StartTest removes a key from AppConfig's kept copy and restores
        // these into it.
        metaData.putInt("Q1_APPID", 1001);
        metaData.putString("Q1_APPKEY", "game-key");
        metaData.putString("Q1_DEBUG", "debug-key");
        metaData.putInt("Q1_Pid", 7);
    }

    @Before
    public void setUpSdk() throws Exception {
        BackendStandIn.start();
        // Reports the last test left on the SDK's one report thread go out before the stand-in forgets.
        ((ExecutorService) staticField(StatsReporter.class, "executor", null, false)).submit(() -> null).get(10, TimeUnit.SECONDS);
        BackendStandIn.reset();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Robolectric's package info may have no meta-data Bundle yet; putMetaData needs one to
        // write into.
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        putMetaData(info.applicationInfo.metaData);
        // Created before the Activity is built, so FacebookSdk already counts as initialised, as
        // at app start.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.q1.sdk.FacebookInitProvider");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        newProcess();
    }

    /**
     * The SDK's singletons outlive a test in the shared sandbox; this starts them as a new app process
     * would: a new SdkInternal, not initialised, with new timers (the old ones stop), new pay helpers,
     * and debug mode set as the game sets it. Prefs and AppConfig's meta-data stay, as on a device.
     */
    protected static void newProcess() {
        // Stop the previous instance's timers before it is dropped, or they keep firing into the
        // next test.
        SdkInternal.getInstance().getScheduler().shutdownNow();
        staticField(SdkInternal.class, "instance", null, true);
        ((AtomicBoolean) staticField(SdkInternal.class, "initialized", null, false)).set(false);
        for (Class<?> helper : new Class<?>[]{GooglePayHelper.class, OneStorePayHelper.class, MyCardManager.class}) {
            staticField(helper, "instance", null, true);
        }
        Q1PlatformSDK.setDebug(true);
    }

    /** A private static field's value, after setting it to newValue when set is true. */
    protected static Object staticField(Class<?> owner, String name, Object newValue, boolean set) {
        try {
            // Only fields declared on owner itself are found, not inherited ones; a reflection
            // failure fails the test.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            if (set) {
                field.set(null, newValue);
            }
            // With set false, newValue is ignored.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
        // Ten seconds of wall-clock time, since the background requests run on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Delivers what background threads posted to the main looper, which may make the
            // condition true.
            idle();
            try {
                // A 20 ms pause between checks gives roughly 500 checks before the timeout.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is still queued once the condition holds.
        idle();
    }

    protected void forwardResult(int requestCode, int resultCode, Intent data) {
        Q1PlatformSDK.onActivityResult(requestCode, resultCode, data);
        // Delivers what handling the result posted to the main looper.
        idle();
    }
}
