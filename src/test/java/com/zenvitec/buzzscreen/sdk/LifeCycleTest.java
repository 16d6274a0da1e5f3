package com.zenvitec.buzzscreen.sdk;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.buzzscreen.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifeCycleTest {

    @Test
    public void initRegistersTheDeviceAndPullsTheContentConfigOnce() {
        UserProfile profile = BuzzScreen.getInstance().getUserProfile();
        assertTrue(waitFor(() -> Preferences.getBoolean("pulled_content_config", false)));

        ApiServer.Received init = SERVER.lastRequest("init/");
        assertEquals("example-unit", init.param("unit_id"));
        assertEquals(AdvertisingId.getAdId(), init.param("ifa"));
        assertTrue(profile.getDeviceId() > 0);
        assertEquals(1, SERVER.requests("content/config/").size());
    }
}
