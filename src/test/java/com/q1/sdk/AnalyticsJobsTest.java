/*
 * Checks the facade's analytics calls against the ThinkingAnalyticsSDK instance read back with
 * sharedInstance on the application. The first test makes every call once through
 * callEveryAnalyticsMethod and compares the ordered records, shortened by describe. The second
 * test reads app id and URL from game meta-data and turns activity start, resume and pause into
 * tracked events. The third test simulates a new process without init and expects each call to be
 * refused with a log line and no new record.
 */
package com.q1.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.thinking.analyselibrary.ThinkingAnalyticsSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyticsJobsTest extends SdkTestBase {

    @Test
    public void analyticsCallsReachThinkingData() throws Exception {
        // Analytics calls made before init are refused, as the last test shows, so init comes
        // first.
        Q1PlatformSDK.init(activity);
        callEveryAnalyticsMethod();
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.sharedInstance(activity.getApplication());
        assertEquals("ta-app", ta.getAppId());
        assertEquals("https://ta.example/sync", ta.getServerUrl());
        // After the closing endTrack, the instance holds no account id.
        assertNull(ta.getAccountId());

        List<ThinkingAnalyticsSDK.Record> r = ta.getRecords();
        // Record 28 is the logout event. Its online_time depends on elapsed time, so the value is
        // read back and required again in the total_duration user_add just before it. The bound
        // under 60 leaves room for a slow run.
        long online = r.get(28).properties.getLong("online_time");
        assertTrue(online >= 0 && online < 60);
        // The 24 calls give 29 records. The startTrack with roles gives login, user_set and
        // total_login. trackCreateRole gives six records. endTrack gives total_duration and
        // logout. The account-only startTrack, both initThinkingDate calls and both super-property
        // calls give none.
        assertEquals(Arrays.asList("user_setOnce {\"a\":1}", "user_setOnce {\"b\":\"2\"}",
                "track login", "user_set", "user_add {\"total_login\":1}",
                "user_set {\"c\":3}", "user_set {\"d\":\"4\"}", "user_add {\"e\":5}", "user_add {\"f\":6}",
                "track levelup", "user_set {\"latest_level\":21}", "track vip_levelup", "user_set {\"latest_vip_level\":4}",
                "user_set {\"g\":7}", "user_set {\"h\":8}", "user_add {\"i\":9}", "track boss {\"id\":1}", "track quest",
                "track login", "user_set", "user_add {\"total_login\":1}", "user_setOnce", "user_add {\"total_pay\":0}",
                "track create_role", "user_add {\"total_pay\":12}", "user_set {\"latest_role_name\":\"Hero2\"}",
                "track update_name", "user_add {\"total_duration\":" + online + "}", "track logout"), describe(r));
        // startTrack("acc-9") gives no record but sets the account id on later records, until
        // endTrackWithoutEvent drops it.
        assertEquals("acc-9", r.get(0).accountId);
        assertNull(r.get(1).accountId);
        // Worked: appId 1001, region 0 + 100 = 100, role 55 gives "1001_100_55"; the first
        // argument is only the assertion message.
        assertEquals("<appId>_<region + 100>_<roleId>", "1001_100_55", r.get(2).accountId);
        JSONObject login = r.get(2).properties;
        assertEquals(Arrays.asList(55, "Hero", 20, 3), Arrays.asList(login.get("role_id"), login.get("role_name"),
                login.get("role_level"), login.get("role_vip_level")));
        // Super properties set after login reach record 5. clearSuperProperties, called before
        // trackLevelUp, removes them by record 9.
        assertEquals("gp", r.get(5).superProperties.getString("channel"));
        assertFalse(r.get(9).superProperties.has("channel"));
        // The old level is the role_level 20 given to startTrack.
        assertEquals("20>21", r.get(9).properties.get("old_level") + ">" + r.get(9).properties.get("current_level"));
        // track adds the common properties: PID, area_id and the stored role without its name.
        JSONObject quest = r.get(17).properties;
        assertEquals(Arrays.asList(2, 7, 100, 55, false), Arrays.asList(quest.get("id"), quest.get("PID"),
                quest.get("area_id"), quest.get("role_id"), quest.has("role_name")));
        JSONObject first = r.get(21).properties;
        // trackCreateRole's user_setOnce stores its own arguments as the first server, role, user
        // id and account.
        assertEquals(Arrays.asList(9, "S9", 56, 900, "acc-9"), Arrays.asList(first.get("first_server_id"),
                first.get("first_server_name"), first.get("first_role_id"), first.get("first_user_id"),
                first.get("first_user")));
        // The created role 56 becomes the new account id suffix.
        assertEquals("1001_100_56", r.get(23).accountId);
        // The old name is "Newbie" from trackCreateRole, not "Hero" from startTrack, so creating a
        // role replaces the stored role.
        assertEquals("Newbie>Hero2", r.get(26).properties.get("old_role_name") + ">" + r.get(26).properties.get("new_role_name"));
    }

    /** Each analytics call of the facade once: 24 calls. */
    private static void callEveryAnalyticsMethod() {
        Q1PlatformSDK.initThinkingDate("ta-app", "https://ta.example/sync");
        // The no-argument form called afterwards leaves ta-app and its URL in place, as the first
        // test's asserts show.
        Q1PlatformSDK.initThinkingDate();
        Q1PlatformSDK.startTrack("acc-9");
        Q1PlatformSDK.userSetOnce("{\"a\":1}");
        Q1PlatformSDK.endTrackWithoutEvent();
        Q1PlatformSDK.userSetOnce("b", "2");
        Q1PlatformSDK.startTrack(900, 55, "Hero", 20, 3, 9);
        Q1PlatformSDK.setSuperProperties("{\"channel\":\"gp\"}");
        Q1PlatformSDK.userSet("{\"c\":3}");
        Q1PlatformSDK.userSet("d", "4");
        Q1PlatformSDK.userAdd("{\"e\":5}");
        Q1PlatformSDK.userAdd("f", 6);
        Q1PlatformSDK.clearSuperProperties();
        Q1PlatformSDK.trackLevelUp(21);
        Q1PlatformSDK.trackVipLevelUp(4);
        Q1PlatformSDK.updateProperty("g", 7);
        Q1PlatformSDK.setUserProperties("{\"h\":8}");
        Q1PlatformSDK.appendProperty("i", 9);
        Q1PlatformSDK.trackEvent("boss", "{\"id\":1}");
        Q1PlatformSDK.track("quest", "{\"id\":2}");
        Q1PlatformSDK.trackCreateRole(9, "S9", 56, "Newbie", 1, 0, 30, 900, "acc-9");
        Q1PlatformSDK.trackUpdateTotalRevenue(12);
        Q1PlatformSDK.trackUpdateName("Hero2");
        Q1PlatformSDK.endTrack();
    }

    @Test
    public void appStartPauseAndResumeReachThinkingDataFromTheGameSettings() throws Exception {
        // The activity is only created here, so its start, resume and pause events come after the
        // analytics setup.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
        assertTrue(Q1PlatformSDK.init(game.get()));
        try {
            // The keys are put after init, yet initThinkingDate picks them up, so they are read
            // when it is called.
            gameMetaData().putString("Q1_THINKING_APPID", "ta-game");
            gameMetaData().putString("Q1_THINKING_URL", "https://ta.example/game");
            Q1PlatformSDK.initThinkingDate();
            ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.sharedInstance(activity.getApplication());
            assertEquals("ta-game", ta.getAppId());
            assertEquals("https://ta.example/game", ta.getServerUrl());

            game.start().resume().pause();
            assertEquals(Arrays.asList("track on_start", "track on_resume", "track on_pause"),
                    describe(ta.getRecords()).subList(0, 3));
            JSONObject start = ta.getRecords().get(0).properties;
            // The start event carries the pid 7 from the test config and the device uuid.
            assertEquals(7, start.getInt("pid"));
            assertEquals(Q1PlatformSDK.uuid(), start.getString("uuid"));
        } finally {
            // The meta-data bundle is shared by all tests, so the keys are removed even when an
            // assert fails.
            gameMetaData().remove("Q1_THINKING_APPID");
            gameMetaData().remove("Q1_THINKING_URL");
        }
    }

    @Test
    public void beforeInitEachAnalyticsCallIsRefusedWithItsLogLine() throws Exception {
        Q1PlatformSDK.init(activity);
        Q1PlatformSDK.clearSuperProperties();   // before initThinkingDate it is only logged
        Q1PlatformSDK.initThinkingDate("ta-app", "https://ta.example/sync");
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.sharedInstance(activity.getApplication());
        // Baseline, because the instance keeps the records of earlier calls.
        int from = ta.getRecords().size();
        // The simulated new process leaves the SDK uninitialised, so every call below must be
        // refused.
        newProcess();
        // Refusal lines reach the log only while logcat is on.
        Q1PlatformSDK.setLogcat(true);
        ShadowLog.clear();
        try {
            callEveryAnalyticsMethod();
        } finally {
            Q1PlatformSDK.setLogcat(false);
        }
        int refusals = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Q1SDK")) {
            refusals += "Please initialize SDK before calling the otherLoginPay".equals(item.msg) ? 1 : 0;
        }
        // 24 is the number of facade calls in callEveryAnalyticsMethod, so each call,
        // initThinkingDate included, logs exactly one refusal.
        assertEquals(24, refusals);
        assertEquals(from, ta.getRecords().size());
    }

    /** "type event" and, for short calls, the properties. */
    private static List<String> describe(List<ThinkingAnalyticsSDK.Record> records) {
        List<String> out = new ArrayList<>();
        for (ThinkingAnalyticsSDK.Record record : records) {
            // Type, then the event name if there is one.
            String text = record.type + (record.eventName == null ? "" : " " + record.eventName);
            // Properties are printed only for records with at most two keys and no PID or pid key.
            // Records that carry the common properties are therefore compared by name alone.
            if (record.properties.length() <= 2 && !record.properties.has("PID") && !record.properties.has("pid")) {
                text += " " + record.properties;
            }
            out.add(text);
        }
        return out;
    }
}
