/*
 * Shows the system permission prompt or the app's settings screen in a short-lived activity and
 * reports when it is done. startRequest and startSetting store the caller's callback in a static
 * table under a fresh id and put that id and the request type into the launch Intent. onCreate
 * starts the prompt or the settings screen. Whichever result method fires then removes the
 * callback by id and calls it.
 */
package com.q1.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;

/**
 * Invisible activity that shows the system permission prompt or the app's settings screen and
 * hands the outcome back to the FileUriHelper request that started it. It must be declared in the
 * manifest (translucent theme, not exported).
 */
public class PermissionBridgeActivity extends Activity {

    /**
     * Carries no data; callers re-read the permission state themselves once this runs.
     */
    interface BridgeCallback {
        void onBridgeResult();
    }

    private static final String KEY_TYPE = "q1_bridge_type";
    private static final String KEY_ID = "q1_bridge_id";
    private static final String KEY_PERMISSIONS = "q1_bridge_permissions";
    private static final int TYPE_PERMISSION = 1;
    private static final int TYPE_SETTING = 2;
    private static final int REQUEST_CODE = 1;

    /**
     * Callbacks cannot travel in an Intent, so they wait here keyed by id; access is synchronized
     * because requests may be created from any thread.
     */
    private static final SparseArray<BridgeCallback> callbacks = new SparseArray<>();
    /**
     * Pre-incremented, so the first id is 1 and the default 0 that a missing extra gives never
     * matches a stored callback.
     */
    private static int nextId = 0;

    static void startRequest(Context context, String[] permissions, BridgeCallback callback) {
        Intent intent = createIntent(context, TYPE_PERMISSION, callback);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        context.startActivity(intent);
    }

    static void startSetting(Context context, BridgeCallback callback) {
        context.startActivity(createIntent(context, TYPE_SETTING, callback));
    }

    private static Intent createIntent(Context context, int type, BridgeCallback callback) {
        int id;
        synchronized (callbacks) {
            id = ++nextId;
            callbacks.put(id, callback);
        }
        Intent intent = new Intent(context, PermissionBridgeActivity.class);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_ID, id);
        // Starting an activity from a non-Activity context needs a new task, otherwise Android
        // rejects the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the prompt or the settings screen is already on its way back.
        if (savedInstanceState != null) {
            return;
        }
        // Any type other than TYPE_SETTING, including a missing extra (0), is treated as a
        // permission request.
        if (getIntent().getIntExtra(KEY_TYPE, 0) == TYPE_SETTING) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            requestPermissions(getIntent().getStringArrayExtra(KEY_PERMISSIONS), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are ignored; the callback checks the current state instead.
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finishWithResult();
    }

    private void finishWithResult() {
        finish();
        int id = getIntent().getIntExtra(KEY_ID, 0);
        BridgeCallback callback;
        synchronized (callbacks) {
            callback = callbacks.get(id);
            // Removing the entry makes the callback run at most once and keeps the static table
            // from growing.
            callbacks.remove(id);
        }
        if (callback != null) {
            callback.onBridgeResult();
        }
    }
}
