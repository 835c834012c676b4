package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.internal.database.bean.AccountHistory;

public class UserInfoStore {
    private static UserInfoStore instance;

    private static final String ACCOUNT_NAME = "a";
    private static final String ACCOUNT_PASS = "b";
    private static final String SESSION_TOKEN = "d";
    private static final String SESSION_TIME = "e";
    private static final String USER_ID = "c";
    private static final String REMEMBERED = "f";
    private static final String STATUS = "g";
    private static final String STATES = "h";

    private static final String PREF_OPTION_DAILY_INTERVAL = "i";

    private SharedPreferences prefs;

    public static synchronized UserInfoStore getInstance() {
        if (instance == null)
            instance = new UserInfoStore();
        return instance;
    }

    private UserInfoStore() {
        Context context = SdkInternal.getInstance().getContext();
        prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    public void saveAccount(String name, String pass, boolean remember) {
        Editor editor = prefs.edit();
        editor.putString(ACCOUNT_NAME, name);
        if (!TextUtils.isEmpty(pass)) {
            editor.putString(ACCOUNT_PASS, ByteEncoder.encode(pass.getBytes()));
        }
        editor.putBoolean(REMEMBERED, remember);
        editor.apply();

        saveAccountHistory(name, pass);
    }

    //紀錄三個狀態
    public void saveOptions(int status, boolean state_h, boolean state_i) {
        Editor editor = prefs.edit();
        editor.putInt(STATUS, status);
        editor.putBoolean(STATES, state_h);
        editor.putBoolean(PREF_OPTION_DAILY_INTERVAL, state_i);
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
        String openInfo = prefs.getString("q1openInfo", "");
        return openInfo;
    }

    //狀態抓取
    public int getStatus() {
        return prefs.getInt(STATUS, 0);
    }

    //狀態儲存
    public void setStatus(int state_i) {
        Editor editor = prefs.edit();
        editor.putInt(STATUS, state_i);
        editor.apply();
    }

    private void saveAccountHistory(String name, String pass) {
        if (!TextUtils.isEmpty(name)) {
            AccountHistory accountHistory = new AccountHistory();
            accountHistory.setAccount(name);
            accountHistory.setPassword(ByteEncoder.encode(pass == null ? "" : pass));
            AccountHistoryDao.getInstance().insert(accountHistory);
        }
    }

    public void saveSession(String token, int userId) {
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

    public String getUserIdText() {
        if (prefs.contains(USER_ID)) {
            return String.valueOf(prefs.getInt(USER_ID, 0));
        }

        return "0";
    }

    public long getSessionTime() {
        return prefs.getLong(SESSION_TIME, 0);
    }

    public boolean isRemembered() {
        return prefs.getBoolean(REMEMBERED, false);
    }

    public void setRemembered(boolean keepState) {
        Editor editor = prefs.edit();
        editor.putBoolean(REMEMBERED, keepState);
        editor.apply();
    }

    public boolean isShowAgreement() {
        return prefs.getBoolean(STATES, false);
    }

    public void setOptionI(boolean keepState) {
        Editor editor = prefs.edit();
        editor.putBoolean(STATES, keepState);
        editor.apply();
    }

    public boolean isOptionI() {
        return prefs.getBoolean(PREF_OPTION_DAILY_INTERVAL, false);
    }

    public void setOptionIFlag(boolean stopTimeLimit) {
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_OPTION_DAILY_INTERVAL, stopTimeLimit);
        editor.apply();
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
