/*
 * Keeps the last reported role in its own SharedPreferences file: saveRecord writes all three
 * values in one edit, the getters read them back with defaults of 0 or "", and clearRecords
 * empties the file.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last reported game role (id, name, level), kept for the pay reports.
 */
public final class ResultPrefs {
    private static final String PREFS_NAME = "q1_role_record";
    private static final String KEY_ID = "record_id";
    private static final String KEY_NAME = "record_name";
    private static final String KEY_LEVEL = "record_level";

    private ResultPrefs() {
    }

    private static SharedPreferences getPrefs() {
        return SdkInternal.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveRecord(int actorId, String actorName, int actorLevel) {
        // apply writes to disk in the background, but later getters on the same preferences see
        // the new values at once.
        getPrefs().edit()
                .putInt(KEY_ID, actorId)
                .putString(KEY_NAME, actorName)
                .putInt(KEY_LEVEL, actorLevel)
                .apply();
    }

    /**
     * 0 when no role was reported.
     */
    public static int getRecordId() {
        return getPrefs().getInt(KEY_ID, 0);
    }

    public static String getRecordName() {
        return getPrefs().getString(KEY_NAME, "");
    }

    public static int getRecordLevel() {
        return getPrefs().getInt(KEY_LEVEL, 0);
    }

    /**
     * Removes all three keys, so the getters return their defaults again.
     */
    public static void clearRecords() {
        getPrefs().edit().clear().apply();
    }
}
