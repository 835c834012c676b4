/*
 * Exposes the SDK's public API as static methods that a game calls for permissions, login and
 * account binding, payment, sharing, and event and analytics reporting. Nearly every method
 * forwards its arguments straight to SdkInternal.getInstance(), so results, callbacks and any
 * state live there; this class declares no fields. A few getters read AppConfig or DeviceUtils
 * statically instead, and initThinkingDate() with no arguments calls a static SdkInternal method.
 * Many forwards rename the call, and some reorder or convert arguments, so a public signature here
 * does not always match the internal one.
 */
package com.q1.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.DeviceUtils;

public class Q1PlatformSDK {

    public static boolean init(Activity activity) {
        // Returns whatever SdkInternal.init reports for the activity; this class neither checks
        // nor caches the result.
        return SdkInternal.getInstance().init(activity);
    }

    /**
     * The permission type is a string key passed through unchanged, together with the callback.
     */
    public static void requestPermission(String type, IQ1PermissionCallback callBack) {
        SdkInternal.getInstance().requestPermission(type, callBack);
    }

    public static void requestPermissionForce(String type) {
        // The forced variant passes no callback.
        SdkInternal.getInstance().requestPermissionForce(type);
    }

    public static boolean hasPermission(String type) {
        return SdkInternal.getInstance().hasPermission(type);
    }

    public static void setPermission() {
        // The name differs from the internal call: this forwards to openPermissionSettings and
        // takes no permission type.
        SdkInternal.getInstance().openPermissionSettings();
    }

    public static void login(IQ1SdkLoginCallback callBack) {
        SdkInternal.getInstance().login(callBack);
    }

    public static void userBind(int type) {
        // The two userBind overloads reach different internal methods: without a callback this
        // calls bindByType, and with one it calls bindVisitorAccount.
        SdkInternal.getInstance().bindByType(type);
    }

    public static void userBind(int type, IQ1SdkLoginCallback callBack) {
        SdkInternal.getInstance().bindVisitorAccount(type, callBack);
    }

    public static void guestLogin(IQ1SdkLoginCallback callBack) {
        SdkInternal.getInstance().guestLogin(callBack);
    }

    public static void googleLogin(IQ1SdkLoginCallback callBack) {
        SdkInternal.getInstance().googleLogin(callBack);
    }

    public static void facebookLogin(IQ1SdkLoginCallback callBack) {
        SdkInternal.getInstance().facebookLogin(callBack);
    }

    public static void showUserCenter() {
        SdkInternal.getInstance().showUserCenter();
    }

    public static void pay(int orderType, String orderId, int totalRs, String productName, String sku, String notifyUrl, String remark, IQ1SdkPayCallback callBack) {
        // The int amount is turned into its decimal string by concatenation, e.g. 600 becomes
        // "600", so both pay overloads reach payByChannel with a String total.
        SdkInternal.getInstance().payByChannel(orderType, orderId, totalRs + "", productName, sku, notifyUrl, remark, callBack);
    }

    public static void pay(int orderType, String orderId, String totalRs, String productName, String sku, String notifyUrl, String remark, IQ1SdkPayCallback callBack) {
        SdkInternal.getInstance().payByChannel(orderType, orderId, totalRs, productName, sku, notifyUrl, remark, callBack);
    }

    public static void MyCardPay(int orderType, String orderId, int totalRs, String productName, String productDesc, String sku, String notifyUrl, IQ1SdkPayCallback callBack) {
        // Forwards to SdkInternal.pay, not payByChannel. productDesc moves from before sku to
        // after notifyUrl, the last position before the callback, and totalRs stays an int.
        SdkInternal.getInstance().pay(orderType, orderId, totalRs, productName, sku, notifyUrl, productDesc, callBack);
    }

    public static void googlePay(int orderType, String orderId, int totalRs, String productName, String sku, String remark, IQ1GooglePayCallback callback) {
        // googlePay and googlePayV2 reach different internal methods, payGoogle and
        // payGoogleDirect, and only V2 takes productDesc.
        SdkInternal.getInstance().payGoogle(orderType, orderId, totalRs, productName, sku, remark, callback);
    }

    public static void googlePayV2(int orderType, String orderId, int totalRs, String productName, String productDesc, String sku, String remark, IQ1GooglePayCallback callback) {
        SdkInternal.getInstance().payGoogleDirect(orderType, orderId, totalRs, productName, productDesc, sku, remark, callback);
    }

    public static void oneStorePay(int orderType, String orderId, String OneStoreProductId, String OneStoreDeveloperPayload, String productName, String sku, String remark,
          IQ1SdkPayCallback callback) {
        // Argument order changes on the way in: productName moves from after
        // OneStoreDeveloperPayload to after remark, just before the callback.
        SdkInternal.getInstance().payOneStore(orderType, orderId, OneStoreProductId, OneStoreDeveloperPayload, sku, remark, productName, callback);
    }

    /**
     * extensionMethod moves to the second position when forwarded to reportActorAction.
     */
    public static void loginInfo(int type, int serverId, String serverName, int levelNature, String extensionMethod, String custom) {
        // Apart from the moved extensionMethod, type stays first and serverId, serverName,
        // levelNature and custom keep their relative order.
        SdkInternal.getInstance().reportActorAction(type, extensionMethod, serverId, serverName, levelNature, custom);
    }

    public static void levelUp(int levelNature, int level, String levelStage, int serverId, String serverName) {
        // Arguments reach reportActor in the same order.
        SdkInternal.getInstance().reportActor(levelNature, level, levelStage, serverId, serverName);
    }

    public static void logout() {
        // Public logout is implemented by SdkInternal.releaseResources and takes no callback.
        SdkInternal.getInstance().releaseResources();
    }

    public static void setDebug(boolean debug) {
        SdkInternal.getInstance().setDebug(debug);
    }

    /**
     * 开启SDK运行日志展示在logcat日志中
     */
    public static void setLogcat(boolean openLogCat) {
        // This is a separate switch from setDebug and is forwarded to setLogcatEnabled.
        SdkInternal.getInstance().setLogcatEnabled(openLogCat);
    }

    public static void openUrl(String url) {
        // TextUtils.isEmpty catches both null and empty, so SdkInternal.openUrl is never called
        // with either.
        if (!TextUtils.isEmpty(url)) {
            SdkInternal.getInstance().openUrl(url);
        }
    }

    public static void shareUrl2FB(String fbParam, IQ1SdkShareCallback callback) {
        // The string goes to shareText.
        SdkInternal.getInstance().shareText(fbParam, callback);
    }

    /**
     * @param sharedUrl 提供String形式的imageUrl分享图片
     */
    public static void shareImage2FB(String sharedUrl, IQ1SdkShareCallback callback) {
        // The string overload goes to shareUrl, the Bitmap one to shareBitmap and the byte-array
        // one to shareBytes. Java picks the overload by the argument's static type, so a bare null
        // first argument is ambiguous and needs a cast.
        SdkInternal.getInstance().shareUrl(sharedUrl, callback);


    }

    /**
     * @param bitmap   提供Bitmap对象存储图片
     */
    public static void shareImage2FB(Bitmap bitmap, IQ1SdkShareCallback callback) {
        SdkInternal.getInstance().shareBitmap(bitmap, callback);
    }

    /**
     * @param sharedImageBytes 提供byte[]存储图片
     */
    public static void shareImage2FB(byte[] sharedImageBytes, IQ1SdkShareCallback callback) {
        SdkInternal.getInstance().shareBytes(sharedImageBytes, callback);
    }

    public static void inviteFbFriends(String param) {
        // The single param string is passed through unchanged.
        SdkInternal.getInstance().inviteFbFriends(param);
    }

    public static void startEvent(String event, String json) {
        // Forwards to recordEvent; the JSON string is passed as-is, and no parsing happens in this
        // class.
        SdkInternal.getInstance().recordEvent(event, json);
    }

    public static void userEvent(int type, int serverId, String serverName, int levelNature, String extension, String boost, String custom) {
        // All seven arguments reach reportEvent in the same order.
        SdkInternal.getInstance().reportEvent(type, serverId, serverName, levelNature, extension, boost, custom);
    }

    public static void roleCreate(int serverId, int createTime, String serverName, int levelNature, String levelStage) {
        // createTime is an int here and is forwarded unchanged to reportCreateRole.
        SdkInternal.getInstance().reportCreateRole(serverId, createTime, serverName, levelNature, levelStage);
    }

    public static void roleLogin(int serverId, int loginTime, String serverName, int loginLevel, String loginStage) {
        // Arguments reach reportLoginRole in the same order; loginTime is an int.
        SdkInternal.getInstance().reportLoginRole(serverId, loginTime, serverName, loginLevel, loginStage);
    }

    public static void idAuth(boolean isServer) {
        // isServer is passed through to showIdAuth.
        SdkInternal.getInstance().showIdAuth(isServer);
    }

    public static boolean isIdAuth() {
        return SdkInternal.getInstance().isIdAuth();
    }

    public static void reportPayment(int serverId, String serverName, int levelNature, String orderId, String productName, String currencyCode) {
        // The three reportPayment overloads reach three internal methods: recordPayment,
        // recordPaymentWithCurrency and recordPaymentDetails.
        SdkInternal.getInstance().recordPayment(serverId, serverName, levelNature, orderId, productName, currencyCode);
    }

    public static void reportPayment(int serverId, String serverName, int levelNature, String orderId, String productName, String currencyCode, String forceFillIn) {
        // The two seven-argument overloads differ only in the third parameter, int levelNature
        // here versus String productName below, so an int third argument selects this one.
        SdkInternal.getInstance().recordPaymentWithCurrency(serverId, serverName, levelNature, orderId, productName, currencyCode, forceFillIn);
    }

    public static void reportPayment(int totalAmount, String orderId, String productName, String serverName, String levelStage, String userServer, String extension) {
        // totalAmount leads here, and serverName and levelStage follow the order strings.
        SdkInternal.getInstance().recordPaymentDetails(totalAmount, orderId, productName, serverName, levelStage, userServer, extension);
    }

    public static boolean isEmulator() {
        return SdkInternal.getInstance().isEmulator();
    }

    public static String uuid() {
        return SdkInternal.getInstance().getUuid();
    }

    public static void setRegion(int index) {
        // Forwards to changeRegion; getRegion reads back through getCachedRegion.
        SdkInternal.getInstance().changeRegion(index);
    }

    public static int getRegion() {
        return SdkInternal.getInstance().getCachedRegion();
    }

    public static String appId() {
        // This and the following config getters read AppConfig statically, without SdkInternal.
        return AppConfig.getAppId();
    }

    public static String appKey() {
        return AppConfig.getAppKey();
    }

    public static int recommender() {
        return AppConfig.getRecommendUserId();
    }

    public static int pid() {
        return AppConfig.getPid();
    }

    public static int puid() {
        return AppConfig.getPuid();
    }

    public static String radid() {
        return AppConfig.getRadid();
    }

    public static String rsid() {
        return AppConfig.getRsid();
    }

    public static boolean visitor() {
        // Reads DeviceUtils.isTrialAccount directly, not through SdkInternal.
        return DeviceUtils.isTrialAccount();
    }

    public static void setRadidAndRsid(String radId, String creatives) {
        // creatives is passed as the second argument to saveRadidRsid.
        AppConfig.saveRadidRsid(radId, creatives);
    }

    public static void onActivityResult(int requestCode,
                                        int resultCode, Intent data) {
        // requestCode, resultCode and data are passed on unchanged.
        SdkInternal.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void setQ1SDKListener(Q1SDKListener q1SDKListener) {
        // The listener is handed to SdkInternal.setListener; this class keeps no reference to it.
        SdkInternal.getInstance().setListener(q1SDKListener);
    }

    public static void startTrack(int levelType, int levelNum, String levelName, int coin, int vipLevel, int vipNum) {
        // The two startTrack overloads reach unrelated methods: this one calls loginRole with
        // level and VIP figures, and the single-string one calls analyticsLogin.
        SdkInternal.getInstance().loginRole(levelType, levelNum, levelName, coin, vipLevel, vipNum);
    }

    public static String imeiMD5() {
        return SdkInternal.getInstance().getImeiMd5();
    }

    public static void startTrack(String username) {
        // The username is forwarded to analyticsLogin.
        SdkInternal.getInstance().analyticsLogin(username);
    }

    public static void setSuperProperties(String value) {
        // The value string is passed to setSuperProperties unchanged, and clearSuperProperties
        // below takes no key.
        SdkInternal.getInstance().setSuperProperties(value);
    }

    public static void clearSuperProperties() {
        SdkInternal.getInstance().clearSuperProperties();
    }

    public static void userSetOnce(String key) {
        // The one-argument userSetOnce, userSet and userAdd each pass a single string to a bulk
        // internal method, and their two-argument forms call a per-key method.
        SdkInternal.getInstance().setUserPropertiesOnce(key);
    }

    public static void userSetOnce(String key, String value) {
        SdkInternal.getInstance().setUserPropertyOnce(key, value);
    }

    public static void userSet(String key) {
        SdkInternal.getInstance().setUserPropertiesLogged(key);
    }

    public static void userSet(String key, String value) {
        SdkInternal.getInstance().setUserProperty(key, value);
    }

    public static void userAdd(String key) {
        SdkInternal.getInstance().addUserProperties(key);
    }

    public static void userAdd(String key, long value) {
        // Unlike the other user-property setters, the value here is a long and goes to
        // addUserCounter.
        SdkInternal.getInstance().addUserCounter(key, value);
    }

    /**
     * This call and endTrack differ only in the flag passed to analyticsLogout: false here, true
     * there.
     */
    public static void endTrackWithoutEvent() {
        SdkInternal.getInstance().analyticsLogout(false);
    }

    public static void endTrack() {
        SdkInternal.getInstance().analyticsLogout(true);
    }

    public static void initThinkingDate() {
        // The no-argument form calls the static SdkInternal.initAnalytics without getInstance(),
        // while the two-argument form goes through the instance.
        SdkInternal.initAnalytics();
    }

    public static void initThinkingDate(String username, String attr) {
        SdkInternal.getInstance().initAnalyticsWithIds(username, attr);
    }

    public static void trackLevelUp(int level) {
        // Forwards to setLevel; trackVipLevelUp below uses setVipLevel in the same way.
        SdkInternal.getInstance().setLevel(level);
    }

    public static void updateProperty(String key, Object value) {
        // The value is passed as a plain Object, and its type is not checked here.
        SdkInternal.getInstance().updateProperty(key, value);
    }

    public static void setUserProperties(String propertiesString) {
        // The whole properties string is forwarded as one argument.
        SdkInternal.getInstance().setUserProperties(propertiesString);
    }

    public static void appendProperty(String key, long value) {
        // Forwards to appendProperties with a long value.
        SdkInternal.getInstance().appendProperties(key, value);
    }

    public static void trackVipLevelUp(int level) {
        SdkInternal.getInstance().setVipLevel(level);
    }

    public static void trackEvent(String key, String value) {
        // trackEvent and track reach different internal methods of the same names, each taking two
        // strings.
        SdkInternal.getInstance().trackEvent(key, value);
    }

    public static void track(String event, String attr) {
        SdkInternal.getInstance().track(event, attr);
    }

    public static void trackCreateRole(int amount, String tid, int coin, String name, int cash, int gold, int vipLevel, int vipAmount, String other) {
        // All nine arguments reach createRole in the same order.
        SdkInternal.getInstance().createRole(amount, tid, coin, name, cash, gold, vipLevel, vipAmount, other);
    }

    public static void trackUpdateTotalRevenue(int count) {
        // The count is forwarded to updateTotalRevenue.
        SdkInternal.getInstance().updateTotalRevenue(count);
    }

    public static void trackUpdateName(String name) {
        // The new name is forwarded to updateRoleName.
        SdkInternal.getInstance().updateRoleName(name);
    }

    public static boolean sessionValid() {
        // Forwards to isTokenValid.
        return SdkInternal.getInstance().isTokenValid();
    }

    public static String getEmail() {
        return SdkInternal.getInstance().getEmail();
    }

    public static boolean changeLanguage(int language) {
        // The boolean comes from SdkInternal.changeLanguage, which receives the int language
        // unchanged.
        return SdkInternal.getInstance().changeLanguage(language);
    }
}
