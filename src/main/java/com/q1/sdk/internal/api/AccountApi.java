/*
 * Builds, signs and sends the SDK's account, binding, verification and payment requests, then
 * routes each server reply to an ApiCallback. Every public method first checks the network; when
 * it is down, the method shows a toast and returns without calling back. Otherwise it chains
 * Request steps: a build step assembles a HashMap of parameters, usually adds a sign from
 * DeviceUtils.md5, and performs the HTTP call through HttpExecutor. A follow-up step then hands
 * the JSON reply to CallbackHelper.dispatchResponse, or to a local handler on the UI executor. The
 * login handlers also persist session and account state in UserInfoStore and notify
 * CallbackRegistry. The shared static resolver turns reply codes into a success test and a string
 * resource id.
 */
package com.q1.sdk.internal.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.ByteEncoder;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.internal.SdkLog;
import com.q1.sdk.internal.UserInfoStore;
import com.q1.sdk.internal.task.Continuation;
import com.q1.sdk.internal.handler.DefaultErrorHandler;
import com.q1.sdk.internal.task.Request;
import com.q1.sdk.ui.DialogManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class AccountApi {

    /**
     * Shared by every handler in this class to decide whether a reply code means success and which
     * string resource describes it; it is fetched once when the class is loaded.
     */
    private static ResponseCodeResolver resolver = ResponseCodeResolver.getInstance();

    /**
     * Account login. With a non-empty account the request carries the account and its encoded
     * password; with an empty or null account it goes out with blank credentials. The reply is
     * handled on the UI executor by handleLoginResponse, and the loading dialog is hidden only
     * after that handler returns. The last step gets the error handler's token, or null when no
     * handler is given.
     */
    public static void login(final String account, final String password, final ApiCallback callback, DefaultErrorHandler errorHandler, boolean disableShowLoadingDialog) {
        // Only logged; this timestamp is not sent with the request.
        long loginRequestTime = System.currentTimeMillis();
        SdkLog.logArrow("loginRequestTime", String.valueOf(loginRequestTime));
        // Offline: a toast is shown and the method returns, so neither the callback nor
        // CallbackRegistry hears about this attempt. Every public method below starts with the
        // same check.
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        // showLoading starts the chain; building and sending the request runs on the background
        // executor so the blocking HTTP call stays off the UI thread.
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) {
                // The JSON returned here becomes the result that the next step reads through
                // task.getResult().
                return buildLoginParams(account, password);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWith(new Continuation<JSONObject, Void>() {
            @Override
            public Void execute(Request<JSONObject> task) {
                // Runs on the UI executor because the handler reaches dialogs, the registry and
                // the caller's callback.
                handleLoginResponse(task.getResult(), account, password, callback, disableShowLoadingDialog);
                DialogManager.hideLoading();
                return null;
            }
        }, Request.UI_EXECUTOR, errorHandler == null ? null : errorHandler.getToken());
    }

    /**
     * Builds and sends the login request under command 2. The sign text joins its parts in a fixed
     * order: GameID "10", UUID "u", account "a", encoded password "p", time "t" and app key "k"
     * give "10uaptk", while an empty account gives "10utk". Changing the order or the parts
     * changes the sign.
     */
    private static JSONObject buildLoginParams(String account, String password) {
        HashMap<String, Object> params = new HashMap<>();
        String gameId = AppConfig.getAppId();
        // The app key is never put in the map; it only enters the sign text, here and in every
        // other builder.
        String appKey = AppConfig.getAppKey();
        String pid = String.valueOf(AppConfig.getPid());
        String radid = AppConfig.getRadid();
        String rsid = AppConfig.getRsid();
        // UUID and time are read once and reused for both the map and the sign text, so the signed
        // values are the sent ones.
        String uuid = DeviceUtils.getDeviceInfo();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", gameId);
        params.put("PID", pid);
        params.put("Radid", radid);
        params.put("Rsid", rsid);
        params.put("UUID", uuid);
        params.put("time", time);
        String signText;
        // 正常登录
        if (!TextUtils.isEmpty(account)) {
            params.put("username", account);
            // The encoded form, not the raw password, is both sent and signed.
            password = ByteEncoder.encode(password);
            params.put("Password", password);
            signText = gameId + uuid + account + password + time + appKey;
        } else {
            // The keys are still present with empty values, but the sign leaves them out.
            params.put("username", "");
            params.put("Password", "");
            signText = gameId + uuid + time + appKey;
        }
        // Always "0" on this request, whereas bindAccount and the phone-code verification pass
        // Userbind from their caller.
        params.put("Userbind", "0");
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        // Blocks on the calling background thread until the reply is parsed and returned.
        return HttpExecutor.getJson(2, params);
    }

    /**
     * Turns the login reply into callbacks. A null callback returns at once, before any state is
     * saved or CallbackRegistry is told. A non-success code goes to both callback.onFailure and
     * CallbackRegistry.onLoginErrorRes, with the resource id resolved for command 2.
     */
    private static void handleLoginResponse(JSONObject json, String account, String password, ApiCallback callback, boolean disableShowLoadingDialog) {
        if (callback == null) {
            return;
        }
        int code = ResponseFields.getCode(json);
        int resId = resolver.getResponseResId(2, code);
        if (!resolver.isSuccess(code)) {
            callback.onFailure(code, resId);
            CallbackRegistry.getInstance().onLoginErrorRes(code, resId);
            return;
        }
        // Success path: every field is read first, and saveLoginState plus the open-info write run
        // before the session is checked, so they happen even when the session turns out empty.
        int pid = ResponseFields.getPid(json);
        int user = ResponseFields.getUser(json);
        String session = ResponseFields.getSession(json);
        boolean isTry = ResponseFields.isTry(json);
        int nonKid = ResponseFields.getNonKid(json);
        boolean isBindPhone = ResponseFields.isBindPhone(json);
        boolean isBindEmail = ResponseFields.isBindEmail(json);
        String openInfo = ResponseFields.getOpenInfo(json);
        //保存session
        saveLoginState(account, password, session, user, isTry, nonKid, isBindPhone, isBindEmail);
        UserInfoStore.getInstance().saveOpenInfo(openInfo);
        // A success code without a session still counts as a failure. It is reported as code -1,
        // resolved for command 2, after the account and options have already been saved.
        if (TextUtils.isEmpty(session)) {
            int errorCode = -1;
            resId = resolver.getResponseResId(2, errorCode);
            callback.onFailure(errorCode, resId);
            CallbackRegistry.getInstance().onLoginErrorRes(errorCode, resId);
            return;
        } else {
            // 设置登录成功回调
            Q1UserInfo info = new Q1UserInfo(session, openInfo, user, pid);
            // CallbackRegistry is told of the login before callback.onSuccess runs, so registry
            // listeners see the new user first.
            CallbackRegistry.getInstance().onLogin(info);
        }
        callback.onSuccess(json);
    }

    /**
     * Persists login results in UserInfoStore. The account, password and isTry flag are written on
     * every call. The session and user id are written only when the session is non-empty. The
     * options are written last.
     */
    private static void saveLoginState(String account, String password, String session, int user, boolean isTry, int nonKid, boolean isBindPhone, boolean isBindEmail) {
        // 保存账号
        UserInfoStore.getInstance().saveAccount(account, password, isTry);
        // 保存 session
        if (!TextUtils.isEmpty(session)) {
            UserInfoStore.getInstance().saveSession(session, user);
        }
        // 保存其它设置选项
        UserInfoStore.getInstance().saveOptions(nonKid, isBindPhone, isBindEmail);
    }

    /**
     * Looks up an account under command 16. The reply goes to CallbackHelper.dispatchResponse
     * together with the callback and error handler, and the Request it returns continues the
     * chain; no local handler runs here.
     */
    public static void queryUserInfo(final String account, final ApiCallback callback, final DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }

        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) {
                return buildQueryUserParams(account);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) {
                return CallbackHelper.dispatchResponse(task.getResult(), 16, callback, errorHandler);
            }
        });
    }

    /**
     * Signs GameID, UUID, username and time: app id "10", UUID "u", account "a", time "t" and key
     * "k" yield "10uatk".
     */
    private static JSONObject buildQueryUserParams(String account) {
        HashMap params = new HashMap();
        String uuid = DeviceUtils.getDeviceInfo();
        String appId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String time = DeviceUtils.getTimestamp();
        String signText = appId + uuid + account + time + appKey;
        String sign = DeviceUtils.md5(signText);
        params.put("GameID", appId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("username", account);
        params.put("sign", sign);
        return HttpExecutor.getJson(16, params);
    }

    /**
     * Binds a username and password under command 7; userBind is sent in the Userbind field.
     */
    public static void bindAccount(final String account, final String password, final int userBind, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) {
                return buildBindAccountParams(account, password, userBind);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) {
                return CallbackHelper.dispatchResponse(task.getResult(), 7, callback, errorHandler);
            }
        });
    }

    /**
     * The password is encoded from its bytes in the platform default charset before it is signed
     * and sent. Only gameId, UUID, account, encoded password, time and key are signed; the
     * recommendUserId, Puid, Radid, Rsid and PID fields travel unsigned.
     */
    private static JSONObject buildBindAccountParams(String account, String password, int userBind) {
        HashMap<String, Object> params = new HashMap<>();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String uuid = DeviceUtils.getDeviceInfo();
        String time = DeviceUtils.getTimestamp();
        password = ByteEncoder.encode(password.getBytes());
        String signText = gameId + uuid + account + password + time + appKey;
        String sign = DeviceUtils.md5(signText);
        params.put("GameID", gameId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("username", account);
        params.put("Password", password);
        // userBind + "" turns the int into its decimal text, so 1 becomes "1".
        params.put("Userbind", userBind + "");
        params.put("recommendUserId", AppConfig.getRecommendUserId());
        params.put("Puid", AppConfig.getPuid());
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("PID", AppConfig.getPid());
        params.put("sign", sign);
        return HttpExecutor.getJson(7, params);
    }

    /**
     * Requests a code for a phone number under command 3; reply handling is left to
     * CallbackHelper.dispatchResponse.
     */
    public static void sendPhoneCode(final String phoneNum, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) throws Exception {
                return buildSendPhoneCodeParams(phoneNum);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                return CallbackHelper.dispatchResponse(task.getResult(), 3, callback, errorHandler);
            }
        });
    }

    /**
     * The sign text is gameId + UUID + phone number + time + app key.
     */
    private static JSONObject buildSendPhoneCodeParams(String phoneNum) {
        HashMap params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String uuid = DeviceUtils.getDeviceInfo();
        String time = DeviceUtils.getTimestamp();
        String signText = gameId + uuid + phoneNum + time + appKey;
        String sign = DeviceUtils.md5(signText);
        params.put("GameID", gameId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("phoneNumber", phoneNum);
        params.put("sign", sign);
        return HttpExecutor.getJson(3, params);
    }

    /**
     * Checks a phone verification code under command 4, passing userBind through to the request.
     */
    public static void verifyPhoneCode(final String phoneNum, final String code, final int userBind, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler)
                .continueWith(new Continuation<Void, JSONObject>() {
                    @Override
                    public JSONObject execute(Request<Void> task) {
                        return buildVerifyPhoneCodeParams(phoneNum, code, userBind);
                    }
                }, Request.BACKGROUND_EXECUTOR)
                .continueWithTask(new Continuation<JSONObject, Request<Void>>() {
                    @Override
                    public Request<Void> execute(Request<JSONObject> task) throws Exception {
                        JSONObject result = task.getResult();
                        return CallbackHelper.dispatchResponse(result, 4, callback, errorHandler);
                    }
                });
    }

    /**
     * The code is signed between the phone number and the time. Userbind is put here as an
     * Integer, whereas bindAccount puts a String.
     */
    private static JSONObject buildVerifyPhoneCodeParams(String phoneNum, String code, int userBind) {
        HashMap params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String uuid = DeviceUtils.getDeviceInfo();
        String time = DeviceUtils.getTimestamp();
        String signText = gameId + uuid + phoneNum + code + time + appKey;
        String sign = DeviceUtils.md5(signText);
        params.put("GameID", gameId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("phoneNumber", phoneNum);
        params.put("verifyCode", code);
        params.put("Userbind", userBind);
        params.put("PID", AppConfig.getPid());
        params.put("recommendUserId", AppConfig.getRecommendUserId());
        params.put("Puid", AppConfig.getPuid());
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("sign", sign);
        return HttpExecutor.getJson(4, params);
    }

    /**
     * Fetches server information under command 8, with only the basic signed fields.
     */
    public static void fetchServerInfo(final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler)
                .continueWith(new Continuation<Void, JSONObject>() {
                    @Override
                    public JSONObject execute(Request<Void> task) {
                        return buildServerInfoParams();
                    }
                }, Request.BACKGROUND_EXECUTOR)
                .continueWithTask(new Continuation<JSONObject, Request<Void>>() {
                    @Override
                    public Request<Void> execute(Request<JSONObject> task) {
                        JSONObject result = task.getResult();
                        return CallbackHelper.dispatchResponse(result, 8, callback, errorHandler);
                    }
                });
    }

    /**
     * The smallest signed request: GameID, UUID and time, signed as gameId + UUID + time + app
     * key.
     */
    private static JSONObject buildServerInfoParams() {
        HashMap params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String uuid = DeviceUtils.getDeviceInfo();
        String time = DeviceUtils.getTimestamp();
        String signText = gameId + uuid + time + appKey;
        String sign = DeviceUtils.md5(signText);
        params.put("GameID", gameId);
        params.put("UUID", uuid);
        params.put("time", time);
        params.put("sign", sign);
        return HttpExecutor.getJson(8, params);
    }

    /**
     * Resets a password from a phone number and verification code under command 12.
     */
    public static void resetPassword(final String phoneNum, final String code, final String password, final int userBind, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler)
                .continueWith(new Continuation<Void, JSONObject>() {
                    @Override
                    public JSONObject execute(Request<Void> task) {
                        return buildResetPasswordParams(phoneNum, code, password, userBind);
                    }
                }, Request.BACKGROUND_EXECUTOR)
                .continueWithTask(new Continuation<JSONObject, Request<Void>>() {
                    @Override
                    public Request<Void> execute(Request<JSONObject> task) {
                        JSONObject json = task.getResult();
                        return CallbackHelper.dispatchResponse(json, 12, callback, errorHandler);
                    }
                });
    }

    /**
     * The annotation silences Android lint's warning about the toLowerCase() call below, which
     * passes no explicit Locale.
     */
    @SuppressLint("DefaultLocale")
    private static JSONObject buildResetPasswordParams(String phoneNum, String verifyCode, String password, int userBind) {
        HashMap params = new HashMap();
        // Encoded before use, so both the sign and the password field carry the encoded value.
        password = ByteEncoder.encode(password.getBytes());
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String uuid = DeviceUtils.getDeviceInfo();
        String time = DeviceUtils.getTimestamp();
        // The order is gameId, UUID, phone, code, encoded password, time, key. The keys in this
        // request are capitalised differently (PhoneNumber, VerifyCode, password, UserBind) from
        // the phone-code builders. HashMap keys are case-sensitive, so they are sent exactly as
        // written.
        String signText = gameId + uuid + phoneNum + verifyCode + password + time + appKey;
        String sign = DeviceUtils.md5(signText);
        params.put("GameID", gameId);
        params.put("UUID", uuid);
        params.put("PhoneNumber", phoneNum);
        params.put("VerifyCode", verifyCode);
        params.put("password", password);
        params.put("UserBind", String.valueOf(userBind));
        params.put("PID", AppConfig.getPid());
        params.put("recommendUserId", AppConfig.getRecommendUserId());
        params.put("Puid", AppConfig.getPuid());
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("time", time);
        // The sign is lowercased in the default locale before it is sent; most other builders send
        // the md5 output unchanged.
        params.put("sign", sign.toLowerCase());
        return HttpExecutor.getJson(12, params);
    }

    /**
     * Submits a real-name check with a name and ID card number under command 13. The user id comes
     * from UserInfoStore, not from the caller.
     */
    public static void authenticateRealName(final String name, final String idCard, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler)
                .continueWith(new Continuation<Void, JSONObject>() {
                    @Override
                    public JSONObject execute(Request<Void> task) throws Exception {
                        return buildRealNameParams(name, idCard);
                    }
                }, Request.BACKGROUND_EXECUTOR)
                .continueWithTask(new Continuation<JSONObject, Request<Void>>() {
                    @Override
                    public Request<Void> execute(Request<JSONObject> task) throws Exception {
                        JSONObject json = task.getResult();
                        return CallbackHelper.dispatchResponse(json, 13, callback, errorHandler);
                    }
                });
    }

    @SuppressLint("DefaultLocale")
    private static JSONObject buildRealNameParams(String name, String idCard) {
        HashMap params = new HashMap();
        String gameId = AppConfig.getAppId();
        String appKey = AppConfig.getAppKey();
        String uuid = DeviceUtils.getDeviceInfo();
        String time = DeviceUtils.getTimestamp();
        // The stored user id appears both in the UserID field and in the sign.
        String userId = UserInfoStore.getInstance().getUserIdText();
        // The name is not in the sign text; the user id and ID card number are.
        String signText = gameId + uuid + userId + idCard + time + appKey;
        String sign = DeviceUtils.md5(signText).toLowerCase();
        params.put("GameID", gameId);
        params.put("UUID", uuid);
        params.put("UserID", userId);
        // URLEncoder turns a space into '+' and encodes other characters as %XX bytes of their
        // UTF-8 form. UTF-8 is a charset every Java platform must support, so the catch is not
        // expected to run; if it did, trueName would be missing while the request still goes out.
        try {
            params.put("trueName", URLEncoder.encode(name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("IDCardNo", idCard);
        params.put("time", time);
        params.put("sign", sign);
        return HttpExecutor.getJson(13, params);
    }

    /**
     * Requests the initial configuration under command 15. Unlike the account methods it starts no
     * loading dialog: the builder is submitted directly with Request.submit, and no executor is
     * named here.
     */
    public static void requestInitConfig(final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }

        Request.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return buildInitConfigParams();
            }
        }).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return CallbackHelper.dispatchResponse(json, 15, callback, errorHandler);
            }
        });
    }

    /**
     * IsAD is 1 when Radid is non-empty and 0 otherwise, so "" gives 0 and "abc" gives 1.
     */
    private static JSONObject buildInitConfigParams() {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("PID", AppConfig.getPid());
        params.put("Language", DeviceUtils.getLocaleParam());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        params.put("time", time);
        params.put("IsAD", TextUtils.isEmpty(AppConfig.getRadid()) ? 0 : 1);
        // getAppId and getDeviceInfo are called again for the sign. They must return the same
        // values as for the map above, or the sign will not match the sent fields.
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(15, params);
    }

    /**
     * Sends a code to a phone number that is to be bound to the stored user, under command 19.
     */
    public static void sendBindPhoneCode(final String phoneNum, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }

        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {

            @Override
            public JSONObject execute(Request<Void> task) throws Exception {
                return buildBindPhoneCodeParams(phoneNum);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return CallbackHelper.dispatchResponse(json, 19, callback, errorHandler);
            }

        });
    }

    /**
     * Unlike buildSendPhoneCodeParams, the stored user id is sent and is signed between the UUID
     * and the phone number.
     */
    private static JSONObject buildBindPhoneCodeParams(String phoneNum) {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        String userId = UserInfoStore.getInstance().getUserIdText();
        params.put("UserID", userId);
        params.put("phoneNumber", phoneNum);
        params.put("time", time);
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + userId + phoneNum + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(19, params);
    }


    /**
     * Binds a phone number to the stored user under command 20, using its verification code and an
     * ID card number.
     */
    public static void bindPhone(final String phoneNum, final String verifyCode, final String cardId, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {

            @Override
            public JSONObject execute(Request<Void> task) throws Exception {
                return buildBindPhoneParams(phoneNum, verifyCode, cardId);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return CallbackHelper.dispatchResponse(json, 20, callback, errorHandler);
            }
        });
    }

    private static JSONObject buildBindPhoneParams(String phoneNum, String verifyCode, String cardId) {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        String userId = UserInfoStore.getInstance().getUserIdText();
        params.put("UserID", userId);
        params.put("phoneNumber", phoneNum);
        params.put("verifyCode", verifyCode);
        params.put("IDCardNO", cardId);
        params.put("time", time);
        // IDCardNO is sent but not signed; the sign covers app id, UUID, user id, phone, code,
        // time and key.
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + userId + phoneNum + verifyCode + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(20, params);
    }

    /**
     * Requests an email code under command 21; the title and body are passed as empty strings.
     */
    public static void sendEmailCode(final String email, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {

            @Override
            public JSONObject execute(Request<Void> task) throws Exception {
                return buildSendEmailParams(email, "", "");
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {

            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return CallbackHelper.dispatchResponse(json, 21, callback, errorHandler);
            }
        });
    }

    /**
     * Title and body are sent as fields but left out of the sign, which covers app id, UUID, user
     * id, email, time and key.
     */
    private static JSONObject buildSendEmailParams(String email, String emailTitle, String emailBody) {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        String userId = UserInfoStore.getInstance().getUserIdText();
        params.put("UserID", userId);
        params.put("email", email);
        params.put("emailtitle", emailTitle);
        params.put("emailbody", emailBody);
        params.put("time", time);
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + userId + email + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(21, params);
    }

    /**
     * Verifies an email code for the stored user under command 22, with an ID card number.
     */
    public static void verifyEmail(final String email, final String verifyCode, final String cardId, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) throws Exception {
                return buildVerifyEmailParams(email, verifyCode, cardId);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return CallbackHelper.dispatchResponse(json, 22, callback, errorHandler);
            }
        });
    }

    private static JSONObject buildVerifyEmailParams(String email, String verifyCode, String cardId) {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        String userId = UserInfoStore.getInstance().getUserIdText();
        params.put("UserID", userId);
        params.put("email", email);
        params.put("IDCardNO", cardId);
        params.put("verifyCode", verifyCode);
        params.put("time", time);
        // As with bindPhone, the IDCardNO value is not part of the sign.
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + userId + email + verifyCode + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(22, params);
    }

    /**
     * Changes the password of an account under command 23; both the old and the new password are
     * encoded before they are sent.
     */
    public static void changePassword(final String account, final String oldPwd, final String newPwd, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) {
                return buildChangePasswordParams(account, oldPwd, newPwd);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) {
                return CallbackHelper.dispatchResponse(task.getResult(), 23, callback, errorHandler);
            }
        });
    }

    private static JSONObject buildChangePasswordParams(String account, String oldPwd, String newPwd) {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        params.put("username", account);
        // Each password is encoded from its default-charset bytes, and the encoded old and new
        // values appear in that order in the sign text.
        String safeOldPwd = ByteEncoder.encode(oldPwd.getBytes());
        params.put("oldpassword", safeOldPwd);
        String safeNewPwd = ByteEncoder.encode(newPwd.getBytes());
        params.put("newpassword", safeNewPwd);
        params.put("time", time);
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + account + safeOldPwd + safeNewPwd + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(23, params);
    }

    /**
     * Links a third-party account (appId, token, userType, openId) to the user. The reply is
     * handled on the UI executor by handleBindOpenResponse, and the loading dialog is hidden after
     * it. disableShowLoadingDialog decides there whether a failure is also reported to
     * CallbackRegistry.
     */
    public static void bindOpenAccount(final boolean disableShowLoadingDialog, final boolean isReplace, final String appId, final String token, final String userType, final String openId, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }

        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) {
                return buildBindOpenAccountParams(appId, token, userType, openId, disableShowLoadingDialog, isReplace);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWith(new Continuation<JSONObject, Void>() {
            @Override
            public Void execute(Request<JSONObject> task) {
                // The handler always runs before hideLoading, so the dialog stays up while the
                // callbacks fire.
                handleBindOpenResponse(task.getResult(), callback, disableShowLoadingDialog);
                DialogManager.hideLoading();
                return null;
            }
        }, Request.UI_EXECUTOR, errorHandler == null ? null : errorHandler.getToken());

    }

    /**
     * Builds the request under command 28. IsReplace is present only when isReplace is true; when
     * it is false the key is omitted, not sent as 0. Ext is always an empty string and is not
     * signed.
     */
    private static JSONObject buildBindOpenAccountParams(String appId, String token, String userType, String openId, boolean disableExternLogin, boolean isReplace) {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        params.put("UserType", userType);
        if (isReplace) {
            params.put("IsReplace", 1);
        }
        params.put("APPID", appId);
        params.put("Token", token);
        params.put("OpenID", openId);
        params.put("Ext", "");
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("PID", AppConfig.getPid());
        params.put("time", time);
        // The sign order is app id, UUID, userType, third-party appId, token, openId, time, app
        // key.
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + userType + appId + token + openId + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(28, params);
    }

    /**
     * Reply codes are resolved for command 24 here. On failure the callback always hears about it,
     * but CallbackRegistry.onLoginErrorRes only when disableExternLogin is false. On success the
     * callback runs first, then the SDK listener, if one is set, receives the open info through
     * onBindSuccess.
     */
    private static void handleBindOpenResponse(JSONObject json, ApiCallback callback, boolean disableExternLogin) {
        if (callback == null) {
            return;
        }
        // parse response
        int code = ResponseFields.getCode(json);
        int resId = resolver.getResponseResId(24, code);
        if (!resolver.isSuccess(code)) {
            // login fail
            callback.onFailure(code, resId);
            // report login error
            if (!disableExternLogin) {
                CallbackRegistry.getInstance().onLoginErrorRes(code, resId);
            }
            return;
        }
        callback.onSuccess(json);
        // getListener may return null when no listener is set in SdkInternal; the check then skips
        // the bind notification.
        Q1SDKListener sdkListener = SdkInternal.getInstance().getListener();
        if (sdkListener != null) {
            sdkListener.onBindSuccess(ResponseFields.getOpenInfo(json));
        }
    }

    /**
     * Logs in with a third-party account. The same parameters as binding, without IsReplace, go
     * out under command 24. handleLoginOpenResponse processes the reply on the UI executor before
     * the loading dialog is hidden.
     */
    public static void loginOpenAccount(final boolean disableShowLoadingDialog, final String appId, final String token, final String userType, final String openId, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {

            @Override
            public JSONObject execute(Request<Void> task) {
                return buildLoginOpenParams(appId, token, userType, openId, disableShowLoadingDialog);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWith(new Continuation<JSONObject, Void>() {
            @Override
            public Void execute(Request<JSONObject> task) {
                handleLoginOpenResponse(task.getResult(), callback, disableShowLoadingDialog);
                DialogManager.hideLoading();
                return null;
            }
        }, Request.UI_EXECUTOR, errorHandler == null ? null : errorHandler.getToken());
    }

    /**
     * Uses the same fields and sign order as buildBindOpenAccountParams.
     */
    private static JSONObject buildLoginOpenParams(String appId, String token, String userType, String openId, boolean disableShowLoadingDialog) {
        HashMap<String, Object> params = new HashMap<>();
        String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("UUID", DeviceUtils.getDeviceInfo());
        params.put("UserType", userType);
        params.put("APPID", appId);
        params.put("Token", token);
        params.put("OpenID", openId);
        params.put("Ext", "");
        params.put("Radid", AppConfig.getRadid());
        params.put("Rsid", AppConfig.getRsid());
        params.put("PID", AppConfig.getPid());
        params.put("time", time);
        String signText = AppConfig.getAppId() + DeviceUtils.getDeviceInfo() + userType + appId + token + openId + time + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        return HttpExecutor.getJson(24, params);
    }

    /**
     * Mirrors handleLoginResponse for third-party logins. A null callback skips everything.
     * Failures go to both the callback and CallbackRegistry, and codes 4 and 5 also sign the user
     * out of the Google and Facebook helpers.
     */
    private static void handleLoginOpenResponse(JSONObject json, ApiCallback callback, boolean disableExternLogin) {
        if (callback == null) {
            return;
        }
        // parse response
        int code = ResponseFields.getCode(json);
        int resId = resolver.getResponseResId(24, code);
        if (!resolver.isSuccess(code)) {
            // login fail
            callback.onFailure(code, resId);
            // report login error
            CallbackRegistry.getInstance().onLoginErrorRes(code, resId);
            // Both helpers are signed out whichever provider was used, so neither keeps a session
            // after these codes.
            if (code == 4 || code == 5) {
                // logout who is login
                GoogleLoginHelper.getInstance().signOut();
                FacebookLoginHelper.getInstance().logout();
            }
            return;
        }

        int pid = ResponseFields.getPid(json);
        int user = ResponseFields.getUser(json);
        String session = ResponseFields.getSession(json);
        boolean isTry = ResponseFields.isTry(json);
        int nonKid = ResponseFields.getNonKid(json);
        boolean isBindPhone = ResponseFields.isBindPhone(json);
        boolean isBindEmail = ResponseFields.isBindEmail(json);
        String openInfo = ResponseFields.getOpenInfo(json);
        //保存session
        saveLoginState("", "", session, user, isTry, nonKid, isBindPhone, isBindEmail);
        UserInfoStore.getInstance().saveOpenInfo(openInfo);
        // As in account login, a success code without a session is reported as code -1, here
        // resolved for command 24.
        if (TextUtils.isEmpty(session)) {
            int errorCode = -1;
            resId = resolver.getResponseResId(24, errorCode);
            callback.onFailure(errorCode, resId);
            CallbackRegistry.getInstance().onLoginErrorRes(errorCode, resId);
            return;
        } else {
            // 设置登录成功回调
            Q1UserInfo info = Q1UserInfo.create(session, user, pid);
            info.setOpenInfo(openInfo);
            info.setLoginType(1);
            SdkLog.logError("openinfo: " + json.optString("openinfo", ""));
            CallbackRegistry.getInstance().onLogin(info);
            // Pages are cleared only after CallbackRegistry.onLogin has been told of the user.
            DialogManager.clearPages();
        }
        SdkLog.logError("callback.onResponse(json): ");
        callback.onSuccess(json);
    }

    /**
     * Creates a payment order. The reply goes to wrapOrderCallback with type 1, so failure ids
     * come from getResponseResId.
     */
    public static void submitPayOrder(final int payType, final String currency, final String serverId, final String uid, final String payNum, final String orderName, final String orderNum, final String orderSign, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        CallbackHelper.showLoading(errorHandler).continueWith(new Continuation<Void, JSONObject>() {
            @Override
            public JSONObject execute(Request<Void> task) {
                return buildPayOrderParams(payType, currency, serverId, uid, payNum, orderName, orderNum, orderSign);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) {
                // Failure ids are resolved for command 7 here, while buildPayOrderParams sends the
                // request under command 25.
                return wrapOrderCallback(1, task.getResult(), 7, callback, errorHandler);
            }
        });
    }

    /**
     * Builds the order request under command 25. payType picks the bankcode: 2 gives mycard, 3
     * gives onestore, and any other value, such as 1, gives googleplay. CurrencyType is sent only
     * when currency is non-empty.
     */
    private static JSONObject buildPayOrderParams(int payType, String currency, String serverId, String uid, String payNum, String orderName, String orderNum, String orderSign) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("GameID", AppConfig.getAppId());
        params.put("PID", AppConfig.getPid());
        params.put("UserID", uid);
        params.put("PayNum", payNum);
        if (payType == 2) {
            params.put("bankcode", "mycard");
        } else if (payType == 3) {
            params.put("bankcode", "onestore");
        } else {
            params.put("bankcode", "googleplay");
        }

        if (!TextUtils.isEmpty(currency)) {
            params.put("CurrencyType", currency);
        }
        params.put("jsoncallback", "json");
        params.put("OrderItem", orderName);
        params.put("OrderNO", orderNum);
        params.put("OrderSign", orderSign);
        params.put("serverid", serverId);
        params.put("time", DeviceUtils.getTimestamp());
        // Only the user id and app key are signed, so uid "42" and key "k" give "42k"; the order
        // fields and the time are sent unsigned.
        String signText = uid + AppConfig.getAppKey();
        String sign = DeviceUtils.md5(signText);
        params.put("sign", sign);
        // Writes the whole parameter map, order sign included, to the log.
        SdkLog.logInfo("Kestrel", "MOrderAdd params: " + params.toString());
        return HttpExecutor.getJson(25, params);
    }

    /**
     * Delivers an order or purchase reply on the UI executor. It hides the loading dialog, logs
     * the code and message, then calls the callback if one is present. Type 1 resolves failure ids
     * with getResponseResId, any other type with getCommandResId, both for the given command.
     * errorHandler must be non-null, since getToken() is called on it without a check.
     */
    private static Request<Void> wrapOrderCallback(final int type, final JSONObject json, final int command, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        return Request.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DialogManager.hideLoading();
                int code = ResponseFields.getCode(json);
                // The log call is wrapped so that a failure while reading the message cannot stop
                // the callback below.
                try {
                    SdkLog.logInfo("InnerCallbackParser code:" + code + " message:" + ResponseFields.getMessage(json));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    if (resolver.isSuccess(code)) {
                        callback.onSuccess(json);
                    } else {
                        if (type == 1) {
                            callback.onFailure(code, resolver.getResponseResId(command, code));
                        } else {
                            callback.onFailure(code, resolver.getCommandResId(command, code));
                        }
                    }
                }
                return null;
            }
        }, Request.UI_EXECUTOR, errorHandler.getToken());
    }

    /**
     * Verifies a purchase with its signature and ext value under command 26. No loading dialog is
     * started here, though wrapOrderCallback still calls hideLoading. Failures use type 2, so
     * getCommandResId resolves their ids.
     */
    public static void verifyPurchase(final String purchaseData, final String dataSign, final String ext, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        Request.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return buildVerifyPurchaseParams(purchaseData, dataSign, ext);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return wrapOrderCallback(2, json, 26, callback, errorHandler);
            }
        });
    }

    /**
     * Signs a query-style text whose keys appear in alphabetical order, followed by the pay key.
     * For example, dataSign "S", ext "E", app id "9", purchaseData "P", time "T" and pay key "K"
     * give "datasign=S&ext=E&gameid=9&purchasedata=P&time=T&K". It uses the pay key rather than
     * the app key and is sent with postJson.
     */
    private static JSONObject buildVerifyPurchaseParams(final String purchaseData, final String dataSign, final String ext) {
        HashMap<String, Object> params = new HashMap<>();
        final String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        params.put("PID", AppConfig.getPid());
        params.put("purchasedata", purchaseData);
        params.put("datasign", dataSign);
        params.put("ext", ext);
        params.put("time", time);
        String multipleText = String.format("datasign=%s&ext=%s&gameid=%s&purchasedata=%s&time=%s&%s", dataSign, ext, AppConfig.getAppId(), purchaseData, time, AppConfig.getPayKey());
        String md5 = DeviceUtils.md5(multipleText);
        // Debug-level log of every signed input and the resulting sign.
        SdkLog.logDebug("========================================================: ");
        SdkLog.logDebug("md5: " + md5);
        SdkLog.logDebug("datasign: " + dataSign);
        SdkLog.logDebug("time: " + time);
        SdkLog.logDebug("purchasedata: " + purchaseData);
        SdkLog.logDebug("appId: " + AppConfig.getAppId());
        SdkLog.logDebug("ext: " + ext);
        SdkLog.logDebug("debug: " + SdkInternal.getInstance().isDebug());
        SdkLog.logDebug("========================================================: ");
        params.put("sign", md5);
        return HttpExecutor.postJson(26, params);
    }

    /**
     * Same flow as verifyPurchase with ext fixed to "android"; the request goes out under command
     * 27, while the reply is resolved for command 26.
     */
    public static void verifyGooglePurchase(final String purchaseData, final String dataSign, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        Request.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return buildGooglePurchaseParams(purchaseData, dataSign);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return wrapOrderCallback(2, json, 26, callback, errorHandler);
            }
        });
    }

    private static JSONObject buildGooglePurchaseParams(String purchaseData, String dataSign) {
        HashMap<String, Object> params = new HashMap<>();
        final String time = DeviceUtils.getTimestamp();
        params.put("GameID", AppConfig.getAppId());
        // HashMap keys are case-sensitive, so GameID and gameid are two separate fields carrying
        // the same app id.
        params.put("gameid", AppConfig.getAppId());
        params.put("purchasedata", purchaseData);
        params.put("datasign", dataSign);
        params.put("ext", "android");
        params.put("time", time);
        // Same alphabetical sign layout as buildVerifyPurchaseParams, with "android" in the ext
        // slot; no PID is sent here.
        String multipleText = String.format("datasign=%s&ext=%s&gameid=%s&purchasedata=%s&time=%s&%s",
                dataSign, "android", AppConfig.getAppId(), purchaseData, time, AppConfig.getPayKey());
        String md5 = DeviceUtils.md5(multipleText);
        params.put("sign", md5);
        return HttpExecutor.postJson(27, params);
    }

    /**
     * Forwards a raw pay result string under command 32 and routes the reply through
     * wrapResultCallback for command 26.
     */
    public static void reportPayResult(final String rsp, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        if (!DeviceUtils.isNetworkAvailable()) {
            DeviceUtils.showToast(ResourceHelper.getStringId("q1_hint_network"));
            return;
        }
        Request.submit(new Callable<JSONObject>() {

            @Override
            public JSONObject call() throws Exception {
                return buildPayResultParams(rsp);
            }
        }, Request.BACKGROUND_EXECUTOR).continueWithTask(new Continuation<JSONObject, Request<Void>>() {
            @Override
            public Request<Void> execute(final Request<JSONObject> task) throws Exception {
                JSONObject json = task.getResult();
                return wrapResultCallback(json, 26, callback, errorHandler);
            }
        });
    }

    /**
     * The only request in this class with no sign, time or GameID: the map holds just payResult.
     */
    private static JSONObject buildPayResultParams(String rsp) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("payResult", rsp);
        return HttpExecutor.postJson(32, params);
    }

    /**
     * Like wrapOrderCallback, but it always resolves failure ids with getResponseResId and logs
     * the whole reply instead of its message. It also runs on the UI executor after hiding the
     * loading dialog, and it too calls getToken() on errorHandler without a null check.
     */
    private static Request<Void> wrapResultCallback(final JSONObject res, final int command, final ApiCallback callback, DefaultErrorHandler errorHandler) {
        return Request.submit(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                DialogManager.hideLoading();
                int code = ResponseFields.getCode(res);
                SdkLog.logInfo("InnerCallbackParser json:" + res.toString());
                if (callback != null) {
                    if (resolver.isSuccess(code)) {
                        callback.onSuccess(res);
                    } else {
                        callback.onFailure(code, resolver.getResponseResId(command, code));
                    }
                }
                return null;
            }
        }, Request.UI_EXECUTOR, errorHandler.getToken());
    }
}
