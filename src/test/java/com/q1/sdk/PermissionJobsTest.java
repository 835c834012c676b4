/*
 * Robolectric tests drive runtime camera-permission requests through Q1PlatformSDK and play the
 * user's part in the PermissionBridgeActivity that the SDK starts from the host activity. The
 * answerPrompt helper takes the bridge intent the host started and builds that Activity. It checks
 * that the bridge asked for the camera, delivers a grant or a denial, and requires the bridge to
 * finish. The rationale flag is set before each denial: with it on, the callback reports a plain
 * denial; with it off, it reports "always denied". assertSettingsOpen follows a second bridge
 * launch to the app-details settings screen.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.permission.PermissionBridgeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** J20: runtime permissions through the facade, PermissionManager, FileUriHelper and the bridge Activity. */
public class PermissionJobsTest extends SdkTestBase {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Outcome labels in the order the callback fired; the first test compares the whole list, so
     * each request must report exactly once.
     */
    private final List<String> results = new ArrayList<>();
    private final IQ1PermissionCallback callback = new IQ1PermissionCallback() {
        @Override
        public void onGranted() {
            results.add("granted");
        }

        @Override
        public void onDenied() {
            results.add("denied");
        }

        @Override
        public void onAlwaysDenied() {
            results.add("always");
        }
    };

    /**
     * The application shadow lets a test grant or deny CAMERA directly, outside any prompt.
     */
    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The user answers the system prompt that the bridge Activity the SDK started shows. */
    private PermissionBridgeActivity answerPrompt(boolean grant) {
        // Taking the next started intent consumes it, so each call answers exactly one prompt.
        Intent bridgeIntent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no permission prompt", bridgeIntent);
        // setup() runs create, start and resume, and the permission request that is checked next
        // must have been made by then.
        PermissionBridgeActivity bridge = Robolectric.buildActivity(PermissionBridgeActivity.class, bridgeIntent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(bridge).getLastRequestedPermission();
        assertEquals(CAMERA, asked.requestedPermissions[0]);
        // Robolectric records the system's own prompt Activity as started too.
        shadowOf(bridge).clearNextStartedActivities();
        // Granting before the result arrives means a later hasPermission reads true; on denial the
        // state set by denyPermissions stays.
        if (grant) {
            app().grantPermissions(CAMERA);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The recorded request code is passed back so the bridge can match the answer to its own
        // request.
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        idle();
        assertTrue(bridge.isFinishing());
        return bridge;
    }

    private void rationale(boolean show) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
    }

    @Test
    public void requestPermissionReportsGrantedDeniedOrAlwaysDenied() {
        Q1PlatformSDK.init(activity);
        app().denyPermissions(CAMERA);
        assertFalse(Q1PlatformSDK.hasPermission(CAMERA));

        // The user allows it in the system prompt.
        Q1PlatformSDK.requestPermission(CAMERA, callback);
        answerPrompt(true);
        assertTrue(Q1PlatformSDK.hasPermission(CAMERA));
        // Already granted: reported at once, no prompt.
        Q1PlatformSDK.requestPermission(CAMERA, callback);
        // Nothing new was started, so the second "granted" was reported without a prompt.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Denied while the system would still ask again.
        app().denyPermissions(CAMERA);
        rationale(true);
        Q1PlatformSDK.requestPermission(CAMERA, callback);
        answerPrompt(false);
        // Denied with "don't ask again".
        rationale(false);
        Q1PlatformSDK.requestPermission(CAMERA, callback);
        answerPrompt(false);
        // The second "granted" came from the already-held check, not from a prompt.
        assertEquals(List.of("granted", "granted", "denied", "always"), results);
    }

    @Test
    public void requestPermissionForceAsksAgainThenSendsToSettings() {
        Q1PlatformSDK.init(activity);
        app().denyPermissions(CAMERA);
        rationale(true);
        // There is no callback here, so the outcome is seen only through further prompts and the
        // final dialog.
        Q1PlatformSDK.requestPermissionForce(CAMERA);
        answerPrompt(false);
        // Denied: asked again; now the user ticks "don't ask again".
        rationale(false);
        // No new request call is made: the SDK itself prompts again after the denial that came
        // with the rationale on.
        answerPrompt(false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(CAMERA));
        // The positive button must finish the host activity and open settings through a new
        // bridge.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertSettingsOpen();
    }

    @Test
    public void setPermissionOpensTheAppSettingsScreen() {
        Q1PlatformSDK.init(activity);
        Q1PlatformSDK.setPermission();
        assertSettingsOpen();
    }

    private void assertSettingsOpen() {
        Intent bridgeIntent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(bridgeIntent);
        PermissionBridgeActivity bridge = Robolectric.buildActivity(PermissionBridgeActivity.class, bridgeIntent).setup().get();
        // The settings intent is recorded as started by the bridge, not by the host activity.
        Intent settings = shadowOf(bridge).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The "package:" data URI aims the settings screen at this app.
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());
    }
}
