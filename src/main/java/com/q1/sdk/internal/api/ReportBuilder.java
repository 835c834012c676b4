/*
 * Builds the field maps for two kinds of stats report: the app log, which every builder except
 * buildRequest gets from buildAppLog with its own action word, and the role log, built by
 * buildRequest. Each call reads the current app config, device values, the shared SdkInternal
 * online counters and advertising id, and the stored role record, so the map is a snapshot taken
 * at call time. Both payloads carry an MD5 Sign over underscore-joined fields plus the sign key,
 * and the same timestamp string is both signed and sent. Each call returns a new map.
 */
package com.q1.sdk.internal.api;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResultPrefs;
import com.q1.sdk.internal.SdkInternal;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Builds the payloads of the stats reports: type 9 (app log) and type 10 (role log).
 */
final class ReportBuilder {

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private ReportBuilder() {
    }

    static HashMap<String, Object> buildOnline() {
        return buildAppLog("online");
    }

    static HashMap<String, Object> buildOffline() {
        return buildAppLog("offline");
    }

    static HashMap<String, Object> buildHeartbeat() {
        return buildAppLog("heartbeat");
    }

    /**
     * @param eventData the game's event data (a JSON string)
     */
    static HashMap<String, Object> buildEvent(String eventName, String eventData) {
        // EventName and EventData are added after the sign is computed, so they are not covered by
        // it.
        HashMap<String, Object> data = buildAppLog("event");
        data.put("EventName", eventName);
        data.put("EventData", eventData);
        return data;
    }

    static HashMap<String, Object> buildLaunch() {
        return buildAppLog("launch");
    }

    static HashMap<String, Object> buildExit() {
        return buildAppLog("exit");
    }

    /**
     * Type-9 payload: the device and attribution ids, the advertising id, the start count, the
     * online counters (seconds) and the stored role record. The sign joins APPID, MAC, UUID,
     * RADID, RSID and Time with underscores, followed by the sign key.
     */
    private static HashMap<String, Object> buildAppLog(String action) {
        String appId = AppConfig.getAppId();
        String mac = getMac();
        String uuid = DeviceUtils.getDeviceInfo();
        String radid = AppConfig.getRadid();
        String rsid = AppConfig.getRsid();
        // Read once, so the Time field sent and the time inside the sign are the same string.
        String time = DeviceUtils.getTimestamp();
        // Field order matters to the server. With appId A, mac M, uuid U, radid R, rsid S and time
        // T, the hashed text is "A_M_U_R_S_T_" followed by the sign key.
        String sign = DeviceUtils.md5(appId + "_" + mac + "_" + uuid + "_" + radid + "_" + rsid + "_" + time + "_" + DeviceUtils.getSignKey());

        HashMap<String, Object> data = new HashMap<>();
        data.put("APPID", appId);
        // PID is sent as a string, while StartNum and the online counters keep the types their
        // sources return.
        data.put("PID", String.valueOf(AppConfig.getPid()));
        data.put("Action", action);
        data.put("MAC", mac);
        // IP, IMEI, AndroidID and GAID are sent but are not part of the sign.
        data.put("IP", getIp(true));
        data.put("UUID", uuid);
        data.put("IMEI", DeviceUtils.getDeviceUniqueId());
        data.put("AndroidID", DeviceUtils.getAndroidId());
        // Before an advertising id has been obtained the field holds "" rather than null.
        data.put("GAID", SdkInternal.advertisingId == null ? "" : SdkInternal.advertisingId);
        data.put("RADID", radid);
        data.put("RSID", rsid);
        data.put("StartNum", AppConfig.getStartNum());
        // Reads the shared counters as they stand now. Later changes to the counters do not affect
        // a map that has already been built.
        data.put("AppOnlineTime", SdkInternal.appOnlineTime);
        data.put("GameOnlineTime", SdkInternal.gameOnlineTime);
        data.put("ActorID", ResultPrefs.getRecordId());
        data.put("ActorName", ResultPrefs.getRecordName());
        data.put("ActorLevel", ResultPrefs.getRecordLevel());
        data.put("Time", time);
        data.put("Sign", sign);
        return data;
    }

    /**
     * Type-10 payload with the fields and sign of StatsReporter.reportActorAction, plus the game's
     * client data when given.
     */
    static HashMap<String, Object> buildRequest(String action, int gameServerId, int actorId, String actorName,
                                                int actorLevel, String accountId, String clientData) {
        String appId = AppConfig.getAppId();
        String pid = String.valueOf(AppConfig.getPid());
        String mac = getMac();
        // Read before the sign, although the IP is not part of it.
        String ip = getIp(true);
        String uuid = DeviceUtils.getDeviceInfo();
        String radid = AppConfig.getRadid();
        String rsid = AppConfig.getRsid();
        String loginTime = DeviceUtils.getTimestamp();
        // Unlike the type-9 sign, the server id sits just before the key, in decimal. For server
        // 12 the text ends "_T_12_" followed by the key.
        String sign = DeviceUtils.md5(appId + "_" + mac + "_" + uuid + "_" + radid + "_" + rsid + "_" + loginTime + "_" + gameServerId + "_" + DeviceUtils.getSignKey());

        HashMap<String, Object> data = new HashMap<>();
        data.put("APPID", appId);
        // ServerID, ActorLevel and ActorID go in as Integer values, not strings, while PID is a
        // string.
        data.put("ServerID", gameServerId);
        data.put("User", accountId);
        data.put("Action", action);
        data.put("ActorName", actorName);
        data.put("MAC", mac);
        data.put("UUID", uuid);
        data.put("RADID", radid);
        data.put("RSID", rsid);
        data.put("LoginTime", loginTime);
        data.put("ActorLevel", actorLevel);
        data.put("ActorID", actorId);
        data.put("PID", pid);
        data.put("Sign", sign);
        data.put("IP", ip);
        // When clientData is null the key is left out entirely rather than sent empty.
        if (clientData != null) {
            data.put("ClientData", clientData);
        }
        return data;
    }

    /**
     * Hardware address of the Wi-Fi interface (wlan0), or "" when it is not readable.
     */
    static String getMac() {
        try {
            // getByName returns null when the device has no interface of that name, which leads to
            // "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : address) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // The & 0xff stops sign extension. A byte of -86 becomes 170 and prints as "aa",
                // so six bytes give a 17-character "aa:bb:..." string.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The first non-loopback IPv4 address of the device, or "" when there is none. Every caller
     * passes true.
     */
    static String getIp(boolean useIPv4) {
        try {
            // Interfaces are scanned in the order the platform lists them, and the first match
            // wins, so IPv6 and loopback addresses are passed over. If no interfaces are listed,
            // the null result makes Collections.list throw, and that is caught below.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // After printing the trace, the method falls through to "".
            e.printStackTrace();
        }
        return "";
    }
}
