/*
 * Defines integer result codes grouped by range: single digits for startup, 1000s for payment,
 * 2000s for login, 3000s for sharing, and 4504 for a network timeout.
 */
package com.q1.sdk.callback;

/**
 * The groups do not share one offset pattern. Payment uses 1002 for error and 1003 for cancel.
 * Login and share use the lower code for cancel (2002, 3002) and the higher one for error (2003,
 * 3003). Compare against the named constants, not by offset.
 */
public final class Q1CallBackCode {
    /**
     * 啟動成功
     */
    public static final int Q1_OK = 1;
    /**
     * 啟動失敗
     */
    public static final int Q1_Error = -1;
    /**
     * 啟動成功
     */
    public static final int Q1_INIT_FFINSIH = 2;


    /**
     * 支付成功
     */
    public static final int Q1_PAY_SUCCESS = 1001;

    /**
     * 支付錯誤
     */
    public static final int Q1_PAY_ERROR = 1002;
    /**
     * 支付取消
     */
    public static final int Q1_PAY_CANCEL = 1003;


    /**
     * 分享成功
     */
    public static final int Q1_SHARE_SUCCESS = 3001;

    /**
     * 分享錯誤
     */
    public static final int Q1_SHARE_ERROR = 3003;
    /**
     * 分享取消
     */
    public static final int Q1_SHARE_CANCEL = 3002;


    /**
     * 登入成功
     */
    public static final int Q1_LOGIN_SUCCESS = 2001;

    /**
     * 登入錯誤
     */
    public static final int Q1_LOGIN_ERROR = 2003;
    /**
     * 登入取消
     */
    public static final int Q1_LOGIN_CANCEL = 2002;

    /**
     * 網路訪問超時
     */
    public static final int Q1_NET_TIME_OUT = 4504;
}
