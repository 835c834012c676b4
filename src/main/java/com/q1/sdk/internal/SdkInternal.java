/*
 * Serves as the process-wide facade a game calls for SDK setup, login and account binding,
 * payments, sharing, permissions and analytics, and it routes each call to stores, helpers and
 * dialogs. init must succeed first: it fills the application and activity fields, sets the shared
 * initialized flag that many entry points test, starts the app-online timer, and starts config,
 * host and online reporting. Login, share and pay methods store the caller's callback in
 * CallbackRegistry before starting their flow, and results such as those in bindVisitorAccount
 * come back through that registry. UI work is posted to mainHandler, and the periodic counters run
 * on scheduler.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.q1.sdk.analytics.RoleAnalytics;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1PermissionCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.IQ1SdkShareCallback;
import com.q1.sdk.callback.Q1CallBackCode;
import com.q1.sdk.callback.Q1SDKListener;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.api.AccountApi;
import com.q1.sdk.internal.api.HostConfig;
import com.q1.sdk.internal.api.RegionStore;
import com.q1.sdk.internal.api.StatsReporter;
import com.q1.sdk.internal.api.UiResultHandler;
import com.q1.sdk.internal.permission.PermissionManager;
import com.q1.sdk.internal.handler.DefaultErrorHandler;
import com.q1.sdk.internal.request.RequestExecutor;
import com.q1.sdk.pay.google.GooglePayHelper;
import com.q1.sdk.pay.onestore.OneStorePayHelper;
import com.q1.sdk.storage.SdkPreferences;
import com.q1.sdk.ui.Q1RechargeView;
import com.q1.sdk.ui.DialogManager;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Internal SDK class.
 */
public class SdkInternal {
    /**
     * Static, so it is shared by every caller and also read by the static initAnalytics; it
     * becomes true only near the end of a successful first init, and nothing in this class sets it
     * back.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * application and activity stay null until init passes validation, so getContext, getActivity
     * and every helper given getActivity() see null before that.
     */
    private Application application;
    private Activity activity;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile SdkInternal instance;
    /**
     * Starts at 0 and changes only through changeRegion; init writes whatever value it holds at
     * that moment to RegionStore.
     */
    private int regionCode;
    /**
     * Set only by setDebug and changeRegion, and separate from the AppConfig.getDebug value that
     * init reads.
     */
    private boolean debug = false;
    /**
     * Filled by the task submitted at the end of init; it stays null until that fetch succeeds,
     * and keeps its previous value if the fetch throws.
     */
    public static String advertisingId;
    private boolean logcatEnabled = false;
    /**
     * Guards reportEvent so the game-online timer is scheduled at most once per process.
     */
    public boolean loginTimerStarted = false;

    /**
     * Cached once during init from AnalyticsConfig.isEmulator; isEmulator returns false if init
     * has not run.
     */
    private boolean emulator = false;
    /**
     * Both counters are static, count in seconds and only grow: each timer run adds 10 for a 10000
     * ms period, and no code here resets them.
     */
    public static int gameOnlineTime = 0;
    public static int appOnlineTime = 0;

    // 回调监听器
    private Q1SDKListener listener;

    /**
     * Bound to the main looper, so every Runnable posted here runs dialog and sharing work on the
     * UI thread, whatever thread the caller used.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Three worker threads run the fixed-rate online timers; getScheduler exposes this same
     * executor to other code.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
    /**
     * Scheduled in init with an initial delay of 0, so the first run happens at once: 25 seconds
     * later it has run at 0, 10 and 20 s, and appOnlineTime reads 30.
     */
    private Runnable appOnlineTask = new Runnable() {
        @Override
        public void run() {
            appOnlineTime += 10;
            SdkLog.logInfo("appOnlinetime: " + appOnlineTime);
        }
    };

    /**
     * Scheduled by reportEvent on the first "login" event, with the same 0 delay and 10 s period,
     * adding 10 to gameOnlineTime per run.
     */
    private Runnable gameOnlineTask = new Runnable() {
        @Override
        public void run() {
            gameOnlineTime += 10;
            SdkLog.logInfo("gameOnlinetime: " + gameOnlineTime);
        }
    };

    private SdkInternal() {
    }

    /**
     * Double-checked locking: the unsynchronized null test avoids taking the lock after the first
     * call, and the second test inside the lock stops two racing threads from both constructing an
     * instance.
     */
    public static SdkInternal getInstance() {
        if (instance == null) {
            synchronized (SdkInternal.class) {
                if (instance == null) {
                    instance = new SdkInternal();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the SDK is initialized or already was, and false only when the app id or
     * app key is missing.
     */
    public boolean init(Activity act) {
        SdkLog.logInfo("sdk init is begin");
        // A repeat call skips all setup, so lifecycle callbacks and timers are registered only
        // once; it just adopts a new activity.
        if (initialized.get()) {
            // When a different activity is passed, open SDK pages are cleared first so none stay
            // tied to the old one; passing the same activity changes nothing.
            if (!act.equals(getActivity())) {
                closeFloatWindow(); // 关闭当前Dialog
                activity = act;
                application = act.getApplication();
            }
            return true;
        }

        application = act.getApplication();
        activity = act;

        // On failure the fields are reset and initialized stays false, so a later init call runs
        // the whole sequence again.
        if (!validateAppConfig()) {
            application = null;
            activity = null;
            return false;
        }
        SdkLog.logDebug("language: " + SdkPreferences.getLanguage());
        // -1 means no language was stored; any other stored value is applied to the activity's
        // resources again before SDK dialogs appear.
        if (SdkPreferences.getLanguage() != -1) {
            changeLanguage(SdkPreferences.getLanguage());
        }
        AppConfig.checkClipboardCode();

        // 设置生命周期回调
        application.registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
        // Starts the app-online counter at once with a 10 s period; see appOnlineTask.
        scheduler.scheduleAtFixedRate(appOnlineTask, 0, 10000, TimeUnit.MILLISECONDS);

        // 标记初始化完成
        initialized.compareAndSet(false, true);

        // Read here but used only after the other setup: offline stats are reported only when this
        // debug value is empty.
        String debugValue = AppConfig.getDebug();

        RequestExecutor.setErrorCallback(new PrintErrorCallback());

        // Saves the region held at this point; changeRegion calls made before init skip saving, so
        // a value set that way reaches RegionStore here.
        RegionStore.saveRegion(regionCode);

        HostConfig.loadHostConfig(act);

        // Asynchronous: init does not wait for it. The response goes to ClientConfig, which later
        // supplies getTryUserBindBeforePay to the payment methods.
        requestConfig();
        emulator = AnalyticsConfig.isEmulator();

        // 上报离线信息
        if (TextUtils.isEmpty(debugValue)) {
            StatsReporter.reportOffline();
        }

        // The payment and login helpers are set up with the activity passed to the first init; a
        // later init with another activity only swaps the field and does not repeat these setups.
        GooglePayHelper.getInstance().setup(act); // 谷歌支付初始化

        MyCardManager.getInstance().resendPendingOrders(act);

        FacebookLoginHelper.getInstance().init(act);

        OneStorePayHelper.getInstance().init(act);

        // 异步获取广告 ID 后上报在线信息
        RequestExecutor.submit(new Callable() {
            @Override
            public Void call() throws Exception {
                try {
                    advertisingId = GaidFetcher.fetch(act).getId();
                    SdkLog.logInfo("gadid:" + advertisingId);
                    StatsReporter.reportOnline();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    StatsReporter.reportOnline();
                }
                return null;
            }
        });
        return true;
    }

    /**
     * 检查ThinkingData集成
     */
    public boolean hasThinkingData() {
        // Probes by reflection: Class.forName throws ClassNotFoundException, caught here as
        // Exception, when the named class is missing from the app, which gives false; no instance
        // is created.
        boolean has = false;
        try {
            // 检查ThinkingData类是否存在
            Class.forName("com.thinking.analyselibrary.ThinkingAnalyticsSDK");
            has = true;
            SdkLog.logDebug("使用ThinkingData");
        } catch (Exception e) {
            SdkLog.logDebug("不使用ThinkingData");
        }
        return has;
    }

    /**
     * Each permission method uses the activity current at call time, which is null before init,
     * and hands it to PermissionManager as is.
     */
    public void requestPermission(String permissionName, IQ1PermissionCallback callback) {
        // 设置权限回调
        Activity activity = getActivity();
        PermissionManager.getInstance().requestPermissionWithCallback(activity,permissionName, callback);
    }

    /**
     * Unlike requestPermission, no callback is passed, so this call has no way to report the
     * outcome back to the caller.
     */
    public void requestPermissionForce(String permissionName){
        Activity activity = getActivity();
        PermissionManager.getInstance().requestPermission(activity, permissionName);
    }

    public boolean hasPermission(String permissionName){
        Activity activity = getActivity();
        return PermissionManager.getInstance().hasPermission(activity, permissionName);
    }

    public void openPermissionSettings(){
        Activity activity =  getActivity();
        PermissionManager.getInstance().openSettings( activity);
    }

    /**
     * 是否运行在模拟器上
     */
    public boolean isEmulator() {
        // Value cached during init; false before init.
        return emulator;
    }

    /**
     * 显示实名认证页面
     *
     * @param dismissable 传给实名认证页面的 dismissable
     */
    public void showIdAuth(final boolean dismissable) {
        // Posted to the main thread because DialogManager builds UI; the flag is captured as final
        // for the Runnable.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.showIdAuth(dismissable);
            }
        });
    }


    /**
     * 判断用户状态是否不为 0
     */
    public boolean isIdAuth() {
        // Any status other than 0 counts as ID-verified.
        return UserInfoStore.getInstance().getStatus() != 0;
    }

    /**
     * On failure ClientConfig.applyConfig is not called, so the client config is left as it was;
     * the failure is logged and passed to the base handler.
     */
    private void requestConfig() {
        AccountApi.requestInitConfig(new UiResultHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The base handler runs before the new config is applied.
                super.onSuccess(jsonObject);
                // applying the new client config
                ClientConfig.applyConfig(jsonObject);
                SdkLog.logInfo("requestConfig onResponse: " + jsonObject.toString());
            }

            @Override
            public void onFailure(int statusCode, int errorCode) {
                SdkLog.logInfo("requestConfig", "error" + statusCode);
                super.onFailure(statusCode, errorCode);
            }
        }, new DefaultErrorHandler());
    }

    /**
     * The app id is checked before the app key, so when both are empty only the app-id toast
     * appears.
     */
    private boolean validateAppConfig() {
        if (TextUtils.isEmpty(AppConfig.getAppId())) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Hint_InitAppIdNull"));
            return false;
        }
        if (TextUtils.isEmpty(AppConfig.getAppKey())) {
            DeviceUtils.showToast(ResourceHelper.getStringId("Q1_Hint_InitAppKeyNull"));
            return false;
        }
        return true;
    }

    /**
     * 获取设备信息
     */
    public String getUuid() {
        // Returns DeviceUtils.getDeviceInfo as is; nothing is generated here.
        return DeviceUtils.getDeviceInfo();
    }

    /**
     * 获取设备唯一标识的 MD5
     */
    public String getImeiMd5() {
        // Hashes the device unique id with DeviceUtils.md5, so callers get a digest rather than
        // the raw id.
        return DeviceUtils.md5(DeviceUtils.getDeviceUniqueId());
    }

    /**
     * 获取应用上下文
     */
    public Context getContext() {
        // Holds the Application set in init, so this context outlives single activities.
        return this.application;
    }

    /**
     * 获取当前 Activity
     */
    public Activity getActivity() {
        return this.activity;
    }

    /**
     * 在网页对话框中打开链接
     *
     * @param url 要打开的链接
     */
    public void openUrl(final String url) {
        // Empty or null URLs are ignored without any feedback.
        if (!TextUtils.isEmpty(url)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.openUrl(url);
                }
            });
        }
    }

    // Facebook 分享功能
    public void shareText(final String text,IQ1SdkShareCallback callback) {
        // The callback is registered even when the text is empty; in that case nothing is posted
        // and this method triggers no callback.
        CallbackRegistry.getInstance().setShareCallback(callback);
        // The text goes to FacebookLoginHelper.shareUrl on the main thread.
        if (!TextUtils.isEmpty(text)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FacebookLoginHelper.getInstance().shareUrl(text);
                }
            });
        }
    }

    /**
     * 分享图片 URL
     *
     * @param url 图片 URL
     */
    public void shareUrl(final String url,IQ1SdkShareCallback callback) {
        // Same pattern as shareText: the callback is stored first, then the URL goes to sharePhoto
        // only when it is non-empty.
        CallbackRegistry.getInstance().setShareCallback(callback);
        if (!TextUtils.isEmpty(url)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FacebookLoginHelper.getInstance().sharePhoto(url);
                }
            });
        }
    }

    /**
     * 分享图片 Bitmap
     *
     * @param bitmap 要分享的图片
     */
    public void shareBitmap(final Bitmap bitmap,IQ1SdkShareCallback callback) {
        // A null bitmap leaves only the callback registration behind.
        CallbackRegistry.getInstance().setShareCallback(callback);
        if (bitmap != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FacebookLoginHelper.getInstance().shareImage(bitmap);
                }
            });

        }
    }

    /**
     * 分享字节数组表示的图片
     *
     * @param bytes 图片的字节数据
     */
    public void shareBytes(final byte[] bytes,IQ1SdkShareCallback callback) {
        CallbackRegistry.getInstance().setShareCallback(callback);
        // Decoding happens inside the posted Runnable on the main thread;
        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and that value
        // goes to shareImage as is.
        if (bytes != null && bytes.length > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    FacebookLoginHelper.getInstance().shareImage(bitmap);
                }
            });
        }
    }


    /**
     * 通过 Facebook 邀请好友
     *
     * @param url 链接
     */
    public void inviteFbFriends(final String url) {
        // Called directly on the caller's thread with no empty check, unlike the share methods.
        FacebookLoginHelper.getInstance().inviteFriends(url);
    }

    /**
     * 设置是否为调试模式
     */
    public void setDebug(boolean debug) {
        // Only stores the flag; changeRegion also writes it.
        this.debug = debug;
    }

    /**
     * 获取区域代码
     */
    public int getRegionCode() {
        // In-memory value; getCachedRegion reads the persisted one, and the two can differ before
        // init.
        return regionCode;
    }

    /**
     * 是否为调试模式
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * 设置是否在 logcat 中输出 SDK 日志
     */
    public void setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

    /**
     * 是否在 logcat 中输出 SDK 日志
     */
    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    /**
     * 释放SDK资源（登出 + 清除状态）
     */
    public void releaseResources() {

        // 清除用户信息
        UserInfoStore.getInstance().clearAll();

        // Clears the role records written by the report methods; the online timers, the
        // initialized flag and the held activity are left as they are.
        ResultPrefs.clearRecords();

        // 登出Facebook
        FacebookLoginHelper.getInstance().logout();

        // 登出Google
        GoogleLoginHelper.getInstance().signOut();

    }

    /**
     * 关闭浮窗
     */
    public void closeFloatWindow() {
        // Clears every page DialogManager holds; init calls it before switching to a new activity.
        DialogManager.clearPages();
    }

    /**
     * 验证token是否有效
     */
    public boolean isTokenValid() {
        // The stored session time is compared with the current Unix time in seconds, so it must be
        // a seconds timestamp.
        String tokenStr = UserInfoStore.getInstance().getSessionToken();
        long interval = UserInfoStore.getInstance().getSessionTime();
        // Token为空时返回false，
        if (TextUtils.isEmpty(tokenStr)) {
            return false;
        }
        // token已经创建一天就失效, 24 * 60 * 60 = 86400
        final long times = 86400L;
        long now = System.currentTimeMillis() / 1000;
        // Example: a session time of 1,000,000 with now at 1,086,399 gives 86,399, still valid;
        // one second later diff equals 86,400 and the token counts as expired. A session time in
        // the future gives a negative diff and counts as valid.
        long diff = now - interval;
        return diff < times;
    }

    /**
     * 根据类型绑定账号
     *
     * @param type 1-Google绑定，2-Facebook登录绑定，其他-设置密码页面
     */
    public void bindByType(int type) {
        // Binding applies only to trial (visitor) accounts; any other account gets a toast and
        // nothing else happens.
        if (!DeviceUtils.isTrialAccount()) {
            Toast.makeText(getActivity(), ResourceHelper.getStringId("q1_visitor_bind_link"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (type == 1) {
            // type 1 signs in with Google, then binds that identity to the current account with
            // channel "2"; the results only produce toasts or dialogs and are not reported to any
            // game callback.
            GoogleLoginHelper.getInstance().init(getActivity(), new GoogleLoginHelper.LoginCallback() {
                @Override
                public void onSignInSuccess(final String openid, final String token, String user) {
                    AccountApi.bindOpenAccount(true, false, AppConfig.getGoogleClientId(),
                            openid, "2", user, new UiResultHandler() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    super.onSuccess(jsonObject);
                                    Toast.makeText(getActivity(), ResourceHelper.getStringId("q1_tourist_binded_success"),
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailure(int statusCode, int errorResponse) {
                                    // statusCode 6 is handled here rather than by the base
                                    // handler: the loading indicator is hidden, then the bind-hint
                                    // dialog shows when AppConfig forces it, otherwise a toast
                                    // from a format string with "Google" filled in. Resource or
                                    // formatting errors are swallowed, so the toast is simply
                                    // skipped.
                                    if (statusCode == 6) {
                                        DialogManager.hideLoading();
                                        if (AppConfig.isForceGpfb()) {
                                            DialogManager.showVisitorBindedHint(true, AppConfig.getGoogleClientId(), openid, "2", user);
                                        } else {
                                            try {
                                                String binded = getContext().getResources().getString(
                                                        ResourceHelper.getStringId("q1_tourist_binded_toast"), "Google");
                                                Toast.makeText(getActivity(), binded, Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        super.onFailure(statusCode, errorResponse);
                                    }
                                }
                            }, new DefaultErrorHandler());
                }

                @Override
                public void onNoAccount() {
                    Log.e("Arden", "Google Login onFailure");
                    Toast.makeText(getActivity(), "Bind Failure", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSignInError(int errorCode) {
                    Toast.makeText(getActivity(), "Bind Failure " + errorCode, Toast.LENGTH_LONG).show();
                }
            });
        } else if (type == 2) {
            // Passes true as the second argument, as bindVisitorAccount does, while facebookLogin
            // passes false.
            FacebookLoginHelper.getInstance().login(getActivity(), true);
        } else {
            // Any type other than 1 or 2, for example 0, opens the visitor login options page on
            // the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.showVisitorLoginOptions();
                }
            });
        }
    }

    /**
     * 根据类型绑定游客账号
     */
    public void bindVisitorAccount(int type, IQ1SdkLoginCallback callback) {
        // The callback is stored before the visitor check so that the non-visitor error can go out
        // through it at once, with code -1.
        CallbackRegistry.getInstance().setLoginCallback(callback);
        if (!DeviceUtils.isTrialAccount()) {
            Toast.makeText(getActivity(), ResourceHelper.getStringId("q1_visitor_bind_link"),
                    Toast.LENGTH_SHORT).show();
            CallbackRegistry.getInstance().onLoginError(-1, "Your account isn't a visitor!");
            return;
        }

        if (type == 1) {
            GoogleLoginHelper.getInstance().init(getActivity(), new GoogleLoginHelper.LoginCallback() {
                @Override
                public void onSignInSuccess(final String openid, final String token, String user) {
                    // Same Google bind request as in bindByType, but here the outcome is also
                    // reported to the game's login callback.
                    AccountApi.bindOpenAccount(true, false, AppConfig.getGoogleClientId(),
                            openid, "2", user, new UiResultHandler() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    super.onSuccess(jsonObject);
                                    SdkLog.logDebug("onSuccess " + jsonObject.toString());
                                    // On success the user info is rebuilt from UserInfoStore and
                                    // AppConfig; Integer.parseInt needs the stored user id text to
                                    // be a decimal int, otherwise a NumberFormatException is
                                    // thrown before onLogin and the toast.
                                    UserInfoStore userInfoStore = UserInfoStore.getInstance();
                                    int pid = AppConfig.getPid();
                                    Q1UserInfo q1UserInfo = new Q1UserInfo(userInfoStore.getSessionToken(),
                                            userInfoStore.getOpenInfo(),
                                            Integer.parseInt(userInfoStore.getUserIdText()),
                                            pid);
                                    CallbackRegistry.getInstance().onLogin(q1UserInfo);
                                    Toast.makeText(getActivity(), ResourceHelper.getStringId("q1_tourist_binded_success"),
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailure(int statusCode, int errorResponse) {
                                    // statusCode 6 is answered only with the dialog or toast;
                                    // every other failure goes to the base handler and then to
                                    // onLoginErrorRes with the raw status and error codes.
                                    if (statusCode == 6) {
                                        DialogManager.hideLoading();
                                        if (AppConfig.isForceGpfb()) {
                                            DialogManager.showVisitorBindedHint(true, AppConfig.getGoogleClientId(), openid, "2", user);
                                        } else {
                                            try {
                                                String binded = getContext().getResources().getString(
                                                        ResourceHelper.getStringId("q1_tourist_binded_toast"), "Google");
                                                Toast.makeText(getActivity(), binded, Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        super.onFailure(statusCode, errorResponse);
                                        CallbackRegistry.getInstance().onLoginErrorRes(statusCode, errorResponse);
                                    }
                                }
                            }, new DefaultErrorHandler());
                }

                @Override
                public void onNoAccount() {
                    // Both Google sign-in failure paths report code -1 to the login callback
                    // before showing the toast.
                    CallbackRegistry.getInstance().onLoginError(-1, "Google Login onFailure");
                    Log.e("Arden", "Google Login onFailure");
                    Toast.makeText(getActivity(), "Bind Failure", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSignInError(int errorCode) {
                    CallbackRegistry.getInstance().onLoginError(-1, "Bind Failure");
                    Toast.makeText(getActivity(), "Bind Failure " + errorCode, Toast.LENGTH_LONG).show();
                }
            });
        } else if (type == 2) {
            // type 2 and the other types start the same flows as in bindByType; this method
            // reports nothing further for them.
            FacebookLoginHelper.getInstance().login(getActivity(), true);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.showVisitorLoginOptions();
                }
            });
        }
    }

    /**
     * 登录操作
     */
    public void login(IQ1SdkLoginCallback callback) {
        // Before init the call returns silently: the callback is neither stored nor invoked.
        if (!this.initialized.get()) {
            return;
        }

        CallbackRegistry.getInstance().setLoginCallback(callback);
        // loginType picks the page shown when there is no valid token: 1 gives showEntry, 3
        // showKoreaEntry, 4 showLoginTosEntry, and any other value showLoginEntry. A valid token
        // always leads to showAutoLogin.
        int loginType = AppConfig.getLoginType();
        if (loginType == 1) {
            // The token is checked inside the Runnable, so its validity is judged when the main
            // thread runs it, not at call time.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (SdkInternal.this.isTokenValid()) {
                        DialogManager.showAutoLogin();
                    } else {
                        DialogManager.showEntry();
                    }
                }
            });
            return;
        }

        if (loginType == 3) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (SdkInternal.this.isTokenValid()) {
                        DialogManager.showAutoLogin();
                    } else {
                        DialogManager.showKoreaEntry();
                    }
                }
            });
            return;
        }

        if (loginType == 4) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (SdkInternal.this.isTokenValid()) {
                        DialogManager.showAutoLogin();
                    } else {
                        DialogManager.showLoginTosEntry();
                    }
                }
            });
            return;
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkInternal.this.isTokenValid()) {
                    DialogManager.showAutoLogin();
                } else {
                    DialogManager.showLoginEntry();
                }
            }
        });
    }

    /**
     * 游客直接登录
     *
     * @param logInListener 登录监听器
     */
    public void guestLogin(IQ1SdkLoginCallback logInListener) {
        // Starts a visitor login by sending empty account and password strings;
        // DismissLoadingHandler receives the result.
        if (!this.initialized.get()) {
            return;
        }

        CallbackRegistry.getInstance().setLoginCallback(logInListener);

        AccountApi.login("", "", new DismissLoadingHandler(), new DefaultErrorHandler(), false);
    }

    /**
     * 第三方登录（Google）
     *
     * @param logInListener 登录监听器
     */
    public void googleLogin(IQ1SdkLoginCallback logInListener) {
        // Sign-in outcomes map to the login callback: no account gives Q1_LOGIN_CANCEL and a
        // sign-in error gives Q1_LOGIN_ERROR; success goes on to loginOpenAccount with channel
        // "2", whose handlers take the server result.
        if (!this.initialized.get()) {
            return;
        }
        CallbackRegistry.getInstance().setLoginCallback(logInListener);
        GoogleLoginHelper.getInstance().init(getActivity(), new GoogleLoginHelper.LoginCallback() {
            @Override
            public void onNoAccount() {
                CallbackRegistry.getInstance().onLoginError(Q1CallBackCode.Q1_LOGIN_CANCEL, "Cancel");
            }

            @Override
            public void onSignInError(int errorCode) {
                CallbackRegistry.getInstance().onLoginError(Q1CallBackCode.Q1_LOGIN_ERROR, "Failure");
            }

            @Override
            public void onSignInSuccess(String openid, String token, String user) {
                AccountApi.loginOpenAccount(false, AppConfig.getGoogleClientId(), openid, "2", user,
                        new UiResultHandler(), new DefaultErrorHandler());
            }
        });
    }

    /**
     * Facebook 登录
     *
     * @param logInListener 登录监听器
     */
    public void facebookLogin(IQ1SdkLoginCallback logInListener) {
        if (!this.initialized.get()) {
            return;
        }
        CallbackRegistry.getInstance().setLoginCallback(logInListener);
        // Passes false as the second argument, whereas both bind methods pass true.
        FacebookLoginHelper.getInstance().login(getActivity(), false);
    }

    /**
     * 显示用户中心页面
     */
    public void showUserCenter() {
        // Three outcomes: before init it returns silently; with no session it shows a toast when
        // an activity is held; otherwise it opens the user center if the token is still valid, or
        // the entry page if it has expired.
        if (!this.initialized.get()) {
            return;
        } else if (!DeviceUtils.hasSession()) {
            if (activity != null) {
                Toast.makeText(activity,"请先登录.....",Toast.LENGTH_SHORT).show();
            }
            return;
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkInternal.this.isTokenValid()) {
                    DialogManager.showUserCenter();
                } else {
                    DialogManager.showEntry();
                }
            }
        });
    }

    /**
     * 发起支付请求（MyCard）
     */
    public void pay(final int type, final String productId, final int amount, final String currency,
                    final String region, final String extData, final String extraParams,
                    IQ1SdkPayCallback logListener) {
        // Stats are recorded before the order is added, and there is no initialized check; an
        // empty extraParams selects the report without the currency-type argument.
        if (TextUtils.isEmpty(extraParams)) {
            recordPayment(type, productId, amount, currency, region, extData);
        } else {
            recordPaymentWithCurrency(type, productId, amount, currency, region, extData, extraParams);
        }
        CallbackRegistry.getInstance().setPayCallback(logListener);
        // type and amount are turned into strings; for example type 3 and amount 600 become "3"
        // and "600".
        MyCardManager.getInstance().addOrder(type + "", productId, amount + "",
                currency, region, extData, extraParams);

    }

    /**
     * 按配置的支付类型发起支付请求
     */
    public void payByChannel(final int type, final String productId, final String amount,
                             final String currency, final String region, final String extData,
                             final String extraParams, IQ1SdkPayCallback logListener) {
        // Unlike pay, it returns silently before init without storing the callback.
        if (!this.initialized.get()) {
            return;
        }
        CallbackRegistry.getInstance().setPayCallback(logListener);
        final Intent intent;
        // AppConfig.getPayType chooses the route: 0 goes to the recharge page, 2 to MyCardManager,
        // 3 to OneStorePayHelper, and any other value to the Google path.
        if (AppConfig.getPayType() == 0) {
            intent = Q1RechargeView.createIntent(type, productId, amount, currency, region, extData);
            // Here only a config value of exactly 1 triggers the visitor hint, while the Google
            // branch below triggers on any non-zero value; with a value of 2, a visitor on pay
            // type 0 goes straight to the recharge page, but one on the Google path sees the bind
            // hint.
            boolean isTryBind = ClientConfig.getTryUserBindBeforePay() == 1;
            if (DeviceUtils.isTrialAccount() && isTryBind) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.showVisitorHint(intent);
                    }
                });
            } else {
                // Started with request code 1; onActivityResult hands every result other than 8736
                // to MyCardManager, so that is where this result arrives.
                SdkInternal.getInstance().getActivity().startActivityForResult(intent, 1);
            }
        } else if (AppConfig.getPayType() == 2) {
            MyCardManager.getInstance().addOrder(type + "", productId, amount + "",
                    currency, region, extData, extraParams);
        } else if (AppConfig.getPayType() == 3) {
            OneStorePayHelper.getInstance().requestPurchase(type + "", productId, amount,
                    currency, region, extData, extraParams);
        } else if (DeviceUtils.isTrialAccount() && ClientConfig.getTryUserBindBeforePay() != 0) {
            // The hint receives every order field as a string; amount already is one in this
            // method.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.showVisitorBindHint(type + "", productId, amount,
                            currency, region, extData, extraParams);
                }
            });
        } else {
            // amount is already a String, so amount + "" leaves it unchanged.
            GooglePayHelper.getInstance().launchPurchase(getActivity(), type + "", productId, amount + "",
                    currency, region, extData, extraParams);
        }

        // Payment stats are reported after routing, for every pay type, even when a hint dialog
        // was shown instead of a purchase.
        if (TextUtils.isEmpty(extraParams)) {
            StatsReporter.reportPayment(type, productId, amount, currency, region, extData);
        } else {
            StatsReporter.reportPaymentWithCurrency(type, productId, amount, currency, region, extData, extraParams);
        }
    }

    /**
     * OneStore支付
     */
    public void payOneStore(final int type, final String productId, final String amount, final String currency, final String region,
                            final String extData, final String extraParams, IQ1SdkPayCallback logListener) {
        // Logs and returns before init without storing the callback.
        if (!this.initialized.get()) {
            SdkLog.logInfo("Arden: 请先初始化SDK，再充值!");
            return;
        }

        // Uses recordPaymentDetails because amount arrives as a String here, and passes
        // extraParams as the final argument even when it is empty.
        recordPaymentDetails(type, productId, amount, currency, region, extData, extraParams);
        CallbackRegistry.getInstance().setPayCallback(logListener);
        OneStorePayHelper.getInstance().requestPurchase(type + "", productId, amount + "", currency, region, extData, extraParams);
    }

    /**
     * Google支付（货币固定为 USD）
     */
    public void payGoogle(final int type, final String productId, final int amount,
                          final String currency, final String region, final String extData,
                          IQ1GooglePayCallback logListener) {
        // Same guard as payOneStore.
        if (!initialized.get()) {
            SdkLog.logInfo("Arden: 请先初始化SDK，再充值!");
            return;
        }
        recordPayment(type, productId, amount, currency, region, extData);
        CallbackRegistry.getInstance().setGooglePayCallback(logListener);
        // The literal "USD" takes the final argument slot that other launchPurchase calls fill
        // with extraParams.
        GooglePayHelper.getInstance().launchPurchase(getActivity(), type + "", productId, amount + "", currency, region, extData, "USD");
    }

    /**
     * Google支付（游客且配置要求时先显示账号页面）
     */
    public void payGoogleDirect(final int type, final String productId, final int amount,
                                final String currency, final String region, final String extData,
                                final String extraParams, IQ1GooglePayCallback purchaseCallback) {
        if (!initialized.get()) {
            SdkLog.logInfo("Arden: 请先初始化SDK，再充值!");
            return;
        }

        CallbackRegistry.getInstance().setGooglePayCallback(purchaseCallback);
        // Any non-zero config value shows the bind hint to a trial account instead of starting the
        // purchase.
        int bindBeforePay = ClientConfig.getTryUserBindBeforePay();
        boolean isReady = DeviceUtils.isTrialAccount();
        // The single ampersand evaluates both sides, so isTrialAccount() runs even when
        // bindBeforePay is 0; the result matches the short-circuit form.
        if (bindBeforePay != 0 & isReady) {
            DialogManager.showVisitorBindHint(type + "", productId, amount + "", currency, region, extData, extraParams);
        } else {
            GooglePayHelper.getInstance().launchPurchase(getActivity(), type + "", productId, amount + "", currency, region, extData, extraParams);
        }
        // Recorded after routing, so stats are sent whether the purchase or the hint was launched.
        recordPayment(type, productId, amount, currency, region, extData);
    }

    /**
     * 记录支付信息（用于统计）
     */
    public void recordPayment(int type, String productId, int amount, String currency,
                              String region, String extraParams) {
        // Callers pass their extData in the parameter named extraParams; the int amount becomes
        // text, for example 600 becomes "600".
        StatsReporter.reportPayment(type, productId, amount + "", currency, region, extraParams);
    }

    /**
     * Adds the currencyType argument; pay uses this form when its extraParams is non-empty and
     * passes extraParams as currencyType.
     */
    public void recordPaymentWithCurrency(int type, String productId, int amount, String currency,
                                          String region, String extraParams, String currencyType) {
        StatsReporter.reportPaymentWithCurrency(type, productId, amount + "", currency, region, extraParams, currencyType);
    }

    /**
     * String-amount variant used by payOneStore, forwarding straight to reportPaymentWithCurrency.
     */
    public void recordPaymentDetails(int type, String productId, String amount, String currency, String region,
                                     String extData, String extraParams) {
        StatsReporter.reportPaymentWithCurrency(type, productId, amount, currency, region, extData, extraParams);
    }

    /**
     * 获取资源字符串
     *
     * @param resId 资源ID
     */
    public String getString(int resId) {
        // Resolves through the current activity, so it needs init to have set one.
        return getActivity().getString(resId);
    }

    /**
     * 获取系统服务
     *
     * @param service 服务名
     */
    Object getSystemService(String service) {
        // Package-private; uses the application context from init, so it does not depend on which
        // activity is current.
        return getContext().getSystemService(service);
    }

    // ====================== 埋点相关方法 ======================

    /**
     * 事件上报；事件为 "login" 时开始统计游戏在线时长
     *
     * @param serverId   服务器ID
     * @param level      等级
     * @param guild      公会
     * @param roleId     角色ID
     * @param roleName   角色名称
     * @param eventName  事件名称
     * @param extraInfo  扩展信息
     */
    public void reportEvent(int serverId, int level, String guild, int roleId,
                            String roleName, String eventName, String extraInfo) {
        // Every report also saves level, guild and role id through ResultPrefs, which
        // releaseResources clears.
        StatsReporter.reportRequest(serverId, level, guild, roleId, roleName, eventName, extraInfo);
        ResultPrefs.saveRecord(level, guild, roleId);
        // Only the exact lowercase "login" starts the timer, and only the first time; later login
        // events leave the single schedule running. Example: three "login" events give one task
        // adding 10 every 10 s.
        if ("login".equals(eventName)) {
            if (!loginTimerStarted) {
                loginTimerStarted = true;
                scheduler.scheduleAtFixedRate(gameOnlineTask, 0, 10000, TimeUnit.MILLISECONDS);
            } else {
                loginTimerStarted = true;
            }
        }
    }

    /**
     * Exposes the same three-thread executor that runs the online timers.
     */
    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    /**
     * The role report methods below follow the same two steps: forward to StatsReporter, then save
     * level, guild and role id.
     */
    public void reportCreateRole(int serverId, int level, String guild, int roleId, String eventName) {
        StatsReporter.reportCreateRole(serverId, level, guild, roleId, eventName);
        ResultPrefs.saveRecord(level, guild, roleId);
    }


    public void reportLoginRole(int serverId, int level, String guild, int roleId, String eventName) {
        StatsReporter.reportLoginRole(serverId, level, guild, roleId, eventName);
        ResultPrefs.saveRecord(level, guild, roleId);
    }

    public void reportActor(int serverId, int level, String guild, int roleId, String eventName) {
        StatsReporter.reportActor(serverId, level, guild, roleId, eventName);
        ResultPrefs.saveRecord(level, guild, roleId);
    }

    public void reportActorAction(int serverId, String serverName, int level, String guild, int roleId, String roleName) {
        StatsReporter.reportActorAction(serverId, serverName, level, guild, roleId, roleName);
        ResultPrefs.saveRecord(level, guild, roleId);
    }

    /**
     * 记录事件（轻量封装）
     *
     * @param eventName 事件名称
     * @param eventData 事件数据
     */
    public void recordEvent(String eventName, String eventData) {
        // Unlike the role reports above, no role record is saved.
        StatsReporter.reportEvent(eventName, eventData);
    }

    // ====================== 其他方法 ======================
    /**
     * 设置回调监听器
     */
    public void setListener(Q1SDKListener listener) {
        // Only stored here; no method in this class invokes it.
        this.listener = listener;
    }

    /**
     * 获取回调监听器
     */
    public Q1SDKListener getListener() {
        return listener;
    }

    /**
     * 处理 Activity 返回结果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's callback manager sees every result first, when one exists.
        SdkLog.logInfo("SdkInternal onActivityResult requestCode: " + requestCode + "resultCode: " + resultCode);
        if (FacebookLoginHelper.getInstance().getCallbackManager() != null) {
            FacebookLoginHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        // 8736 is routed only to Google sign-in. Any other code can reach several handlers: Google
        // billing when it is ready and the code is 10001, OneStore for 1024, and MyCardManager for
        // all of them.
        if (requestCode == 8736) {
            GoogleLoginHelper.getInstance().onSignInResult(resultCode, data);
        } else {
            if (GooglePayHelper.getInstance().isReady() && requestCode == 10001) {
                SdkLog.logInfo("SdkInternal onActivityResult GooglePayHelper");
                GooglePayHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
            }

            if (requestCode == 1024) {
                OneStorePayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
            }

            MyCardManager.getInstance().handlePayActivityResult(requestCode, resultCode, data);

        }
    }

    // 切换区域时刷新配置
    public void changeRegion(int regionCode) {
        // regionCode is updated and the hosts refreshed only when the code actually changes;
        // RegionStore is written only after init, because init saves the current value itself.
        SdkLog.logDebug("oldCode " + this.regionCode + ",regionCode " + regionCode);
        // debug is reset on every call, even when the region code does not change.
        debug = false;
        if (this.regionCode != regionCode) {
            this.regionCode = regionCode;
            if (initialized.get()) {
                RegionStore.saveRegion(regionCode);
            }

            HostConfig.refreshRegion();
        }
    }

    /**
     * Reads the persisted region from RegionStore rather than the in-memory regionCode.
     */
    public int getCachedRegion() {
        return RegionStore.getRegion();
    }

    /**
     * Every analytics wrapper from here on logs and does nothing before init; otherwise it
     * forwards its arguments to RoleAnalytics unchanged.
     */
    public void track(String eventName, String properties) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.trackCustomEvent(eventName, properties, true);
    }

    /**
     * Differs from track only in passing false instead of true as the third argument of
     * trackCustomEvent.
     */
    public void trackEvent(String eventName, String properties) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.trackCustomEvent(eventName,properties,false);
    }

    /**
     * 设置等级
     */
    public void setLevel(int level) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.levelUp(level);
    }

    public void setVipLevel(int vipLevel) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.vipLevelUp(vipLevel);
    }

    public void loginRole(int roleId, int serverId, String roleName, int vipLevel, int gold, int diamond) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.loginRole(roleId,serverId,roleName,vipLevel,gold,diamond);
    }

    public void analyticsLogout(boolean report) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.logout(report);
    }

    public void createRole(int serverId, String serverName, int roleId, String roleName, int level,
                            int vipLevel, int gold, int diamond, String extra) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.createRole(serverId, serverName, roleId, roleName, level, vipLevel, gold, diamond, extra);
    }

    public void updateTotalRevenue(int value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.updateTotalRevenue(value);
    }

    public void updateRoleName(String data) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.updateRoleName(data);
    }

    public void  updateProperty(String key, Object value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.updateProperty(key, value);
    }

    public void appendProperties(String key, long value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.appendProperties(key, value);
    }

    public void setUserPropertiesLogged(String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.setUserPropertiesLogged(value);
    }

    public void analyticsLogin(String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.login(value);
    }

    public void setSuperProperties(String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.setSuperProperties(value);
    }

    /**
     * No-argument form, equivalent to analyticsLogout(true).
     */
    public void analyticsLogout() {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.logout(true);
    }

    public void setUserPropertiesOnce(String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.setUserPropertiesOnce(value);
    }

    /**
     * Static, which works because initialized is static; it can be called without getInstance.
     */
    public static void initAnalytics() {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.init();
    }

    public void initAnalyticsWithIds(String appId, String url) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.initWithIds(appId, url);
    }

    public void setUserPropertyOnce(String key, String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.setUserPropertyOnce(key, value);
    }

    public void setUserProperties(String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.setUserProperties(value);
    }

    public void clearSuperProperties() {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.clearSuperProperties();
    }

    public void setUserProperty(String key, String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.setUserProperty(key, value);
    }

    /**
     * Returns an empty string before init instead of reading preferences.
     */
    public String getEmail() {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK...");
            return "";
        }
        return SdkPreferences.getEmail();
    }

    public void addUserCounter(String key, long value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.addUserCounter(key, value);
    }

    public void addUserProperties(String value) {
        if (!initialized.get()) {
            SdkLog.logDebugTagged("Q1SDK", "Please initialize SDK before calling the otherLoginPay");
            return;
        }
        RoleAnalytics.addUserProperties(value);
    }
    // 语言切换
    public boolean changeLanguage(int language) {
        // Language 1 selects Simplified Chinese, 2 Traditional Chinese, and any other value
        // English, so an unknown code still changes the locale.
        SdkLog.logDebug("changeLanguage: " + language);
        boolean result = false;
        Locale locale = Locale.ENGLISH;
        if (language == 1) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }else if(language == 2){
            locale = Locale.TRADITIONAL_CHINESE;
        }
        // Any failure, including a null activity before init, is caught and gives false; the
        // language is saved only after the configuration update succeeds.
        try {
            Resources resources = getActivity().getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            // Updates the current activity's Resources in place; init calls this method with the
            // stored value, which saves that value again.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            result = true;
            SdkPreferences.setLanguage(language);
        } catch (Exception e) {
            SdkLog.logDebug(e.getMessage());
            result = false;
        }
        return result;
    }
}
