package com.q1.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends SdkTestBase {
    @Test
    public void initWithAppIdAndKeyReturnsTrue() {
        assertTrue(Q1PlatformSDK.init(activity));
    }
}
