package com.q1.sdk.internal;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resource ids looked up by name in the application's package.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * Throws Resources.NotFoundException for an unknown name.
     */
    public static int getStringId(String name) {
        int id = getIdentifier(name, "string");
        // getIdentifier returns 0 for an unknown name; only strings turn that into an exception.
        if (id == 0) {
            throw new Resources.NotFoundException("String resource not found: " + name);
        }
        return id;
    }

    /**
     * 0 when there is no such layout.
     */
    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    /**
     * 0 when there is no such view id.
     */
    public static int getIdByName(String name) {
        return getIdentifier(name, "id");
    }

    /**
     * 0 when there is no such style.
     */
    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    private static int getIdentifier(String name, String type) {
        Context context = SdkInternal.getInstance().getContext();
        // Names are looked up under the application's package name, using the SDK's stored
        // context.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
