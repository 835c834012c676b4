/*
 * Maps a command type and server response code to a string resource name, then to a resource id
 * through ResourceHelper. getResponseResId covers the account commands with plain or N-prefixed
 * codes. getCommandResId covers only commands 25 and 26 and always uses the N prefix. Commands
 * with no entry throw IllegalArgumentException. That exception escapes to the caller, because only
 * the id lookup is guarded.
 */
package com.q1.sdk.internal.api;

import android.text.TextUtils;

import com.q1.sdk.internal.ResourceHelper;

/**
 * Parse error code to get correct description display.
 */

public final class ResponseCodeResolver {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ResponseCodeResolver instance;

    private ResponseCodeResolver() {

    }

    public static ResponseCodeResolver getInstance() {
        if (instance == null) {
            synchronized (ResponseCodeResolver.class) {
                if (instance == null) {
                    instance = new ResponseCodeResolver();
                }
            }
        }
        return instance;
    }

    public int getResponseResId(int commands, int code) {
        return lookupResId(getResponseName(commands, code));
    }

    public int getCommandResId(int commands, int code) {
        return lookupResId(getCommandName(commands, code));
    }

    /**
     * The token is always "N" plus the absolute code. Example: command 26 with code 5 gives
     * Q1_Resp_PayOrderConfirm_N5. Code -9 gives Q1_Resp_Common_N9 for any command.
     */
    private String getCommandName(int commands, int code) {
        String token = "N" + String.valueOf(Math.abs(code));
        if (code == -9) {
            return String.format("Q1_Resp_Common_%s", token);
        }
        String prefix = null;
        switch (commands) {
            case 25:
                prefix = "Q1_Resp_MOrderAdd_%s";
                break;
            case 26:
                prefix = "Q1_Resp_PayOrderConfirm_%s";
                break;
        }
        if (TextUtils.isEmpty(prefix)) {
            throw new IllegalArgumentException("Commands : " + commands + ", code : " + code + " doesn't exists ");
        }
        return String.format(prefix, token);
    }

    private String getResponseName(int commands, int code) {
        String token = String.valueOf(code);
        // Codes 0, 2 and 3 share common texts whatever the command. Example: code 2 gives
        // Q1_Resp_Common_2.
        switch (code) {
            case 2:
            case 3:
            case 0:
                return String.format("Q1_Resp_Common_%s", token);
        }
        // Negative codes become "N" plus the absolute value. Example: command 2 with code -4 gives
        // Q1_Resp_Login_N4, while code 5 gives Q1_Resp_Login_5.
        if (code < 0) {
            token = "N" + String.valueOf(Math.abs(code));
            if (code == -9) {
                return String.format("Q1_Resp_Common_%s", token);
            }
        }
        String prefix = null;
        switch (commands) {
            case 16:
                prefix = "Q1_Resp_UserNameExists_%s";
                break;
            case 2:
                prefix = "Q1_Resp_Login_%s";
                break;
            case 6:
                prefix = "Q1_Resp_ForgetPassword_%s";
                break;
            case 7:
                prefix = "Q1_Resp_UserRegister_%s";
                break;
            case 3:
                prefix = "Q1_Resp_RegisterVerifyCode_%s";
                break;
            case 8:
                prefix = "Q1_Resp_Bind_%s";
                break;
            case 13:
                prefix = "Q1_Resp_IdAuth_%s";
                break;
            case 5:
                prefix = "Q1_Resp_ForgetPasswordVerifyCode_%s";
                break;
            case 18:
                prefix = "Q1_Resp_ForgetSetPwd_%s";
                break;
            case 23:
                prefix = "Q1_Resp_MSetPassword_%s";
                break;
            case 4:
                prefix = "Q1_Resp_MRegisterByPWDCheck_%s";
                break;
            case 12:
                prefix = "Q1_Resp_SetPassword_%s";
                break;
            case 24:
                prefix = "Q1_Resp_MGJUserLogOn_%s";
                break;
            case 20:
                prefix = "Q1_Resp_MBindPhone_%s";
                break;
            case 22:
                prefix = "Q1_Resp_MBindEmail_%s";
                break;
            case 21:
                prefix = "Q1_Resp_MBindEmailVerifyCode_%s";
                break;
            case 19:
                prefix = "Q1_Resp_MBindPhoneVerifyCode_%s";
                break;
            case 17:
                prefix = "Q1_Resp_ForgetCheckCode_%s";
                break;
        }
        // Commands with no prefix, such as 15, throw here before lookupResId's catch can apply.
        if (TextUtils.isEmpty(prefix)) {
            throw new IllegalArgumentException("Commands : " + commands + ", code : " + code + " doesn't exists ");
        }
        return String.format(prefix, token);
    }

    private int lookupResId(String name) {
        try {
            // Only a failing resource lookup falls back to Q1_Resp_Request_Code_Error. A bad
            // command never gets that far.
            return ResourceHelper.getStringId(name);
        } catch (Exception e) {
            e.printStackTrace();
            // Always return same error, when error case is occur!
            return ResourceHelper.getStringId("Q1_Resp_Request_Code_Error");
        }
    }

    /**
     * Only 1 means success. Code 0 is an error and is routed to its common text.
     */
    public boolean isSuccess(int code) {
        return code == 1;
    }

}
