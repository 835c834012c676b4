/*
 * Builds analytics and payment reports and posts them in the background through
 * HttpExecutor.sendWithRetry. Session events from ReportBuilder go out as request id 9, role
 * actions and requests as 10, role snapshots as 11 and payments as 14. The actor and payment
 * reports each carry an MD5 Sign over some of their fields plus DeviceUtils.getSignKey. Every
 * report passes through postInBackground, which hands the send to Request.execute along with the
 * class's shared single-thread executor.
 */
package com.q1.sdk.internal.api;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResultPrefs;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.task.Request;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsReporter {
    /**
     * One worker thread, passed along for every report type.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void reportOnline() {
        submitType9(ReportBuilder.buildOnline());
    }

    public static void reportOffline() {
        submitType9(ReportBuilder.buildOffline());
    }

    public static void reportHeartbeat() {
        submitType9(ReportBuilder.buildHeartbeat());
    }

    public static void reportEvent(String eventName, String eventData) {
        submitType9(ReportBuilder.buildEvent(eventName, eventData));
    }

    public static void reportLaunch() {
        submitType9(ReportBuilder.buildLaunch());
    }

    public static void reportExit() {
        submitType9(ReportBuilder.buildExit());
    }

    public static void reportActorAction(int gameServerId, String accountId, int actorId, String actorName, int actorLevel, String action) {
        String appId = AppConfig.getAppId();
        String pid = String.valueOf(AppConfig.getPid());
        String mac = ReportBuilder.getMac();
        String ip = ReportBuilder.getIp(true);
        String uuid = DeviceUtils.getDeviceInfo();
        String radid = AppConfig.getRadid();
        String rsid = AppConfig.getRsid();
        String loginTime = DeviceUtils.getTimestamp();
        // The digest covers app id, MAC, UUID, RADID, RSID, login time and server id joined by
        // underscores, then the sign key. Reordering or changing any part changes the Sign.
        String sign = DeviceUtils.md5(appId + "_" + mac + "_" + uuid + "_" + radid + "_" + rsid + "_" + loginTime + "_" + gameServerId + "_" + DeviceUtils.getSignKey());

        HashMap<String, Object> actorData = new HashMap<>();
        actorData.put("APPID", appId);
        actorData.put("ServerID", gameServerId);
        actorData.put("User", accountId);
        actorData.put("Action", action);
        actorData.put("ActorName", actorName);
        actorData.put("MAC", mac);
        actorData.put("UUID", uuid);
        actorData.put("RADID", radid);
        actorData.put("RSID", rsid);
        actorData.put("LoginTime", loginTime);
        actorData.put("ActorLevel", actorLevel);
        actorData.put("ActorID", actorId);
        actorData.put("PID", pid);
        actorData.put("Sign", sign);
        actorData.put("IP", ip);

        submitType10(actorData);
    }

    public static void reportActor(int gameServerId, int actorId, String actorName, int actorLevel, String accountId) {
        String appId = AppConfig.getAppId();
        String pid = String.valueOf(AppConfig.getPid());
        // Signs a different set of fields from reportActorAction: app id, server, account, actor
        // name and level, with no device fields.
        String sign = DeviceUtils.md5(appId + "_" + gameServerId + "_" + accountId + "_" + actorName + "_" + actorLevel + "_" + DeviceUtils.getSignKey());

        HashMap<String, Object> actorData = new HashMap<>();
        actorData.put("APPID", appId);
        actorData.put("ServerID", gameServerId);
        actorData.put("User", accountId);
        actorData.put("ActorName", actorName);
        actorData.put("ActorLevel", actorLevel);
        actorData.put("ActorID", actorId);
        actorData.put("PID", pid);
        actorData.put("Sign", sign);

        submitType11(actorData);
    }

    private static void submitType11(final HashMap<String, Object> actorData) {
        postInBackground(11, actorData);
    }

    private static void submitType10(final HashMap<String, Object> actorData) {
        postInBackground(10, actorData);
    }

    private static void submitType9(final HashMap<String, Object> reportData) {
        postInBackground(9, reportData);
    }

    /**
     * The payload map is captured, not copied, and sendWithRetry adds sdk_version to that same map
     * object when the callable runs.
     */
    private static void postInBackground(final int reportType, final HashMap<String, Object> payload) {
        Request.execute(new Callable() {
            @Override
            public Object call() throws Exception {
                return sendRequest();
            }

            // Returns null because the outcome of the report is not passed back; retries and
            // failures stay inside sendWithRetry.
            public Void sendRequest() throws Exception {
                HttpExecutor.sendWithRetry(reportType, payload);
                return null;
            }
        }, executor);
    }

    public static void reportRequest(int gameServerId, int actorId, String actorName, int actorLevel, String accountId, String action, String clientData) {
        HashMap<String, Object> data = ReportBuilder.buildRequest(action, gameServerId, actorId, actorName, actorLevel, accountId, clientData);
        submitType10(data);
    }

    public static void reportCreateRole(int gameServerId, int actorId, String actorName, int actorLevel, String accountId) {
        // Create and login differ from reportRequest only in their fixed action string and a null
        // clientData.
        HashMap<String, Object> data = ReportBuilder.buildRequest("create", gameServerId, actorId, actorName, actorLevel, accountId, null);
        submitType10(data);
    }

    public static void reportLoginRole(int gameServerId, int actorId, String actorName, int actorLevel, String accountId) {
        HashMap<String, Object> data = ReportBuilder.buildRequest("login", gameServerId, actorId, actorName, actorLevel, accountId, null);
        submitType10(data);
    }

    public static void reportPayment(int gameServerId, String accountId, String amount, String commodityName, String orderId, String paymentId) {
        // Uses CNY as the currency.
        reportPaymentWithCurrency(gameServerId, accountId, amount, commodityName, orderId, paymentId, "CNY");
    }

    public static void reportPaymentWithCurrency(int gameServerId, String accountId, String amount, String commodityName, String orderId, String paymentId, String currencyType) {
        int payNum;

        HashMap<String, Object> paymentData = new HashMap<>();
        paymentData.put("APPID", AppConfig.getAppId());
        paymentData.put("OS", "android");
        paymentData.put("PID", AppConfig.getPid());
        paymentData.put("OrderID", orderId);
        paymentData.put("UUID", DeviceUtils.getDeviceInfo());
        paymentData.put("ServerID", gameServerId);
        paymentData.put("User", accountId);
        // Actor name, id and level come from ResultPrefs rather than from parameters, so they
        // reflect whatever role was last stored there.
        paymentData.put("ActorName", ResultPrefs.getRecordName());
        paymentData.put("ActorID", ResultPrefs.getRecordId());
        paymentData.put("ActorLevel", ResultPrefs.getRecordLevel());
        paymentData.put("IP", ReportBuilder.getIp(true));
        paymentData.put("CurrencyType", currencyType);

        // The amount is sent in hundredths of the given value.
        try {
            // Example: " 12.34 " is trimmed to 12.34 and becomes 1234; "6" becomes 600; "0.125"
            // becomes 12.5, and intValue drops the fraction to give 12. A null amount throws in
            // trim and ends in the catch as 0. Results above Integer.MAX_VALUE wrap, because
            // intValue keeps only the low 32 bits.
            payNum = new BigDecimal(amount.trim()).movePointRight(2).intValue();
            SdkLog.logDebugTagged("Casey", "payNum: " + payNum);
        } catch (Exception e) {
            // An amount that does not parse is sent as 0.
            payNum = 0;
        }
        paymentData.put("Amount", payNum);

        JSONObject extInfo = new JSONObject();
        try {
            String deviceId = DeviceUtils.getDeviceUniqueId();
            extInfo.put("_imei", deviceId);
            extInfo.put("_androidid", DeviceUtils.getAndroidId());
            extInfo.put("_deviceid", DeviceUtils.getDeviceInfo());
            extInfo.put("_tz", DeviceUtils.getTimeZoneOffset());
            // The simulator key is present only on emulators; on other devices it is left out
            // rather than set to 0.
            if (SdkInternal.getInstance().isEmulator()) {
                extInfo.put("simulator", 1);
            }
        } catch (JSONException e2) {
            // Reached on a JSONException. The keys added so far remain, and ExtInfo is still sent.
            e2.printStackTrace();
        }
        paymentData.put("ExtInfo", extInfo.toString());

        // Here the parts are joined with no separator, unlike the underscore-joined actor signs.
        String sign = DeviceUtils.md5(AppConfig.getAppId() + orderId + DeviceUtils.getSignKey());
        paymentData.put("Sign", sign);

        postInBackground(14, paymentData);
    }
}
