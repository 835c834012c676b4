package com.q1.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.stubserver.BackendStandIn;

import org.junit.Test;

public class StartTest extends SdkTestBase {
    @Test
    public void initWithAppIdAndKeyStartsAndFetchesConfig() {
        assertTrue(Q1PlatformSDK.init(activity));
        await(() -> BackendStandIn.last("MGetConfigData") != null);
        assertNotNull(BackendStandIn.last("MGetConfigData"));
    }
}
