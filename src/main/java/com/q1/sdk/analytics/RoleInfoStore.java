/*
 * Persists the current role's fields and a first-launch flag in the private "role_info"
 * SharedPreferences file, which RoleAnalytics reads to fill event properties and old values. Every
 * write commits synchronously before returning. clearRoleInfo wipes the whole file, so it also
 * resets is_first to its default of 1.
 */
package com.q1.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.q1.sdk.internal.SdkInternal;

import java.util.Map;

public class RoleInfoStore  {

    private static SharedPreferences prefs;

    /**
     * Opened on first use from the SDK context and cached; that context has to exist by then.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (RoleInfoStore.class) {
                prefs = SdkInternal.getInstance().getContext().getSharedPreferences("role_info", Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

    public static void setFirstFlag(int firstFlag){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("is_first", firstFlag);
        editor.commit();
    }

    /**
     * Returns 1 until setFirstFlag stores a value, and again after clearRoleInfo removes it.
     */
    public static int isFirst(){
        return getPrefs().getInt("is_first", 1);
    }

    /**
     * An empty or null roleName skips the whole write, leaving any earlier role's fields in place.
     */
    public static void saveRoleInfo(int userId,int roleId, String roleName, int roleLevel, int roleVipLevel, int serverId)  {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (TextUtils.isEmpty(roleName)) {
            return;
        }
        editor.putInt("role_id", roleId);
        editor.putString("role_name", roleName);
        editor.putInt("role_level", roleLevel);
        editor.putInt("role_vip_level", roleVipLevel);
        editor.putInt("game_user_id", userId);
        editor.putInt("server_id", serverId);
        editor.commit();
    }

    public static void setRoleName(String roleName)  {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("role_name", roleName);
        editor.commit();
    }

    public static void setRoleLevel(int roleLevel)   {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("role_level", roleLevel);
        editor.commit();
    }

    public static void setRoleVipLevel(int vipLevel)  {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("role_vip_level", vipLevel);
        editor.commit();
    }

    public static int getRoleVipLevel() {
        // -1 means no vip level is stored.
        return getPrefs().getInt("role_vip_level", -1);
    }

    public static String getRoleName() {
        return getPrefs().getString("role_name", "");
    }

    public static int getRoleLevel()  {
        // -1 means no level is stored.
        return getPrefs().getInt("role_level", -1);
    }

    public static int getRoleId() {
        // 0 means no role id is stored.
        return getPrefs().getInt("role_id", 0);
    }

    public static void clearRoleInfo()  {
        getPrefs().edit().clear().commit();
    }

    /**
     * Returns every key in the file, is_first included, which getCommonProperties then filters.
     */
    public static Map<String, ?> getAllRoleInfo(){
        return getPrefs().getAll();
    }
}
