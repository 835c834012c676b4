package com.q1.sdk.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device ids, signing helpers, toasts and input checks.
 */
public final class DeviceUtils {
    /**
     * Appended to the WebView user agent; the version is the sdk_version sent with every request.
     */
    private static final String USER_AGENT_SUFFIX = " Q1SDK/1.1.15";

    private DeviceUtils() {
    }

    private static Context getContext() {
        return SdkInternal.getInstance().getContext();
    }

    /**
     * Shows a short toast of a string resource; off the main thread it is posted to it.
     */
    public static void showToast(final int resId) {
        // A toast must be shown on the main thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String text) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread; from any other thread it is posted and the caller does
        // not wait.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the device counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The persistent device UUID.
     */
    public static String getDeviceInfo() {
        return new DeviceInfo(getContext()).getDeviceUuid().toString();
    }

    /**
     * The IMEI, or "" when it is not available.
     */
    public static String getDeviceUniqueId() {
        return new DeviceInfo(getContext()).getImei();
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Current offset of the device time zone from UTC, for example "+08:00".
     */
    public static String getTimeZoneOffset() {
        // getOffset includes daylight saving at this moment. UTC+5:30 gives 330 minutes, so
        // "+05:30".
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        // The sign is taken before abs; otherwise -210 minutes would print as "-03:-30" rather
        // than "-03:30".
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * Epoch seconds.
     */
    public static String getTimestamp() {
        // Integer division truncates: 12345678 ms gives "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff gives 0..255, so every byte is exactly two hex digits and 16 bytes make
                // 32 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Key appended to the stats and payment-report signs: the app key.
     */
    public static String getSignKey() {
        return AppConfig.getAppKey();
    }

    /**
     * Language tag of the UI locale, for example "zh-CN" or "en"; it follows changeLanguage.
     */
    public static String getLocaleParam() {
        // The activity's locale is preferred so that a language set on it shows here; without an
        // activity the SDK context's locale is used.
        Context context = SdkInternal.getInstance().getActivity();
        if (context == null) {
            context = getContext();
        }
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    /**
     * True when the current account is a visitor (trial) account.
     */
    public static boolean isTrialAccount() {
        return UserInfoStore.getInstance().isTrialAccount();
    }

    /**
     * True when a user has logged in (a session is stored).
     */
    public static boolean hasSession() {
        return !TextUtils.isEmpty(UserInfoStore.getInstance().getSessionToken());
    }

    /**
     * A clipboard attribution tag: "radid:rsid" (digits) between one opening and one closing
     * character, for example "[12:34]".
     */
    public static boolean isValidTag(String text) {
        // "[12:34]" passes; "12:34" and "[12:34]x" fail. The wrapping characters may be anything
        // but a digit or a colon.
        return text != null && text.matches("[^\\d:]\\d+:\\d+[^\\d:]");
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Letters, digits and underscores only.
     */
    public static boolean isValidUsername(String name) {
        // The empty string fails, because at least one character is required.
        return name != null && name.matches("[A-Za-z0-9_]+");
    }

    /**
     * 0 when the text is null or not a number.
     */
    public static int parseIntOrZero(String text) {
        try {
            // parseInt throws NumberFormatException for null too, so null, "12.5" and values
            // outside the int range all give 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void appendUserAgent(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Appends on every call, so calling it twice on one WebView repeats the suffix.
        settings.setUserAgentString(settings.getUserAgentString() + USER_AGENT_SUFFIX);
    }
}
