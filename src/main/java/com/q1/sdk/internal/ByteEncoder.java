package com.q1.sdk.internal;

import android.util.Base64;

/**
 * Password encoding for storage and transport: Base64 without line breaks.
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Same as encode(text.getBytes()).
     */
    public static String encode(String text) {
        // getBytes and new String both use the platform default charset, which is UTF-8 on
        // Android.
        return encode(text.getBytes());
    }

    public static String decode(String encoded) {
        // Base64.decode throws IllegalArgumentException for input that is not Base64.
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }
}
