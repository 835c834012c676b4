/*
 * Builds request URLs as a base host plus an endpoint path, both chosen by the integer command
 * type. The host names come from the host_config.properties asset. loadHostConfig copies every
 * entry into a static map and picks the region name for SdkInternal's current region code.
 * refreshRegion redoes that pick from the same map. The debug or release base is chosen on every
 * call, so loadHostConfig should run first. Until it does, region is empty and the fixed fallback
 * hosts are used.
 */
package com.q1.sdk.internal.api;

import android.content.Context;
import android.text.TextUtils;

import com.q1.sdk.internal.SdkInternal;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves request URLs from the command type and the configured region hosts.
 */

public class HostConfig {

    /**
     * Every key and value from host_config.properties: region_name<code> entries and
     * host_<service>_<region>[_debug] host prefixes. It is filled only by loadHostConfig.
     */
    private static Map<String, String> hostRegionNames = new HashMap<>();
    /**
     * Name of the active region, or empty or null for none. Both base-URL methods treat empty and
     * null alike through TextUtils.isEmpty, and then fall back to fixed hosts.
     */
    private static String region = "";

    // Base host for the command followed by the endpoint path of the command.
    static String getRequestUrl(int commandType) {
        StringBuilder sb = new StringBuilder();
        String url = null;
        // The switch below only picks the path. Its result is always appended to this base, so the
        // same command maps to the same path in debug and release.
        String baseUrl = SdkInternal.getInstance().isDebug() ? getDebugBaseUrl(commandType) : getBaseUrl(commandType);
        // A command type that matches no case leaves url null, and StringBuilder then appends the
        // literal text "null" after the base.
        switch (commandType) {
            case 2:
                url = "MUserLogOnV2";
                break;
            case 3:
                url = "MRegisterVerifyCodeV2";
                break;
            case 12:
                url = "MRegisterByPWD";
                break;
            case 4:
                url = "MRegisterByPWDCheck";
                break;
            case 6:
                url = "MForgotPasswordV2";
                break;
            case 7:
                url = "MUserRegisterV2";
                break;
            case 8:
                url = "MCheckUserV2";
                break;
            case 13:
                url = "MRealNameAuthent";
                break;
            case 9:
                url = "AppLog/AddAppStartLog";
                break;
            case 10:
                url = "AppLog/AddAppLoginLog";
                break;
            case 11:
                url = "AppLog/AddAppUserLevelLog";
                break;
            case 14:
                url = "AddAppPayLog";
                break;
            case 17:
                url = "MSetPasswordAICheck";
                break;
            case 5:
                url = "MSetPasswordAIVerifyCode";
                break;
            case 18:
                url = "MSetPasswordAI";
                break;
            case 23:
                url = "MSetPassword";
                break;
            case 25:
                url =  "payment/MOrderAdd";
                break;
            case 32:
                url = "CallBack/MyCardOrderResult";
                break;
            // Commands 26 and 27 share the PayOrderConfirm path. They reach different services
            // only because their base URLs end in GooglePlay/ and OneStore/.
            case 27:
                url = "PayOrderConfirm";
                break;
                // 谷歌支付接口
            case 26:
                url = "PayOrderConfirm";
                break;
            case 28:
                url = "MGJUserBind";
                break;
            case 24:
                url = "MGJUserLogOn";
                break;
            case 16:
                url = "MCheckUserNameExists";
                break;
            case 15:
                url = "MGetConfigData";
                break;
            case 20:
                url = "MBindPhone";
                break;
            case 22:
                url = "MBindEmail";
                break;
            case 19:
                url = "MBindPhoneVerifyCode";
                break;
            case 21:
                url = "MBindEmailVerifyCode";
                break;
        }
        sb.append(baseUrl).append(url);
        return sb.toString();
    }


    /**
     * Example: with region code 3, region becomes the value of region_name3. If that key is
     * absent, region becomes null and the fallback hosts are used. Any exception while opening or
     * parsing the asset is printed and swallowed, which leaves the map and region as they were.
     */
    public static void loadHostConfig(Context context) {
        Properties properties = new Properties();
        try {
            InputStream is = context.getAssets().open("host_config.properties");
            properties.load(is);

            for (Object key : properties.keySet()){
                String name = key.toString();
                hostRegionNames.put(name, properties.getProperty(name));
            }
            region = hostRegionNames.get("region_name"+SdkInternal.getInstance().getRegionCode());
            if (is != null)
                is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static  String getDebugBaseUrl(int commandType) {
        // The debug branch also requires the host_appdate_ea_debug key, not just a region. An
        // asset with a region but no such key still gets the fixed debug hosts.
        if (TextUtils.isEmpty(region) || !hostRegionNames.containsKey("host_appdate_ea_debug")) {
            // The commands fall into groups: 9, 10, 11, 14 go to the app-data host; 2, 8, 24, 28
            // to login; 25, 32 to pay; 26 and 27 to the pay-check host; all others to the register
            // host.
            switch (commandType) {
                case 10:
                case 9:
                case 11:
                case 14:
                    return "http://appdata.4g.sdk-host.example:800/api/";
                case 2:
                case 8:
                case 24:
                case 28:
                    return "http://login.4g.sdk-host.example:800/mapi.asmx/";
                case 25:
                case 32:
                    return "http://pay.yy.4g.sdk-host.example:800/";
                case 26:
                    return "http://api-paycheck.4g.sdk-host.example:800/api/GooglePlay/";
                case 27:
                    return "http://api-paycheck.4g.sdk-host.example:800/api/OneStore/";
            }
            return "http://passport.4g.sdk-host.example:800/mapi.asmx/";
        } else {
            switch (commandType) {
                case 10:
                case 9:
                case 11:
                case 14:
                    // Example: region "ea" with command 10 reads host_appdate_ea_debug and puts
                    // its value in front of the fixed debug domain and port. If the key is
                    // missing, String.format inserts "null".
                    return String.format("http://%s.4g.sdk-host.example:800/api/", hostRegionNames.get("host_appdate_"+region + "_debug"));
                case 2:
                case 8:
                case 24:
                case 28:
                    return String.format("http://%s.4g.sdk-host.example:800/mapi.asmx/", hostRegionNames.get("host_login_"+region + "_debug"));
                case 25:
                case 32:
                    return String.format("http://%s.yy.4g.sdk-host.example:800/", hostRegionNames.get("host_pay_"+region + "_debug"));
                case 26:
                    return String.format("http://%s.4g.sdk-host.example:800/api/GooglePlay/", hostRegionNames.get("host_paycheck_"+region + "_debug"));
                case 27:
                    return String.format("http://%s.4g.sdk-host.example:800/api/OneStore/", hostRegionNames.get("host_paycheck_"+region + "_debug"));
            }
            return String.format("http://%s.4g.sdk-host.example:800/mapi.asmx/", hostRegionNames.get("host_register_"+region + "_debug"));
        }
    }


    private static String getBaseUrl(int commandType) {
        if (TextUtils.isEmpty(region)) {
            switch (commandType) {
                case 10:
                case 9:
                case 11:
                case 14:
                    return "https://appdata.sdk-host.example/api/";
                case 2:
                case 8:
                case 24:
                case 28:
                    return "https://login-hk.sdk-host.example/mapi.asmx/";
                case 25:
                case 32:
                    return "https://pay-yy.sdk-host.example/";
                case 26:
                    return "https://paycheck-hk.sdk-host.example/api/GooglePlay/";
                case 27:
                    return "https://paycheck-hk.sdk-host.example/api/OneStore/";
            }
            return "https://passport.sdk-host.example/mapi.asmx/";
        } else {
            switch (commandType) {
                case 10:
                case 9:
                case 11:
                case 14:
                    return String.format("https://%s.com/api/", hostRegionNames.get("host_appdate_"+region));
                case 2:
                case 8:
                case 24:
                case 28:
                    return String.format("https://%s.com/mapi.asmx/", hostRegionNames.get("host_login_"+region));
                case 25:
                case 32:
                    return String.format("https://%s.com/", hostRegionNames.get("host_pay_"+region));
                case 26:
                    return String.format("https://%s.com/api/GooglePlay/", hostRegionNames.get("host_paycheck_"+region));
                case 27:
                    return String.format("https://%s.com/api/OneStore/", hostRegionNames.get("host_paycheck_"+region));
            }
            return String.format("https://%s.com/mapi.asmx/", hostRegionNames.get("host_register_"+region));
        }
    }

    /**
     * Region code 0 sets region to null, which selects the fallback hosts. Any other code is
     * looked up again in the map built by loadHostConfig. Before that load it finds nothing and
     * also gives null.
     */
    public static void refreshRegion() {
        if (SdkInternal.getInstance().getRegionCode() == 0) {
            region = null;
        } else {
            region = hostRegionNames.get("region_name"+SdkInternal.getInstance().getRegionCode());
        }

    }

}
