/*
 * Tests check that the SDK's role, level, event and lifecycle calls send requests, which
 * BackendStandIn records. They check the game values each request carries and the MD5 sign it
 * holds. awaitReport polls the recorded requests until one matches a path suffix and a single
 * parameter value. Signs are worked out again by joining named fields read back from that same
 * request, each followed by "_", adding SIGN_KEY and hashing the result. The tests write the
 * static SdkInternal counters directly, so each test resets what it reads. Other tests cover the
 * game timer, the app-log reports tied to the activity lifecycle, and the limit on resending
 * refused reports.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.q1.sdk.internal.AppConfig;
import com.q1.sdk.internal.SdkInternal;
import com.q1.sdk.stubserver.BackendStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportJobsTest extends SdkTestBase {
    /**
     * The constants are path suffixes and are matched with endsWith.
     */
    static final String ROLE_LOG = "AppLog/AddAppLoginLog";
    static final String LEVEL_LOG = "AppLog/AddAppUserLevelLog";
    static final String APP_LOG = "AppLog/AddAppStartLog";
    /** The stats sign key: the app key (Q1_DEBUG in debug mode). */
    static final String SIGN_KEY = "debug-key";

    @Test
    public void roleAndEventReportsCarryTheGameValuesAndTheirSigns() throws Exception {
        Q1PlatformSDK.init(activity);
        Q1PlatformSDK.loginInfo(5, 77, "Hero", 12, "acc-1", "enter");
        // The Action value differs on each call, so each report is found on its own, even though
        // all role calls share one path.
        assertRoleLog(awaitReport(ROLE_LOG, "Action", "enter"), "5", "acc-1", "77", "Hero", "12");
        Q1PlatformSDK.userEvent(6, 78, "Mage", 13, "acc-2", "levelup", "{\"vip\":1}");
        Map<String, String> p = awaitReport(ROLE_LOG, "Action", "levelup");
        assertRoleLog(p, "6", "acc-2", "78", "Mage", "13");
        assertEquals("{\"vip\":1}", p.get("ClientData"));
        Q1PlatformSDK.roleCreate(7, 79, "Rogue", 14, "acc-3");
        assertRoleLog(awaitReport(ROLE_LOG, "Action", "create"), "7", "acc-3", "79", "Rogue", "14");
        Q1PlatformSDK.roleLogin(8, 80, "Monk", 15, "acc-4");
        assertRoleLog(awaitReport(ROLE_LOG, "Action", "login"), "8", "acc-4", "80", "Monk", "15");

        Q1PlatformSDK.levelUp(9, 81, "Bard", 16, "acc-5");
        p = awaitReport(LEVEL_LOG, "User", "acc-5");
        assertFields(p, "APPID=1001", "PID=7", "ServerID=9", "ActorID=81", "ActorName=Bard", "ActorLevel=16");
        // The level-log sign takes the joined game values, giving "1001_9_acc-5_Bard_16_debug-key"
        // before hashing.
        assertEquals(md5("1001_9_acc-5_Bard_16_" + SIGN_KEY), p.get("Sign"));

        // An app-log report carries the role record the last role call stored.
        Q1PlatformSDK.startEvent("tutorial", "{\"step\":3}");
        p = awaitReport(APP_LOG, "EventName", "tutorial");
        assertFields(p, "Action=event", "EventData={\"step\":3}", "APPID=1001", "PID=7",
                "ActorID=81", "ActorName=Bard", "ActorLevel=16", "UUID=" + Q1PlatformSDK.uuid());
        // The sign reads MAC, RADID, RSID and Time back from the request, so the test need not
        // predict them.
        assertEquals(md5(join(p, "APPID", "MAC", "UUID", "RADID", "RSID", "Time") + SIGN_KEY), p.get("Sign"));
    }

    private static void assertRoleLog(Map<String, String> p, String serverId, String user, String actorId,
                                      String actorName, String actorLevel) throws Exception {
        assertFields(p, "APPID=1001", "PID=7", "ServerID=" + serverId, "User=" + user, "ActorID=" + actorId,
                "ActorName=" + actorName, "ActorLevel=" + actorLevel);
        // A field missing from the request joins as "null", so the sign check also fails when any
        // of the seven is absent.
        assertEquals(md5(join(p, "APPID", "MAC", "UUID", "RADID", "RSID", "LoginTime", "ServerID") + SIGN_KEY),
                p.get("Sign"));
    }

    @Test
    public void onlyTheFirstLoginEventStartsTheGameTimer() throws Exception {
        Q1PlatformSDK.init(activity);
        // The counter is static, so it is cleared first; otherwise a value left over from another
        // test would spoil the check.
        SdkInternal.gameOnlineTime = 0;
        Q1PlatformSDK.userEvent(1, 2, "Hero", 3, "acc", "create", null);
        awaitReport(ROLE_LOG, "Action", "create");
        // The pause gives a timer that "create" had wrongly started the time to tick.
        Thread.sleep(200);
        assertEquals(0, SdkInternal.gameOnlineTime);

        Q1PlatformSDK.userEvent(1, 2, "Hero", 3, "acc", "login", null);
        Q1PlatformSDK.userEvent(1, 2, "Hero", 3, "acc", "login", null);
        await(() -> SdkInternal.gameOnlineTime >= 10);
        Thread.sleep(200);
        Q1PlatformSDK.startEvent("timer", "{}");
        // The report must carry exactly 10, so the counter must not have moved again during the
        // 200 ms pause after the two logins.
        assertEquals("10", awaitReport(APP_LOG, "EventName", "timer").get("GameOnlineTime"));
    }

    @Test
    public void initAndTheGameActivityLifecycleSendAppLogReports() throws Exception {
        // The activity is only created, so init runs before start and resume.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
        String gaid = startAfresh(game.get());
        Map<String, String> online = awaitReport(APP_LOG, "GAID", gaid);
        assertFields(online, "Action=online", "StartNum=" + AppConfig.getStartNum(), "UUID=" + Q1PlatformSDK.uuid());

        game.start().resume();
        // Setting the counters directly gives the pause report known values.
        SdkInternal.appOnlineTime = 40;
        SdkInternal.gameOnlineTime = 20;
        game.pause();
        assertFields(awaitReport(APP_LOG, "Action", "launch"), "AppOnlineTime=40", "GameOnlineTime=20");
        assertEquals(0, SdkInternal.appOnlineTime);
        assertEquals("the first resume sends no heartbeat", 0, matching(APP_LOG, "Action", "heartbeat").size());
        game.resume();
        // Both counters read 0 here, so the counters were cleared after the launch report.
        assertFields(awaitReport(APP_LOG, "Action", "heartbeat"), "AppOnlineTime=0", "GameOnlineTime=0");
        game.pause().stop().destroy();
        awaitReport(APP_LOG, "Action", "exit");
    }

    @Test
    public void aRefusedReportIsSentAtMostThreeTimes() {
        Q1PlatformSDK.init(activity);
        // Three refusals give exactly three attempts and no fourth. A single refusal is followed
        // by one accepted resend, two in all.
        BackendStandIn.refuse(LEVEL_LOG, 3);
        Q1PlatformSDK.levelUp(1, 2, "Hero", 3, "refused");
        Q1PlatformSDK.startEvent("after-refused", "{}");
        // Once this later report has arrived, the level-log attempts are counted.
        awaitReport(APP_LOG, "EventName", "after-refused");
        assertEquals(3, matching(LEVEL_LOG, "User", "refused").size());

        BackendStandIn.refuse(LEVEL_LOG, 1);
        Q1PlatformSDK.levelUp(1, 2, "Hero", 3, "accepted");
        Q1PlatformSDK.startEvent("after-accepted", "{}");
        awaitReport(APP_LOG, "EventName", "after-accepted");
        assertEquals(2, matching(LEVEL_LOG, "User", "accepted").size());
    }

    // ------------------------------------------------------------------ helpers

    private static int starts;

    /** Starts the SDK on this Activity; Play services' advertising-id service answers the returned id. */
    private static String startAfresh(Activity activity) {
        // starts is static, so each call gets a distinct id, and the online report can be picked
        // out by its GAID even when other reports are recorded.
        final String gaid = "gaid-" + (++starts);
        // Binding to this intent yields a Binder that answers any transaction with "no exception"
        // followed by the id string.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeNoException();
                        reply.writeString(gaid);
                        return true;
                    }
                });
        assertTrue(Q1PlatformSDK.init(activity));
        return gaid;
    }

    Map<String, String> awaitReport(String path, String key, String value) {
        await(() -> !matching(path, key, value).isEmpty());
        return matching(path, key, value).get(0).params;
    }

    private static List<BackendStandIn.Recorded> matching(String path, String key, String value) {
        List<BackendStandIn.Recorded> found = new ArrayList<>();
        for (BackendStandIn.Recorded r : BackendStandIn.requests()) {
            // A request without the key never matches, because the call is made on the expected
            // value, which is never null.
            if (r.path.endsWith(path) && value.equals(r.params.get(key))) {
                found.add(r);
            }
        }
        return found;
    }

    private static void assertFields(Map<String, String> params, String... expected) {
        for (String field : expected) {
            int eq = field.indexOf('=');
            // Each field is split at its first '=', so the expected value keeps any later '=' it
            // contains.
            assertEquals(field, field.substring(eq + 1), params.get(field.substring(0, eq)));
        }
    }

    /** The named fields, each followed by "_". */
    private static String join(Map<String, String> params, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // A missing key is appended as "null".
            sb.append(params.get(key)).append('_');
        }
        return sb.toString();
    }

    private static String md5(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // A signum of 1 reads the digest as unsigned, and %032x pads it to 32 lowercase hex
        // digits, restoring the leading zeros that BigInteger drops.
        return String.format("%032x", new BigInteger(1, hash));
    }
}
