package com.q1.sdk.permission;

/**
 * The app's system settings screen, opened through FileUriHelper.with(ctx).runtime().setting().
 */
public interface SettingService {

    /**
     * onSettingBack carries no result, so the caller has to check the permissions again itself.
     */
    interface Callback {
        /**
         * Called when the user comes back from the settings screen.
         */
        void onSettingBack();
    }
}
