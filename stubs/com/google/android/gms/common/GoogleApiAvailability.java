/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not
 * available here). Play services count as available when the package GMS_PACKAGE is installed on
 * the device, and as SERVICE_MISSING otherwise; a test installs that package (e.g. through
 * ShadowPackageManager) to make them available. A missing package is user-resolvable: the error
 * dialog's button opens the package's store page with startActivityForResult(.., requestCode).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {

    public static final String GMS_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Only presence counts; the real class also reports an outdated or disabled Play services,
     * codes this stub never gives.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** Null for a code that is not user-resolvable. */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not installed (error " + errorCode + ").")
                .setPositiveButton("Install", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE)), requestCode))
                .setOnCancelListener(cancelListener)
                .create();
    }
}
