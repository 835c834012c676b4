/*
 * Reacts to activity lifecycle events, but mostly only for an activity of the same class as
 * SdkInternal's current activity. Pause and resume send stats reports, reset the online-time
 * counters, and forward analytics events when analytics is enabled. Destroy tears down the float
 * window, Google Pay, and the scheduler, then reports exit.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.q1.sdk.analytics.RoleAnalytics;
import com.q1.sdk.internal.api.StatsReporter;
import com.q1.sdk.pay.google.GooglePayHelper;

public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Set on the first matching pause and never cleared, so every resume after that sends a
     * heartbeat. A resume before any pause does not.
     */
    private boolean wasPaused;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isSameActivity(activity)) {
            return;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Not filtered by isSameActivity, so the start of any activity is tracked.
        if (SdkInternal.getInstance().hasThinkingData()) {
            RoleAnalytics.trackAppStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isSameActivity(activity)) {
            return;
        }
        if(SdkInternal.getInstance().hasThinkingData()) {
            RoleAnalytics.trackAppResume();
        }
        if (wasPaused) {
            StatsReporter.reportHeartbeat();
            // The counters are reset after the heartbeat, so time is measured from this resume.
            SdkInternal.appOnlineTime = 0;
            SdkInternal.gameOnlineTime = 0;
        }
        SdkLog.logInfo("LifecycleCallback onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isSameActivity(activity)) {
            return;
        }
        wasPaused = true;
        // Each pause reports a launch and restarts both online-time counters from 0.
        StatsReporter.reportLaunch();
        SdkInternal.appOnlineTime = 0;
        SdkInternal.gameOnlineTime = 0;
        if(SdkInternal.getInstance().hasThinkingData()) {
            RoleAnalytics.trackAppPause();
        }
    }


    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isSameActivity(activity)) {
            return;
        }
        // The float window and the payment helper are released before the scheduler stops, and the
        // exit report is sent last.
        SdkInternal.getInstance().closeFloatWindow();
        GooglePayHelper.getInstance().dispose();
        SdkLog.logInfo("LifecycleCallback onActivityDestroyed");
        SdkInternal.getInstance().getScheduler().shutdown();
        StatsReporter.reportExit();
    }

    /**
     * Compares classes, not instances, so a recreated instance of the same activity still matches.
     * Returns false while SdkInternal has no current activity, which silences the filtered
     * callbacks.
     */
    private boolean isSameActivity(Activity activity) {
        Activity currentActivity = SdkInternal.getInstance().getActivity();
        if (currentActivity != null) {
            return activity.getClass().equals(currentActivity.getClass());
        }
        return false;
    }

}
