/*
 * Stores server-sent client settings in the "ci" preferences and reads them back with fixed
 * defaults. applyConfig writes entries from a JSON "data" array: the two URL keys as strings,
 * FloatWinMenu skipped, and all other keys as ints. Getters return 0 for a key that was never
 * stored, except TryUserEnable (1) and the URL ("").
 */
package com.q1.sdk.internal;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig {

    /**
     * Initialized when the class loads, so SdkInternal's context must already be set when any
     * ClientConfig member is first touched.
     */
    private static SharedPreferences prefs = SdkInternal.getInstance().getContext().getSharedPreferences("ci", 0);

    public static int getTryUserBindBeforePay() {//試玩升級才提示
        return prefs.getInt("GJ_TryUserBindBeforePay", 0);
    }

    public static int getTryUserBindTip() {//試玩升級提示
        return prefs.getInt("GJ_TryUserBindTip", 0);
    }

    public static int getShowUserProtocolUrl() {//是否顯示用戶協議
        return prefs.getInt("ShowUserProtocolURL", 0);
    }

    public static int getTryUserEnable() {//試玩啟用關閉
        return prefs.getInt("TryUserEnable", 1);
    }


    public static String getUserProtocolUrl() {//網址
        return prefs.getString("UserProtocolURL", "");
    }

    //更新client設定
    public static void applyConfig(JSONObject data) {
        Editor editor = prefs.edit();
        JSONArray entries = data.optJSONArray("data");
        // A missing "data" array gives a length of 0, so the loop is skipped and the editor is
        // applied with no changes.
        for (int i = 0, l = entries == null ? 0 : entries.length(); i < l; i++) {
            try {
                JSONObject entry = entries.getJSONObject(i);
                try{
                    if (entry.optString("Key").equals("ServiceURL") || entry.optString("Key").equals("UserProtocolURL")) {
                        editor.putString(entry.optString("Key"), entry.optString("Value"));
                    } else if(entry.optString("Key").equals("FloatWinMenu")) {
                        // FloatWinMenu is not stored
                    } else {
                        // A non-integer value such as "abc" makes parseInt throw. The inner catch
                        // drops only that entry and the loop moves on to the next one.
                        editor.putInt(entry.optString("Key"), Integer.parseInt(entry.optString("Value")));
                    }
                }catch (Exception e){
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // All entries are written as one batch by apply, which returns before the data reaches
        // disk.
        editor.apply();
    }
}
