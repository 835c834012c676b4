/*
 * Reports role lifecycle events (create_role, login, levelup, vip_levelup, update_name, logout,
 * on_start, on_pause, on_resume) and sets or adds user properties through the shared
 * ThinkingAnalyticsSDK instance. Each reporting method checks getSdk() before its SDK call, either
 * directly or through trackEvent, and returns with a log message when it is null, so init or
 * initWithIds has to run first. loginRole and createRole persist the role through RoleInfoStore.
 * getCommonProperties, levelUp, vipLevelUp and updateRoleName read that record back to fill event
 * properties and old values. The static loginTime is stamped by login and loginRole and consumed
 * by logout to compute online_time.
 */
package com.q1.sdk.analytics;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.thinking.analyselibrary.ThinkingAnalyticsSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only facade; loginTime is its only state, and everything else lives in the SDK instance
 * or RoleInfoStore.
 */
public class RoleAnalytics {
    // Login time in seconds, 0 when no role is logged in
    private static long loginTime;

    /**
     * Registers the shared analytics instance with the app id and server URL from AppConfig;
     * getSdk() later looks it up by context alone.
     */
    public static void init() {
        ThinkingAnalyticsSDK.sharedInstance(SdkInternal.getInstance().getContext(), AppConfig.getThinkingAppId(), AppConfig.getThinkingUrl());
        SdkLog.logDebug("init ThinkingAnalyticsSDK ");
    }

    /**
     * Same registration as init, but with a caller-supplied app id and URL instead of the
     * AppConfig values.
     */
    public static void initWithIds(String appid, String url) {
        ThinkingAnalyticsSDK.sharedInstance(SdkInternal.getInstance().getContext(), appid, url);
        SdkLog.logDebug("init ThinkingAnalyticsSDK ");
    }

    /**
     * Uses account as the SDK account id; loginTime is stamped before the null check, so it is set
     * even when the call then returns early.
     */
    public static void login(String account) {
        loginTime = System.currentTimeMillis() / 1000;
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        getSdk().login(account);
    }

    /**
     * Adds amount to the numeric user property key, e.g. key "total_login" with amount 1 raises it
     * by one.
     */
    public static void addUserCounter(String key, long amount) {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            getSdk().user_add(key, amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * properties must be a JSON object string; a malformed string throws JSONException, which is
     * caught and printed, so nothing is sent.
     */
    public static void addUserProperties(String properties) {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            getSdk().user_add(new JSONObject(properties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the user properties named in the JSON string with its values; a parse failure
     * leaves them untouched.
     */
    public static void setUserProperties(String properties) {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            getSdk().user_set(new JSONObject(properties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-key form of setUserProperties that builds the one-entry JSON object itself instead of
     * parsing a string.
     */
    public static void setUserProperty(String key, String property) {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, property);
            getSdk().user_set(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * user_setOnce writes only properties that have no value yet, so repeated calls keep the first
     * value.
     */
    public static void setUserPropertiesOnce(String properties) {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            getSdk().user_setOnce(new JSONObject(properties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-key form of setUserPropertiesOnce.
     */
    public static void setUserPropertyOnce(String key, String property) {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, property);
            getSdk().user_setOnce(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the super properties, which the SDK attaches to every event tracked after they are
     * set.
     */
    public static void clearSuperProperties() {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        getSdk().clearSuperProperties();
    }

    /**
     * The parsed keys become super properties attached to later events.
     */
    public static void setSuperProperties(String properties) {
        if (getSdk()==null){
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            getSdk().setSuperProperties(new JSONObject(properties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 创建角色: 保存角色信息、角色登录、设置 first_* 用户属性并发送 create_role
    public static void createRole(int serverId, String serverName, int roleID, String roleName, int roleLevel, int vipLevel, int onlineTime, int userId, String account) {
        // If the SDK is missing, nothing is stored or sent, not even the role record.
        if (getSdk()==null) {
            SdkLog.logError("init first ...");
            return;
        }
        // An empty roleName makes saveRoleInfo skip the write, so the events below then carry no
        // role fields from this call.
        RoleInfoStore.saveRoleInfo(userId, roleID, roleName, roleLevel, vipLevel, serverId);
        try {
            // loginRole stores the record again, switches the account id and sends a login event,
            // so create_role is reported after a login for the same role; it catches its own
            // exceptions, so create_role is still sent if it fails.
            loginRole(userId, roleID, roleName, roleLevel, vipLevel, serverId);

            // These first_* values go through user_setOnce below, so a user who creates a second
            // role keeps the values recorded for the first.
            int pid = AppConfig.getPid();
            String pidName = AppConfig.getPidName();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("first_pid", pid);
            jsonObject.put("first_pid_name", pidName);

            jsonObject.put("first_server_id", serverId);
            jsonObject.put("first_server_name", serverName);

            jsonObject.put("first_role_id", roleID);
            jsonObject.put("first_createtime", TimeFormatter.formatNow());
            // The area id is region plus 100, e.g. region 2 gives 102, the same value loginRole
            // puts into the account id.
            jsonObject.put("first_area_id", (Q1PlatformSDK.getRegion() + 100));
            jsonObject.put("first_user_id", userId);
            jsonObject.put("first_user", account);
            jsonObject.put("first_game_id", AppConfig.getAppId());
            jsonObject.put("first_radid", AppConfig.getRadid());
            jsonObject.put("first_rsid", AppConfig.getRsid());

            getSdk().user_setOnce(jsonObject);
            SdkLog.logDebug("setOnceUserProperties " + jsonObject.toString());

            // A new role starts the total_pay counter; its online time is no revenue.
            updateTotalRevenue(0);

            // Starts from the common map of PID, area_id and the stored role fields, then adds
            // creation and device data.
            Map<String, Object> commonProperties = getCommonProperties();
            JSONObject eventProperties = new JSONObject(commonProperties);

            eventProperties.put("create_time",TimeFormatter.formatNow());
            eventProperties.put("uuid", DeviceUtils.getDeviceInfo());
            eventProperties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            eventProperties.put("radid", Q1PlatformSDK.radid());
            eventProperties.put("rsid", Q1PlatformSDK.rsid());
            getSdk().track("create_role", eventProperties);
            SdkLog.logDebug("createRole " + eventProperties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds revenue to the cumulative total_pay user property; the debug log below runs even when
     * user_add threw.
     */
    public static void updateTotalRevenue(int revenue) {
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            getSdk().user_add("total_pay", revenue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SdkLog.logDebug("updateTotalRevenue " + revenue);
    }

    // 角色改名: 发送 update_name (old_role_name, new_role_name)
    public static void updateRoleName(String newName) {
        // The user property latest_role_name is set before the event is built.
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("latest_role_name", newName);
            getSdk().user_set(properties);

            Map<String, Object> commonProperties = getCommonProperties();
            JSONObject eventProperties = new JSONObject(commonProperties);

            // Read before setRoleName overwrites it; "" when no name is stored, e.g. after logout
            // cleared the store.
            String oldRoleName = RoleInfoStore.getRoleName();
            eventProperties.put("old_role_name", oldRoleName);
            eventProperties.put("new_role_name", newName);

            getSdk().track("update_name", eventProperties);

            // Store update comes last, so if track throws the stored name keeps the old value and
            // a retry reports the same old_role_name.
            RoleInfoStore.setRoleName(newName);
            SdkLog.logDebug("updateName "+ eventProperties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same effect as setUserProperties, but checked through isUninitialized and logging the raw
     * string on success.
     */
    public static void setUserPropertiesLogged(String properties) {
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(properties);
            getSdk().user_set(jsonObject);
            SdkLog.logDebug("setUserProperties: " +  properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * value can be anything JSONObject.put accepts, e.g. propertyName "latest_level" with value 5
     * sets that user property to 5.
     */
    public static void updateProperty(String propertyName, Object value) {
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put(propertyName, value);
            getSdk().user_set(properties);
            SdkLog.logDebug("updateProperty " + "propertyName:" + propertyName + ", value: " + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same SDK call as addUserCounter, with a debug log of the name and amount.
     */
    public static void appendProperties(String propertyName, long value) {
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            getSdk().user_add(propertyName, value);
            SdkLog.logDebug("appendProperties " + "propertyName:" + propertyName + ", value: " + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 角色登录
     * <p>User Login</p>
     *
     * @param userId     游戏用户id
     * @param roleID     角色id
     * @param roleName   角色名称
     * @param roleLevel  角色等级
     * @param vipLevel   角色vip等级
     * @param serverId   服务器编号
     */
    public static void loginRole(int userId, int roleID, String roleName, int roleLevel, int vipLevel, int serverId) {
        if (getSdk()==null) {
            SdkLog.logDebug("init first ...");
            return;
        }
        try {
            // Persisted first so getCommonProperties below already includes the new role's fields
            // in the login event.
            RoleInfoStore.saveRoleInfo(userId, roleID, roleName, roleLevel, vipLevel, serverId);

            // account_id = 游戏id_区域id_角色id
            String areaID = (Q1PlatformSDK.getRegion() + 100) + "";

            // E.g. app id 1001, region 2 and role 55 give "1001_102_55"; the SDK attributes the
            // following events and user properties to that account.
            String accountId = AppConfig.getAppId() + "_" + areaID + "_" + roleID;
            ThinkingAnalyticsSDK ta = getSdk();
            ta.login(accountId);

            Map<String, Object> commonProperties = getCommonProperties();
            JSONObject eventProperties = new JSONObject(commonProperties);
            eventProperties.put("role_id", roleID);
            eventProperties.put("role_name", roleName);
            eventProperties.put("role_level", roleLevel);
            eventProperties.put("role_vip_level", vipLevel);
            eventProperties.put("uuid", Q1PlatformSDK.uuid());
            eventProperties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            eventProperties.put("radid", Q1PlatformSDK.radid());
            eventProperties.put("rsid", Q1PlatformSDK.rsid());
            // 数据上报  角色登录 监测 统计事件
            ta.track("login", eventProperties);

            // latest_* user properties are overwritten on each login, unlike the first_* ones
            // createRole writes once.
            JSONObject userProperties = new JSONObject();
            userProperties.put("latest_role_name", roleName);
            userProperties.put("latest_level", roleLevel);
            userProperties.put("latest_vip_level", vipLevel);
            userProperties.put("latest_logintime", TimeFormatter.formatNow());
            userProperties.put("latest_uuid", DeviceUtils.getDeviceInfo());
            userProperties.put("latest_imei_idfa", DeviceUtils.md5(DeviceUtils.getDeviceUniqueId())); // 需要md5处理
            ta.user_set(userProperties);

            // 角色登录次数 +1
            ta.user_add("total_login", 1);

            // Stamped only after every SDK call above succeeded; if one throws, loginTime keeps
            // its previous value.
            loginTime = System.currentTimeMillis() / 1000;

            SdkLog.logDebug("login "+ eventProperties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With report false, the stored role and the SDK account are cleared without a logout event or
     * duration.
     */
    public static void logout(boolean report) {
        if (isUninitialized()) {
            return;
        }
        if (!report) {
            RoleInfoStore.clearRoleInfo();
            getSdk().logout();
            return;
        }
        SdkLog.logDebug("roleId--> " + RoleInfoStore.getRoleId());
        try {
            // Whole seconds since the last stamp, e.g. login at 1000 and logout at 1600 gives 600;
            // a 0 stamp means no login since the previous logout and reports 0.
            long roleLoginTime = loginTime;
            long currentTime = System.currentTimeMillis() / 1000;
            long onlineTime;
            if (roleLoginTime == 0) {
                onlineTime = 0;
            } else {
                onlineTime = currentTime - roleLoginTime;
            }

            // The store is cleared only in finally, so the logout event still carries the role's
            // common properties.
            Map<String, Object> commonProperties = getCommonProperties();
            JSONObject eventProperties = new JSONObject(commonProperties);
            eventProperties.put("online_time", onlineTime);
            // The session length is added to the cumulative total_duration user property.
            getSdk().user_add("total_duration", onlineTime);
            getSdk().track("logout", eventProperties);
            SdkLog.logDebug("logout " + eventProperties.toString());
            // Reset so a second logout without a new login reports 0 online time.
            loginTime = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not reporting succeeded, so the stored role and the SDK account are
            // cleared in both cases.
            RoleInfoStore.clearRoleInfo();
            getSdk().logout();
        }
    }

    /**
     * Looks up the instance registered by init or initWithIds for the app context; callers treat
     * null as not initialized.
     */
    private static ThinkingAnalyticsSDK getSdk() {
        return ThinkingAnalyticsSDK.sharedInstance(SdkInternal.getInstance().getContext());
    }

    /**
     * Unlike role events, the app events carry no common properties, only pid and device fields.
     */
    public static void trackAppStart() {
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("pid", Q1PlatformSDK.pid());
            eventProperties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            eventProperties.put("radid", Q1PlatformSDK.radid());
            eventProperties.put("rsid", Q1PlatformSDK.rsid());
            eventProperties.put("uuid", DeviceUtils.getDeviceInfo());

            // isFirst is 1 whenever the is_first key is absent, which is initially and again after
            // clearRoleInfo wipes the preferences file.
            eventProperties.put("isFirst", RoleInfoStore.isFirst());

            trackEvent("on_start", eventProperties);

            // 重置首次启动标志
            RoleInfoStore.setFirstFlag(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same device fields as on_start, without isFirst.
     */
    public static void trackAppPause() {
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("pid", Q1PlatformSDK.pid());
            eventProperties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            eventProperties.put("radid", Q1PlatformSDK.radid());
            eventProperties.put("rsid", Q1PlatformSDK.rsid());
            eventProperties.put("uuid", DeviceUtils.getDeviceInfo());

            trackEvent("on_pause", eventProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as on_pause under the event name on_resume.
     */
    public static void trackAppResume() {
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("pid", Q1PlatformSDK.pid());
            eventProperties.put("imei_idfa", Q1PlatformSDK.imeiMD5());
            eventProperties.put("radid", Q1PlatformSDK.radid());
            eventProperties.put("rsid", Q1PlatformSDK.rsid());
            eventProperties.put("uuid", DeviceUtils.getDeviceInfo());

            trackEvent("on_resume", eventProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 事件上报
     * <p>Report an event</p>
     *
     * @param eventName       事件名称
     * @param eventProperties 事件属性
     */
    private static void trackEvent(String eventName, JSONObject eventProperties) {
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            getSdk().track(eventName, eventProperties);
            SdkLog.logDebug("eventName: " +  eventName);
            SdkLog.logDebug("properties: " +  eventProperties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义事件上报
     * <p>Report a custom event</p>
     *
     * @param eventName            事件名称
     * @param properties           事件属性 (JSON)
     * @param withCommonProperties 是否附加通用属性
     */
    public static void trackCustomEvent(String eventName, String properties, boolean withCommonProperties) {
        // properties must be a JSON object string; a parse failure is caught, so nothing is sent.
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(properties);
            // Common values are copied over the parsed JSON, so a caller key such as area_id is
            // replaced by the computed value.
            if (withCommonProperties) {
                Map<String, Object> propertiesMap = getCommonProperties();
                for (String key : propertiesMap.keySet()) {
                    jsonObject.put(key, propertiesMap.get(key));
                }
            }
            getSdk().track(eventName, jsonObject);
            SdkLog.logDebug("eventName: " +  eventName);
            SdkLog.logDebug("properties: " +  jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 升级: 发送 levelup 并更新 latest_level
    public static void levelUp(int roleLevel) {
        if (isUninitialized()) {
            SdkLog.logDebug("please init or login....");
            return;
        }
        try {
            // Read before setRoleLevel overwrites it; -1 when nothing is stored, so a level-up
            // right after logout reports old_level -1.
            int oldLevel = RoleInfoStore.getRoleLevel();

            Map<String, Object> commonProperties = getCommonProperties();
            JSONObject eventProperties = new JSONObject(commonProperties);
            eventProperties.put("old_level", oldLevel);
            eventProperties.put("current_level", roleLevel);

            getSdk().track("levelup", eventProperties);

            JSONObject properties = new JSONObject();
            properties.put("latest_level", roleLevel);
            getSdk().user_set(properties);

            // Updated only after the event and user property were sent, so a failed send leaves
            // the old level for the next report.
            RoleInfoStore.setRoleLevel(roleLevel);
            SdkLog.logDebug("levelup " + eventProperties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // vip升级: 发送 vip_levelup 并更新 latest_vip_level
    public static void vipLevelUp(int vipLevel) {
        if (isUninitialized()) {
            SdkLog.logDebug("please init and login....");
            return;
        }
        try {
            // Read before setRoleVipLevel overwrites it; -1 when no vip level is stored.
            int oldVipLevel = RoleInfoStore.getRoleVipLevel();

            Map<String, Object> commonProperties = getCommonProperties();
            JSONObject eventProperties = new JSONObject(commonProperties);
            eventProperties.put("old_vip_level", oldVipLevel);
            eventProperties.put("current_vip_level", vipLevel);
            getSdk().track("vip_levelup", eventProperties);

            JSONObject properties = new JSONObject();
            properties.put("latest_vip_level", vipLevel);
            getSdk().user_set(properties);

            // Updated last, so a failed send keeps the old vip level stored.
            RoleInfoStore.setRoleVipLevel(vipLevel);
            SdkLog.logDebug("vip_levelup  " + eventProperties.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 通用属性: PID、area_id 和已保存的角色信息 (不含 role_name 与 is_first)
    public static Map<String, Object> getCommonProperties() {
        // Raw HashMap so stored values of any type (int, String) can be copied in.
        Map map = new HashMap();
        Map<String, ?> roleInfo = RoleInfoStore.getAllRoleInfo();

        map.put("PID", AppConfig.getPid());
        map.put("area_id", Q1PlatformSDK.getRegion() + 100);
        // Stored keys such as role_id, role_level, role_vip_level, game_user_id and server_id
        // become event property names as they are; they are copied after PID and area_id, so a
        // stored key with either name would replace the computed value.
        for (String key : roleInfo.keySet()) {
            map.put(key, roleInfo.get(key));
        }
        // role_name and is_first sit in the same preferences file as the role fields; removing
        // them here means they reach events only where added explicitly, as login's role_name or
        // on_start's isFirst.
        if (map.containsKey("role_name")){
            map.remove("role_name");
        }

        if (map.containsKey("is_first")){
            map.remove("is_first");
        }

        return map;
    }

    /**
     * True when getSdk() finds no registered instance.
     */
    public static boolean isUninitialized() {
        return getSdk() == null;
    }
}
