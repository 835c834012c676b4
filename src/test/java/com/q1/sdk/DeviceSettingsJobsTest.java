package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorbelia.unityandroidutils.SDKDebug;
import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.DeviceInfo;
import com.q1.sdk.stubserver.BackendStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

/** J21 settings, J22 getters, J23 openUrl and J27 SDKDebug.d. */
public class DeviceSettingsJobsTest extends SdkTestBase {

    /** A new process starts the SDK again on the same Activity. */
    private void restart() {
        newProcess();
        Q1PlatformSDK.init(activity);
    }

    /** Prefs "rs" as AppConfig holds them for the whole sandbox. */
    private static SharedPreferences rsPrefs() {
        // Called with false, staticField returns the field's value; the calls that pass true write
        // the given value instead.
        return (SharedPreferences) staticField(AppConfig.class, "prefs", null, false);
    }

    private static void clearAttribution() {
        // commit writes at once, so the next read already misses the keys.
        rsPrefs().edit().remove("Q1_Radid").remove("Q1_Rsid").commit();
        // The in-memory copies are cleared too, because a value once read is kept over the prefs.
        staticField(AppConfig.class, "cachedRadid", "", true);
        staticField(AppConfig.class, "cachedRsid", "", true);
    }

    private static Locale locale(Activity a) {
        return a.getResources().getConfiguration().getLocales().get(0);
    }

    private static void setLocale(Activity a, Locale locale) {
        Resources resources = a.getResources();
        // The current configuration is copied so that only the locale changes.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private String levelUpHost() {
        // levelUp sends an AddAppUserLevelLog request, and its host shows which region and mode
        // are active.
        Q1PlatformSDK.levelUp(1, 10, "stage", 2, "server");
        return takeRequest("AddAppUserLevelLog").host;
    }

    private BackendStandIn.Recorded takeRequest(String path) {
        await(() -> BackendStandIn.last(path) != null);
        BackendStandIn.Recorded request = BackendStandIn.last(path);
        // Reset after taking, so a later wait on the same path returns only a new request.
        BackendStandIn.reset();
        return request;
    }

    @Test
    public void regionIsStoredAndSelectsItsHosts() {
        // Before init the region is kept in memory only; init stores it and loads its hosts.
        Q1PlatformSDK.setRegion(1);
        // Before init the setter keeps 1 in memory but the getter still gives 0.
        assertEquals(0, Q1PlatformSDK.getRegion());
        Q1PlatformSDK.setDebug(true);
        Q1PlatformSDK.init(activity);
        try {
            assertEquals(1, Q1PlatformSDK.getRegion());
            // Init with region 1 in debug mode fetches config from the region's debug host.
            assertEquals("passport-ea.4g.sdk-host.example:800", takeRequest("MGetConfigData").host);

            Q1PlatformSDK.setRegion(0);
            assertEquals(0, Q1PlatformSDK.getRegion());
            // setRegion turns debug mode off.
            assertEquals("game-key", Q1PlatformSDK.appKey());
            // Debug is switched on again, because setRegion turned it off.
            Q1PlatformSDK.setDebug(true);
            assertEquals("appdata.4g.sdk-host.example:800", levelUpHost());

            Q1PlatformSDK.setRegion(1);
            Q1PlatformSDK.setDebug(true);
            assertEquals(1, Q1PlatformSDK.getRegion());
            assertEquals("appdata-ea.4g.sdk-host.example:800", levelUpHost());
        } finally {
            // The suite otherwise runs with region 0 in debug mode, as the debug-key after init in
            // the next test shows, so both are restored.
            Q1PlatformSDK.setRegion(0);
            Q1PlatformSDK.setDebug(true);
        }
    }

    @Test
    public void debugSwitchesTheKeyAndLogcatGatesSdkLogLines() {
        Q1PlatformSDK.init(activity);
        assertEquals("debug-key", Q1PlatformSDK.appKey());
        Q1PlatformSDK.setDebug(false);
        assertEquals("game-key", Q1PlatformSDK.appKey());
        Q1PlatformSDK.setDebug(true);

        try {
            Q1PlatformSDK.setLogcat(true);
            int from = ShadowLog.getLogsForTag("Q1SDK").size();
            Q1PlatformSDK.init(activity);
            // the first init's background work logs too, so init's line need not be the last
            assertTrue(ShadowLog.getLogsForTag("Q1SDK").stream().skip(from).anyMatch(l -> l.msg.contains("sdk init is begin")));
            Q1PlatformSDK.setLogcat(false);
            int shown = ShadowLog.getLogsForTag("Q1SDK").size();
            Q1PlatformSDK.init(activity);
            // With logcat off, init adds no Q1SDK line at all.
            assertEquals(shown, ShadowLog.getLogsForTag("Q1SDK").size());
        } finally {
            Q1PlatformSDK.setLogcat(false);
        }
    }

    @Test
    public void changeLanguageAppliesStoresAndIsAppliedAgainAtInit() {
        Locale original = locale(activity);
        // Before init there is nothing to apply it to, and nothing is stored.
        assertFalse(Q1PlatformSDK.changeLanguage(1));
        Q1PlatformSDK.init(activity);
        assertEquals(original, locale(activity));
        Activity next = null;
        try {
            // 1 selects simplified Chinese, 2 traditional Chinese, and 9 English.
            assertTrue(Q1PlatformSDK.changeLanguage(1));
            assertEquals(Locale.SIMPLIFIED_CHINESE, locale(activity));
            // the SDK's toasts read the application's resources
            assertEquals("请求失败（代码 3）。", activity.getApplication().getString(R.string.Q1_Resp_Common_3));
            assertTrue(Q1PlatformSDK.changeLanguage(2));
            assertEquals(Locale.TRADITIONAL_CHINESE, locale(activity));
            assertTrue(Q1PlatformSDK.changeLanguage(9));
            assertEquals(Locale.ENGLISH, locale(activity));

            // The next start applies the stored choice.
            Q1PlatformSDK.changeLanguage(2);
            // The locale is put back first, so the assertion after init shows that init applied
            // the stored choice 2.
            setLocale(activity, original);
            next = Robolectric.buildActivity(Activity.class).setup().get();
            assertNotEquals(Locale.TRADITIONAL_CHINESE, locale(next));
            newProcess();
            Q1PlatformSDK.init(next);
            assertEquals(Locale.TRADITIONAL_CHINESE, locale(next));
        } finally {
            setLocale(activity, original);
            if (next != null) {
                setLocale(next, original);
            }
        }
    }

    @Test
    public void gettersGiveConfigAndDeviceValues() throws Exception {
        Q1PlatformSDK.init(activity);
        // The default build fingerprint is not taken as an emulator. The emulator fingerprint
        // below shows only after a restart.
        assertFalse(Q1PlatformSDK.isEmulator());
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A.240806.005/1:userdebug/dev-keys");
        restart();
        assertTrue(Q1PlatformSDK.isEmulator());

        Bundle meta = gameMetaData();
        // Recommender and puid come from game meta-data, pid 7 from the test config.
        meta.putInt("Q1_RecommendUserId", 3);
        meta.putInt("Q1_Puid", 4);
        try {
            assertEquals("1001", Q1PlatformSDK.appId());
            assertEquals("debug-key", Q1PlatformSDK.appKey());
            assertEquals(3, Q1PlatformSDK.recommender());
            assertEquals(7, Q1PlatformSDK.pid());
            assertEquals(4, Q1PlatformSDK.puid());
        } finally {
            meta.remove("Q1_RecommendUserId");
            meta.remove("Q1_Puid");
        }

        String uuid = Q1PlatformSDK.uuid();
        // The uuid is in canonical form and is the same on a second call.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, Q1PlatformSDK.uuid());

        // A reinstall finds the id on shared storage, even when the file ends with a line break.
        String kept = UUID.randomUUID().toString();
        File idFile = new File(Environment.getExternalStorageDirectory(), ".q1devid.conf");
        Files.writeString(idFile.toPath(), kept + "\n");
        // Reading the id file on shared storage needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The private prefs and the static cache are both cleared, so uuid must fall back to the
        // file; the trailing line break is dropped.
        activity.getSharedPreferences("q1device_id.xml", Context.MODE_PRIVATE).edit().clear().commit();
        staticField(DeviceInfo.class, "deviceUuid", null, true);
        assertEquals(kept, Q1PlatformSDK.uuid());
        // The file is deleted so that later tests do not pick up this id.
        assertTrue(idFile.delete());

        // Reading the device id needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // md5 of "356938035643809"
        assertEquals("af2d48f2495881aed1737bb21017f9b6", Q1PlatformSDK.imeiMD5());
    }

    @Test
    public void radidAndRsidComeFromCacheThenPrefsThenMetaData() {
        Q1PlatformSDK.init(activity);
        Bundle meta = gameMetaData();
        clearAttribution();
        try {
            // With no cache, prefs or meta-data, both values are empty.
            assertEquals("", Q1PlatformSDK.radid());
            assertEquals("", Q1PlatformSDK.rsid());
            // An int in meta-data is read as its string, 55 as "55".
            meta.putInt("Q1_Radid", 55);
            meta.putString("Q1_Rsid", "66");
            assertEquals("55", Q1PlatformSDK.radid());
            assertEquals("66", Q1PlatformSDK.rsid());

            Q1PlatformSDK.setRadidAndRsid("r1", "s1");
            assertEquals("r1", Q1PlatformSDK.radid());
            assertEquals("s1", Q1PlatformSDK.rsid());
            // Empty values are not stored.
            Q1PlatformSDK.setRadidAndRsid("", "s2");
            assertEquals("r1", Q1PlatformSDK.radid());
            assertEquals("s2", Q1PlatformSDK.rsid());
            // Once read, the value is kept.
            rsPrefs().edit().putString("Q1_Radid", "r9").commit();
            assertEquals("r1", Q1PlatformSDK.radid());
        } finally {
            meta.remove("Q1_Radid");
            meta.remove("Q1_Rsid");
            clearAttribution();
        }
    }

    @Test
    public void clipboardTagIsReadOnTheFirstStartOnly() {
        Q1PlatformSDK.init(activity);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clearAttribution();
        try {
            // A later start leaves the clipboard alone.
            rsPrefs().edit().putInt("STARTNUM", 1).commit();
            clipboard.setPrimaryClip(ClipData.newPlainText("tag", "[12:34]"));
            restart();
            assertEquals("", Q1PlatformSDK.radid());
            assertEquals("[12:34]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // The first start takes the tag and clears the clipboard.
            rsPrefs().edit().remove("STARTNUM").commit();
            restart();
            // Worked: "[12:34]" gives radid "12" and rsid "34", and the clipboard is then emptied.
            assertEquals("12", Q1PlatformSDK.radid());
            assertEquals("34", Q1PlatformSDK.rsid());
            assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // An attribution already set is kept.
            clearAttribution();
            // Attribution is set before the first start, so the clipboard tag must not replace it.
            Q1PlatformSDK.setRadidAndRsid("77", "88");
            rsPrefs().edit().remove("STARTNUM").commit();
            clipboard.setPrimaryClip(ClipData.newPlainText("tag", "[12:34]"));
            restart();
            assertEquals("77", Q1PlatformSDK.radid());
            assertEquals("88", Q1PlatformSDK.rsid());
        } finally {
            clearAttribution();
        }
    }

    @Test
    public void openUrlShowsTheWebDialogAndIgnoresAnEmptyUrl() {
        Q1PlatformSDK.init(activity);
        idle();
        Dialog before = ShadowDialog.getLatestDialog();
        Q1PlatformSDK.openUrl("");
        idle();
        // An empty URL opens no dialog, so the latest dialog is still the one from before.
        assertSame(before, ShadowDialog.getLatestDialog());

        String url = "https://www.gamevendor.example/notice.html";
        Q1PlatformSDK.openUrl(url);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup frame = dialog.findViewById(R.id.q1dialog_webview);
        // The WebView is the first child of the q1dialog_webview frame and has loaded the given
        // URL.
        assertEquals(url, shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void sdkDebugWritesItsLogLine() {
        SDKDebug.d("unity says hi");
        // The first UnityUtils line is taken, so nothing else is expected to log under that tag
        // before this.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("UnityUtils").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("unity says hi", item.msg);
    }
}
