/*
 * Checks a permission against this process's own pid and uid, so it reports the current grant
 * state without showing any prompt; Permission only names two manifest permissions for callers.
 */
package com.q1.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Checks a permission without prompting.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static final class Permission {
        public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        public static final String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

        private Permission() {
        }
    }
}
