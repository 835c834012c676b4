package com.q1.sdk.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Readable names of permissions, for the "open settings" dialog.
 */
public final class PermissionNameHelper {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private PermissionNameHelper() {
    }

    /**
     * The system's label of each permission, each name once. A permission the system does not
     * know keeps its own name.
     */
    public static List<String> getPermissionNames(Context context, List<String> permissions) {
        PackageManager packageManager = context.getPackageManager();
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            String name;
            try {
                name = packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                name = permission;
            }
            // Different permissions can load the same label, so each label is listed once, in the
            // order first met.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
