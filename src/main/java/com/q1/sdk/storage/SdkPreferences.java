/*
 * Static helpers over the private "q1SdkData" preferences, plus named accessors for email, terms
 * agreement and language. Getters swallow any exception, including a missing context, and return a
 * default (-1, "", false). A default therefore cannot be told apart from a stored equal value.
 * Setters use commit and let exceptions propagate.
 */
package com.q1.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.q1.sdk.internal.SdkInternal;

public class SdkPreferences {

    public static int getInt(String key) {
        // -1 doubles as "unset", so getLanguage returns -1 until setLanguage has stored a value.
        int ret = -1;
        try {
            ret = SdkInternal.getInstance().getContext().
                    getSharedPreferences("q1SdkData", Context.MODE_PRIVATE).getInt(key, -1);
        } catch (Exception e) {
        }
        return ret;
    }

    public static String getString(String key) {
        String ret = "";
        try {
            ret = SdkInternal.getInstance().getContext().
                    getSharedPreferences("q1SdkData", Context.MODE_PRIVATE).getString(key, "");
        } catch (Exception e) {
        }

        return ret;
    }

    public static boolean getBoolean(String key) {
        boolean ret = false;
        try {
            ret = SdkInternal.getInstance().getContext().
                    getSharedPreferences("q1SdkData", Context.MODE_PRIVATE).getBoolean(key, false);
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean putInt(String key, int value) {
        SharedPreferences p = SdkInternal.getInstance().getContext()
                .getSharedPreferences("q1SdkData", Context.MODE_PRIVATE);
        // commit blocks the calling thread until written and returns false if the write failed.
        return p.edit().putInt(key, value).commit();
    }

    public static boolean putBoolean(String key, boolean value) {
        SharedPreferences p = SdkInternal.getInstance().getContext()
                .getSharedPreferences("q1SdkData", Context.MODE_PRIVATE);
        return p.edit().putBoolean(key, value).commit();
    }

    public static boolean putString(String key, String value) {
        SharedPreferences p = SdkInternal.getInstance().getContext()
                .getSharedPreferences("q1SdkData", Context.MODE_PRIVATE);
        return p.edit().putString(key, value).commit();
    }

    /**
     * 設定使用者信箱
     */
    public static boolean setEmail(String value) {
        return putString("q1_user_email", value);
    }

    /**
     * 取得使用者信箱
     */
    public static String getEmail() {
        return getString("q1_user_email");
    }

    /**
     * 設定 是否同意過TOS
     */
    public static boolean setAgreeTos(boolean value) {
        return putBoolean("q1_is_agree_tos", value);
    }

    /**
     * 取得 是否同意過TOS
     */
    public static boolean isAgreeTos() {
        // Returns false until setAgreeTos(true) has been committed, and also when the context is
        // unavailable.
        return getBoolean("q1_is_agree_tos");
    }

    /**
     * 設定 語系
     */
    public static boolean setLanguage(int language) {
        return putInt("q1_language", language);
    }

    /**
     * 取得 語系
     */
    public static int getLanguage() {
        // Callers must treat -1 as no language chosen yet.
        return getInt("q1_language");
    }


}
