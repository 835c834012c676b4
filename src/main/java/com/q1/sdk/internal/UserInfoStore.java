/*
 * Persists the signed-in account in the private "ui" preferences under one-letter keys. These hold
 * the name, encoded password, trial flag, session token with its save time, user id, status, two
 * bound flags and open info. The singleton reads SdkInternal's context on first use, so that
 * context must exist before getInstance is first called. saveAccount also records the name and
 * encoded password in the account-history table. Writes use apply, so they return before reaching
 * disk.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.database.bean.AccountHistory;

public class UserInfoStore {
    private static UserInfoStore instance;

    /**
     * These are the keys as stored on devices; renaming any of them leaves values already saved
     * unreadable.
     */
    private static final String ACCOUNT_NAME = "a";
    private static final String ACCOUNT_PASS = "b";
    private static final String SESSION_TOKEN = "d";
    private static final String SESSION_TIME = "e";
    private static final String USER_ID = "c";
    private static final String TRIAL_ACCOUNT = "f";
    private static final String STATUS = "g";
    private static final String PHONE_BOUND = "h";

    private static final String EMAIL_BOUND = "i";

    private SharedPreferences prefs;

    /**
     * Synchronized on the class, so concurrent first calls still create a single store.
     */
    public static synchronized UserInfoStore getInstance() {
        if (instance == null)
            instance = new UserInfoStore();
        return instance;
    }

    private UserInfoStore() {
        Context context = SdkInternal.getInstance().getContext();
        prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    public void saveAccount(String name, String pass, boolean trial) {
        Editor editor = prefs.edit();
        editor.putString(ACCOUNT_NAME, name);
        // An empty or null password leaves the previously saved one in place, while the name and
        // trial flag are always overwritten.
        if (!TextUtils.isEmpty(pass)) {
            editor.putString(ACCOUNT_PASS, ByteEncoder.encode(pass.getBytes()));
        }
        editor.putBoolean(TRIAL_ACCOUNT, trial);
        editor.apply();

        // History is written whenever the name is non-empty; a null pass is stored there as an
        // encoded empty string.
        saveAccountHistory(name, pass);
    }

    //紀錄三個狀態
    public void saveOptions(int status, boolean phoneBound, boolean emailBound) {
        Editor editor = prefs.edit();
        editor.putInt(STATUS, status);
        editor.putBoolean(PHONE_BOUND, phoneBound);
        editor.putBoolean(EMAIL_BOUND, emailBound);
        editor.apply();
    }

    //儲存 OpenInfo
    public void saveOpenInfo(String openInfo) {
        Editor editor = prefs.edit();
        editor.putString("q1openInfo", openInfo);
        editor.apply();
    }

    //取得 OpenInfo
    public String getOpenInfo() {
        return prefs.getString("q1openInfo", "");
    }

    //狀態抓取
    public int getStatus() {
        // Defaults to 0 when no status was ever saved.
        return prefs.getInt(STATUS, 0);
    }

    //狀態儲存
    public void setStatus(int status) {
        Editor editor = prefs.edit();
        editor.putInt(STATUS, status);
        editor.apply();
    }

    private void saveAccountHistory(String name, String pass) {
        // An empty or null name adds no history row.
        if (!TextUtils.isEmpty(name)) {
            AccountHistory accountHistory = new AccountHistory();
            accountHistory.setAccount(name);
            accountHistory.setPassword(ByteEncoder.encode(pass == null ? "" : pass));
            AccountHistoryDao.getInstance().insert(accountHistory);
        }
    }

    public void saveSession(String token, int userId) {
        // Stored in whole seconds: 1,700,000,000,500 ms becomes 1,700,000,000.
        long epochSec = System.currentTimeMillis() / 1000;
        Editor editor = prefs.edit();
        editor.putLong(SESSION_TIME, epochSec);
        editor.putString(SESSION_TOKEN, token);
        editor.putInt(USER_ID, userId);
        editor.apply();
    }

    public String getAccountName() {
        return prefs.getString(ACCOUNT_NAME, "");
    }

    public String getSessionToken() {
        return prefs.getString(SESSION_TOKEN, "");
    }

    /**
     * Returns "0" when no id was ever saved, so Integer.parseInt in Q1UserInfo.createFromExisting
     * always gets a parseable number.
     */
    public String getUserIdText() {
        if (prefs.contains(USER_ID)) {
            return String.valueOf(prefs.getInt(USER_ID, 0));
        }

        return "0";
    }

    public long getSessionTime() {
        return prefs.getLong(SESSION_TIME, 0);
    }

    public boolean isTrialAccount() {
        return prefs.getBoolean(TRIAL_ACCOUNT, false);
    }

    public void setTrialAccount(boolean trial) {
        Editor editor = prefs.edit();
        editor.putBoolean(TRIAL_ACCOUNT, trial);
        editor.apply();
    }

    public boolean isPhoneBound() {
        return prefs.getBoolean(PHONE_BOUND, false);
    }

    public void setPhoneBound(boolean phoneBound) {
        Editor editor = prefs.edit();
        editor.putBoolean(PHONE_BOUND, phoneBound);
        editor.apply();
    }

    public boolean isEmailBound() {
        return prefs.getBoolean(EMAIL_BOUND, false);
    }

    public void setEmailBound(boolean emailBound) {
        Editor editor = prefs.edit();
        editor.putBoolean(EMAIL_BOUND, emailBound);
        editor.apply();
    }

    /**
     * Removes every key in "ui", including open info and the session. The account-history table is
     * not affected.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
