/*
 * Holds a signed-in user's session token, user id, pid, open info and login type.
 * createFromExisting rebuilds one from the stored session and the app's configured pid.
 */
package com.q1.sdk.callback;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.UserInfoStore;

public class Q1UserInfo {

    private String session;
    private int userId;
    private int pid;
    private String openInfo;
    private int loginType;

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Three-value form used by create; openInfo stays null and loginType stays 0 until their
     * setters run.
     */
    private Q1UserInfo(String session, int userId, int pid) {
        this.session = session;
        this.userId = userId;
        this.pid = pid;
    }

    public Q1UserInfo(String session, String openInfo, int userId, int pid) {
        this.session = session;
        this.openInfo = openInfo;
        this.userId = userId;
        this.pid = pid;
    }

    public static Q1UserInfo create(String session, int userId, int pid) {
        return new Q1UserInfo(session, userId, pid);
    }

    public String getOpenInfo() {
        return openInfo;
    }

    public void setOpenInfo(String openInfo) {
        this.openInfo = openInfo;
    }

    public String getSession() {
        return session;
    }

    public int getUserId() {
        return userId;
    }

    public int getPid() {
        return pid;
    }

    /**
     * getUserIdText returns String.valueOf of the stored int, or "0" when none is saved, so
     * parseInt gets a parseable number. On a fresh install this yields user id 0 and an empty
     * session token.
     */
    public static Q1UserInfo createFromExisting() {
        return Q1UserInfo.create(UserInfoStore.getInstance().getSessionToken(),
                Integer.parseInt(UserInfoStore.getInstance().getUserIdText()), AppConfig.getPid());
    }
}
