package com.q1.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.q1.sdk.internal.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point of the permission library:
 * with(ctx).runtime().permission(p).rationale(r).onGranted(a).onDenied(a).start() requests runtime
 * permissions, with(ctx).runtime().setting().callback(c).start() opens the app's settings screen.
 * The system prompt and the settings screen run in PermissionBridgeActivity, which hands the result
 * back here.
 */
public final class FileUriHelper {

    private FileUriHelper() {
    }

    public static Option with(Context context) {
        return new Option(context);
    }

    /**
     * True when the permission is granted; never prompts. Before Android 6 permissions are
     * granted at install time.
     */
    public static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtil.hasPermission(context, permission);
    }

    /**
     * True when one of the permissions is denied and the system will no longer ask for it ("don't
     * ask again"), so only the settings screen can grant it. Needs an Activity to tell.
     */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> deniedPermissions) {
        // A non-Activity context always gives false, even when a permission is permanently denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        for (String permission : deniedPermissions) {
            // The rationale flag is also false for a permission never asked yet, so call this only
            // after a denial.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    && !activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uri of a local file, for handing it to a share dialog.
     */
    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static final class Option {
        private final Context context;

        Option(Context context) {
            this.context = context;
        }

        public RuntimeOption runtime() {
            return new RuntimeOption(context);
        }
    }

    public static final class RuntimeOption {
        private final Context context;

        RuntimeOption(Context context) {
            this.context = context;
        }

        public PermissionRequest permission(String... permissions) {
            return new PermissionRequest(context, permissions);
        }

        public SettingRequest setting() {
            return new SettingRequest(context);
        }
    }

    public static final class PermissionRequest {
        private final Context context;
        private final String[] permissions;
        private Rationale<List<String>> rationale;
        private Action<List<String>> grantedAction;
        private Action<List<String>> deniedAction;

        PermissionRequest(Context context, String[] permissions) {
            this.context = context;
            this.permissions = permissions;
        }

        public PermissionRequest rationale(Rationale<List<String>> rationale) {
            this.rationale = rationale;
            return this;
        }

        public PermissionRequest onGranted(Action<List<String>> granted) {
            this.grantedAction = granted;
            return this;
        }

        public PermissionRequest onDenied(Action<List<String>> denied) {
            this.deniedAction = denied;
            return this;
        }

        /**
         * Already granted permissions are reported at once. Otherwise the rationale is asked
         * first when the system says the user should get an explanation, then the system prompt
         * is shown.
         */
        public void start() {
            List<String> denied = getDeniedPermissions();
            // Nothing missing, including an empty permission list, reports onGranted synchronously
            // before start() returns and opens no activity.
            if (denied.isEmpty()) {
                dispatchResult();
                return;
            }
            List<String> rationaleList = new ArrayList<>();
            // The rationale list can only be filled from an Activity; other contexts go straight
            // to the system prompt.
            if (context instanceof Activity) {
                for (String permission : denied) {
                    if (((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                        rationaleList.add(permission);
                    }
                }
            }
            if (rationale != null && !rationaleList.isEmpty()) {
                // Only execute() continues to the prompt; if the rationale never calls it, neither
                // onGranted nor onDenied runs.
                rationale.showRationale(context, rationaleList, new RequestExecutor() {
                    @Override
                    public void execute() {
                        requestFromSystem();
                    }
                });
            } else {
                requestFromSystem();
            }
        }

        private void requestFromSystem() {
            // All requested permissions go to the system, not just the denied ones.
            PermissionBridgeActivity.startRequest(context, permissions,
                    new PermissionBridgeActivity.BridgeCallback() {
                        @Override
                        public void onBridgeResult() {
                            // The outcome is re-read from the current state instead of the
                            // prompt's grant results.
                            dispatchResult();
                        }
                    });
        }

        private List<String> getDeniedPermissions() {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    // Duplicates in the request stay duplicated here.
                    denied.add(permission);
                }
            }
            return denied;
        }

        /**
         * The current state decides: every permission granted gives onGranted with all of them,
         * otherwise onDenied gets the ones still denied.
         */
        private void dispatchResult() {
            List<String> denied = getDeniedPermissions();
            if (denied.isEmpty()) {
                if (grantedAction != null) {
                    // Arrays.asList is fixed-size and backed by the request's array, so the action
                    // must not add or remove entries.
                    grantedAction.onAction(Arrays.asList(permissions));
                }
            } else {
                if (deniedAction != null) {
                    deniedAction.onAction(denied);
                }
            }
        }
    }

    public static final class SettingRequest {
        private final Context context;
        private SettingService.Callback callback;

        SettingRequest(Context context) {
            this.context = context;
        }

        public SettingRequest callback(SettingService.Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Opens the app's details page in the system settings; the callback runs when the user
         * comes back.
         */
        public void start() {
            PermissionBridgeActivity.startSetting(context, new PermissionBridgeActivity.BridgeCallback() {
                @Override
                public void onBridgeResult() {
                    // No result is passed on; callers recheck with hasPermission after the user
                    // returns.
                    if (callback != null) {
                        callback.onSettingBack();
                    }
                }
            });
        }
    }
}
