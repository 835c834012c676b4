/*
 * Reads the SDK's settings from the application's manifest meta-data, loaded once into a shared
 * Bundle, and hands them out through static getters. Two ids, radid and rsid, are also stored in
 * the "rs" SharedPreferences file and cached in static strings. A stored value wins over the
 * manifest value, and saveRadidRsid and checkClipboardCode change the stored values.
 * checkClipboardCode also counts app launches in prefs, so getStartNum returns 0 until
 * checkClipboardCode has run in this process.
 */
package com.q1.sdk.internal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class AppConfig {

    /**
     * Set when the class loads, so SdkInternal must already hold a context before any AppConfig
     * member is touched.
     */
    private static SharedPreferences prefs = SdkInternal.getInstance().getContext().getSharedPreferences("rs", Context.MODE_PRIVATE);

    /**
     * Volatile so that the double-checked locking in getMetaData publishes a fully built Bundle to
     * other threads.
     */
    private static volatile Bundle metaData;
    private static String cachedRadid = "";
    private static String cachedRsid = "";
    private static int startNum=0;

    /**
     * Loads the meta-data under the class lock only while it is still null. ai.metaData is null
     * when the manifest declares no meta-data, and the second check below then replaces it with an
     * empty Bundle. Because of that, getters never receive null and simply see their defaults.
     */
    private static Bundle getMetaData() {
        if (metaData == null) {
            synchronized (AppConfig.class) {
                if (metaData == null) {
                    Context ctx = SdkInternal.getInstance().getContext();
                    try {
                        PackageManager pm = ctx.getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                        metaData = ai.metaData;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        metaData = new Bundle();
                    }

                }
                if (metaData == null) {
                    metaData = new Bundle();
                }
            }
        }
        return metaData;
    }

    public static String getDebug(){
        return getMetaData().getString("Q1_DEBUG");
    }

    /**
     * Returns -1 when the key is missing, so callers can tell "not set" apart from 0.
     */
    public static int getLoginType(){
        return getMetaData().getInt("Q1_LOGIN_TYPE",-1);
    }

    public static int getPayType(){
        return getMetaData().getInt("Q1_PAY_TYPE",-1);
    }
    public static String getPayDebug() {
        // The manifest can store a value as a number rather than a string, and getString would
        // return null for it. containsKey plus toString returns it as text either way, and the
        // default is used only when the key is absent.
        if(getMetaData().containsKey("Q1_PAY_DEBUG")) {
            return getMetaData().get("Q1_PAY_DEBUG").toString();
        }
        return getMetaData().getString("Q1_PAY_DEBUG","12345678");
    }

    public static String getGoogleClientId() {
        try{
            String id = (String) getMetaData().get("Q1_Google_Client_Id");
            return id == null ? "" : id;
        } catch (Exception e){
            e.printStackTrace();
            // Reached when the value is not a string, such as a numeric id.
            return getMetaData().get("Q1_Google_Client_Id").toString();
        }

    }

    public static String getFacebookAppId() {
        try{
            return getMetaData().getString("com.facebook.sdk.ApplicationId", "");
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }

    }
    /**
     * 获取AppKey
     * @return
     */
    public static String getAppKey() {
        // In debug mode the app key comes from Q1_DEBUG instead of Q1_APPKEY.
        if (SdkInternal.getInstance().isDebug()) {
            return getDebug();
        } else {
            return getMetaData().getString("Q1_APPKEY");
        }
    }

    /**
     * 获取PayKey
     * @return
     */
    public static String getPayKey() {
        // In debug mode the pay key comes from getPayDebug instead of Q1_PAY_KEY.
        if (SdkInternal.getInstance().isDebug()) {
            return getPayDebug();
        } else {
            return getMetaData().getString("Q1_PAY_KEY");
        }
    }

    public static String getAppId() {
        // Read as an int. Bundle.getInt returns 0 for a value of another type, so a string-typed
        // Q1_APPID yields "0". A missing key yields "".
        return getMetaData().containsKey("Q1_APPID") ? String.valueOf(getMetaData().getInt("Q1_APPID")) : "";
    }

    public static String getStartNum(){return String.valueOf(startNum);}

    /**
     * 默认推荐用户
     * @return
     */
    public static int getRecommendUserId() {
        // Bundle.getInt returns 0 when the key is absent, and the same holds for getPid and
        // getPuid.
        return getMetaData().getInt("Q1_RecommendUserId");
    }

    /**
     * 获取当前Pid
     * @return
     */
    public static int getPid() {
        return getMetaData().getInt("Q1_Pid");
    }
    /**
     * 获取当前Pid名称
     * @return
     */
    public static String getPidName() {
        return getMetaData().getString("Q1_PID_NAME");
    }
    /**
     * 获取Thinking AppId
     * @return
     */
    public static String getThinkingAppId() {
        return getMetaData().getString("Q1_THINKING_APPID", "");
    }
    /**
     * 获取Thinking Url
     * @return
     */
    public static String getThinkingUrl() {
        return getMetaData().getString("Q1_THINKING_URL", "");
    }
    /**
     * 获取Puid
     * @return
     */
    public static int getPuid() {
        return getMetaData().getInt("Q1_Puid");
    }
    /**
     * 获取Radid
     * @return
     */
    public static  String getRadid() {
        // Lookup order is: cached value, then stored prefs, then manifest string, then manifest
        // int. A missing key gives "".
        if (TextUtils.isEmpty(cachedRadid)) {
            cachedRadid = prefs.getString("Q1_Radid","");
            if (TextUtils.isEmpty(cachedRadid)) {
               String tmpId = getMetaData().getString("Q1_Radid");
                // A purely numeric manifest value is stored as an Integer, so getString returns
                // null for it. The key is then read as an int instead, for example 123 becomes
                // "123".
                if(tmpId == null && getMetaData().containsKey("Q1_Radid")) {
                    tmpId = String.valueOf(getMetaData().getInt("Q1_Radid"));
                }
                if (tmpId == null) {
                    tmpId = "";
                }
                cachedRadid = tmpId;
            }
        }
        return cachedRadid;
    }

    /**
     * 获取Rsid
     * @return
     */
    public static  String getRsid() {
        // Uses the same lookup order as getRadid: cache, then prefs, then manifest string, then
        // manifest int, with "" when none is found.
        if (TextUtils.isEmpty(cachedRsid)) {
            cachedRsid = prefs.getString("Q1_Rsid","");
            if (TextUtils.isEmpty(cachedRsid)) {
                String tmpId = getMetaData().getString("Q1_Rsid");
                if(tmpId == null && getMetaData().containsKey("Q1_Rsid")) {
                    tmpId = String.valueOf(getMetaData().getInt("Q1_Rsid"));
                }
                if (tmpId == null) {
                    tmpId = "";
                }
                cachedRsid = tmpId;
            }
        }
        return cachedRsid;
    }

    /**
     * An empty or null argument leaves that id untouched. Clearing the cache makes the next getter
     * reread prefs, so the new value wins over the manifest.
     */
    public static void saveRadidRsid(String radid, String rsid) {
        if (!TextUtils.isEmpty(radid)) {
            prefs.edit().putString("Q1_Radid",radid).commit();
            cachedRadid = "";
        }
        if (!TextUtils.isEmpty(rsid)) {
            prefs.edit().putString("Q1_Rsid", rsid).commit();
            cachedRsid = "";
        }
    }

    /**
     * 是否隐藏 手机登陆方式
     * @return
     */
    public static boolean isHideMobile() {
        return getMetaData().getBoolean("Q1_HideMobile", false);
    }

    /**
    * 是否隐藏 试玩按钮
    * @return
    */
    private static boolean isHideTrial() {
        return getMetaData().getBoolean("Q1_HideTrial", false);
    }

    public static boolean isHideGpfb() {
        return getMetaData().getBoolean("Q1_HideGPFB", false);
    }

    /**
     * 绑定试玩账号时 三方账号已被占用 是否强制登录
     * @return
     */
    public static boolean isForceGpfb() {
        return getMetaData().getBoolean("Q1_ForceGPFB", true);
    }

    /**
     * The server setting from ClientConfig decides first: 2 always shows the trial button and 0
     * always hides it. Any other value falls back to the manifest flag Q1_HideTrial.
     */
    public static boolean isTrialVisible() {
        int guestLogin = ClientConfig.getTryUserEnable();
        if(guestLogin == 2) {
            return true;
        } else if(guestLogin == 0) {
            return false;
        } else if(isHideTrial()) {
            return false;
        }
        return true;
    }

    public static void checkClipboardCode() {

        // The launch counter is kept across app launches and written synchronously with commit, so
        // the value read on the next launch includes this one.
        startNum = prefs.getInt("STARTNUM",0);
        startNum += 1;
        prefs.edit().putInt("STARTNUM", startNum).commit();

        try {
            // The clipboard is read only when the stored counter has just become 1.
            if(startNum == 1) {
                ClipboardManager clipboard = (ClipboardManager) SdkInternal.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                if (!clipboard.hasPrimaryClip()) {
                    return;
                }

                ClipData clipData = clipboard.getPrimaryClip();
                ClipData.Item item = clipData.getItemAt(0);

                String pasteText = item.getText().toString();

                if(DeviceUtils.isValidTag(pasteText)) {
                    // Drops the first and last character and splits the rest on ':'. For example,
                    // "x12:34y" gives the parts "12" and "34".
                    String tag = pasteText.substring(1,pasteText.length()-1);
                    String[] tagIds = tag.split(":");
                    // Only a tag with exactly two parts is used, and the clipboard is cleared only
                    // in that case.
                    if (tagIds.length == 2) {
                        // The tag is adopted when no radid is known yet, or when it names the
                        // current radid and no rsid is set. Both values are cached and saved.
                        if ((getRadid().equals(tagIds[0]) && TextUtils.isEmpty(getRsid())) || TextUtils.isEmpty(getRadid())) {
                            cachedRadid = tagIds[0];
                            prefs.edit().putString("Q1_Radid",cachedRadid).commit();

                            cachedRsid = tagIds[1];
                            prefs.edit().putString("Q1_Rsid", cachedRsid).commit();
                        }

                        // 清空剪贴板中的tag
                        clipboard.setPrimaryClip(ClipData.newPlainText("clear text copy", ""));
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        prefs.edit().apply();

    }
}
