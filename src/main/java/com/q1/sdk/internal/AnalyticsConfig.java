/*
 * Decides from static Build fields whether the device looks like an emulator, returning true as
 * soon as any single check on the fingerprint, model, hardware or product matches.
 */
package com.q1.sdk.internal;

import android.os.Build;

/**
 * Tells whether the SDK runs on an emulator (exposed as Q1PlatformSDK.isEmulator()).
 */
public final class AnalyticsConfig {

    private AnalyticsConfig() {
    }

    public static boolean isEmulator() {
        // Brand and device count only together: both must start with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MODEL.startsWith("sdk_gphone")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
