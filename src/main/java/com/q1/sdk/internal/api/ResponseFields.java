/*
 * Static readers that take single fields from a server reply JSONObject, using the opt methods so
 * that a missing key gives a default instead of throwing.
 */
package com.q1.sdk.internal.api;

import org.json.JSONObject;

public class ResponseFields {
    public static int getCanBind(JSONObject object) {
        return object.optInt("canbind");
    }

    static int getPid(JSONObject object) {
        return object.optInt("pid");
    }

    static int getUser(JSONObject object) {
        return object.optInt("user");
    }

    static String getSession(JSONObject object) {
        return object.optString("session");
    }

    static int getCode(JSONObject object) {
        // Defaults to -9 rather than 0, so a reply without "code" can be told apart from one that
        // carries 0.
        return object.optInt("code", -9);
    }

    static String getMessage(JSONObject object) {
        return object.optString("message", "");
    }

    static String getOpenInfo(JSONObject object) {
        return object.optString("openinfo", "");
    }

    static boolean isTry(JSONObject object) {
        // Only the exact value 1 means true; 0, 2 or a missing key all give false.
        return object.optInt("istry", 0) == 1;
    }

    static int getNonKid(JSONObject object) {
        // Unlike the other readers, this one can throw: optString gives "" for a missing key, and
        // parseInt rejects that, or any non-numeric text, with NumberFormatException.
        return Integer.parseInt(object.optString("non_kid"));
    }

    static boolean isBindPhone(JSONObject object) {
        return object.optInt("isbindphone") == 1;
    }

    static boolean isBindEmail(JSONObject object) {
        return object.optInt("isbindemail") == 1;
    }
}
