package com.q1.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.internal.FacebookInitProvider;
import com.q1.sdk.stubserver.BackendStandIn;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.Q1PasswordInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the example game under Robolectric against the backend stand-in (README, "Example"): a
 * player first types a wrong password in the SDK's account login page, goes back and plays as a
 * guest, then taps the game's "Buy" button. Prints what the game's callbacks received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    /** The game's meta-data, as its AndroidManifest.xml declares it under application. */
    private static void putGameMetaData(Bundle metaData) {
        // Login type 1 opens the SDK's entry page and pay type 0 its web recharge, as the steps
        // below expect.
        metaData.putInt("Q1_APPID", 1001);
        metaData.putString("Q1_APPKEY", "example-app-key");
        metaData.putString("Q1_DEBUG", "example-debug-key");
        metaData.putInt("Q1_LOGIN_TYPE", 1);
        metaData.putInt("Q1_PAY_TYPE", 0);
    }

    @Test
    public void run() {
        BackendStandIn.start();
        BackendStandIn.addAccount("player1", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data must be in place before setup(), which runs onCreate and so the SDK's
        // init.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The bundle is null when the manifest declares no meta-data.
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        putGameMetaData(info.applicationInfo.metaData);
        // Robolectric does not create content providers by itself; this one is created and started
        // before the activity.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.q1.sdk.FacebookInitProvider");

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        await(() -> BackendStandIn.last("MGetConfigData") != null);

        // Login type 1 opens the SDK's entry page. The player opens account login and mistypes.
        click("q1entry_login");
        ((EditText) view("q1login_account")).setText("player1");
        ((Q1PasswordInput) view("q1login_pwd")).setText("not-my-password");
        click("q1login_login");
        // The wrong password reaches the game's login callback as onError.
        await(() -> game.status.getText().toString().contains("login onError"));

        // Back to the entry page, and play as a guest.
        click("q1toolbar_back");
        click("q1entry_quickstart");
        await(() -> game.status.getText().toString().contains("onLogin"));
        // Waiting here puts the login log in the request list printed at the end.
        await(() -> BackendStandIn.last("AddAppLoginLog") != null);

        // The game's Buy button: pay type 0 opens the SDK's web recharge screen for result.
        assertTrue(game.buyButton.isEnabled());
        game.buyButton.performClick();
        // Runs the click's posted work before the started activity is read.
        idle();
        ShadowActivity shadow = shadowOf(game);
        // Null when nothing was started for a result, which the next line rejects.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        // The player leaves the recharge screen; the game forwards the result to the SDK.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();

        System.out.println();
        System.out.println("=== What the example game got: its callbacks, then its Buy button ===");
        System.out.print(game.status.getText());
        System.out.println("Buy started " + started.intent.getComponent().getClassName()
                + " for request code " + started.requestCode);
        System.out.println("=== What the backend stand-in received ===");
        for (BackendStandIn.Recorded request : BackendStandIn.requests()) {
            System.out.println(request.method + " " + request.host + request.path);
        }
        System.out.println();
    }

    private static View view(String name) {
        // getIdentifier returns 0 for an unknown name, and the lookup then gives null.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
        // Only the topmost SDK dialog is searched; views of pages beneath it are not found.
        return DialogManager.dialogStack.peek().findViewById(id);
    }

    private static void click(String name) {
        view(name).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each round so callbacks posted from
     * request threads run; fails with "timed out".
     */
    private static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Drains whatever was posted after the condition became true.
        idle();
    }
}
