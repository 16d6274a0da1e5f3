package com.zenvitec.buzzscreen.sdk;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.zenvitec.buzzscreen.server.ApiServer;
import com.zenvitec.locker.BuzzLocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each test runs against a new application, whose startup has already initialised and activated
 * BuzzScreen; the tests wait for its asynchronous pulls rather than starting them.
 */
@RunWith(RobolectricTestRunner.class)
public class LifeCycleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initRegistersTheDeviceAndPullsTheContentConfigOnce() {
        UserProfile profile = BuzzScreen.getInstance().getUserProfile();
        // The result of waitFor is asserted, so a config pull that never finishes fails here and
        // not at a later, less clear assertion.
        assertTrue(waitFor(() -> Preferences.getBoolean("pulled_content_config", false)));

        ApiServer.Received init = SERVER.lastRequest("init/");
        assertEquals("example-unit", init.param("unit_id"));
        assertEquals(AdvertisingId.getAdId(), init.param("ifa"));
        assertTrue(profile.getDeviceId() > 0);
        // Init must pull the content config exactly once; a second request would show up here as a
        // size of 2.
        assertEquals(1, SERVER.requests("content/config/").size());
    }

    @Test
    public void aFailedInitLeavesTheDeviceUnregisteredAndRequestsDisabled() {
        assertTrue(waitFor(() -> Preferences.getBoolean("pulled_content_config", false)));
        // The device id is reset to 0 so that only a successful init could make it positive again,
        // which is checked below.
        BuzzScreen.getInstance().getUserProfile().setDeviceId(0);
        // Nothing listens on port 1 of the loopback address, so the init request fails with a
        // connection error instead of waiting out a timeout.
        BuzzScreenApi.baseUrl = "http://127.0.0.1:1/api/";
        // The callback can only capture effectively final locals, so the flag lives in a
        // one-element array whose element can change.
        final boolean[] failed = {false};
        BuzzScreen.getInstance().loadUserProfile(new BuzzScreenApi.ApiCallback() {
            @Override public void onComplete() {}
            @Override public void onError() { failed[0] = true; }
        });

        assertTrue(waitFor(() -> failed[0]));
        assertEquals(0, BuzzScreen.getInstance().getUserProfile().getDeviceId());
        // A device that never registered must not request allocations.
        assertTrue(new AllocationApi(app).isDisabled());
    }

    @Test
    public void activationRunsTheLockerServiceAndDeactivationStopsItAndTheLocker() {
        List<String> heard = new ArrayList<>();
        BuzzScreen.OnActivationListener listener = new BuzzScreen.OnActivationListener() {
            @Override public void onActivated() { heard.add("activated"); }
            @Override public void onDeactivated() { heard.add("deactivated"); }
        };
        BuzzScreen.getInstance().registerOnActivationListener(listener);
        // The text is set before the service is created, because the foreground notification read
        // below is the one the service posts on create.
        BuzzScreen.getInstance().getNotificationConfig().setText("Points on your lock screen");

        // PublisherApp activated the SDK: the system starts the service it asked for
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockerService.class.getName(), started.getComponent().getClassName());
        assertTrue(waitFor(() -> SERVER.lastRequest("content/config/") != null));
        // The service is built from the very intent the system was asked to start, so it sees the
        // same extras.
        ServiceController<LockerService> service = Robolectric.buildService(LockerService.class, started).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Points on your lock screen", shadowOf(notification).getContentText());
        assertTrue(waitFor(() -> SERVER.lastRequest("allocation/") != null));
        // Deactivation is expected to stop LockerService only if it is running, and the shadow
        // ActivityManager lists only the services given to it, so the running entry is added here.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // The locker is open before deactivation, so deactivating must also finish it.
        SimpleLockerActivity locker = Robolectric.buildActivity(SimpleLockerActivity.class).setup().get();
        BuzzScreen.getInstance().deactivate();

        assertFalse(BuzzScreen.getInstance().isActivated());
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(locker.isFinishing());
        BuzzScreen.getInstance().activate();
        // The first activation happened before the listener was registered, so only the later
        // deactivate and activate are heard, in that order.
        assertEquals(List.of("deactivated", "activated"), heard);
    }

    @Test
    public void screenOffShowsTheLockerUnlessRefusedOrHidden() {
        // Screen broadcasts reach BuzzLocker only once the locker service exists.
        Robolectric.buildService(LockerService.class).create();
        List<String> heard = new ArrayList<>();
        final boolean[] refuse = {false};
        BuzzLocker.getInstance().addLifeCycleListener(new BuzzLocker.LifeCycleListener() {
            @Override public boolean onTryShow() { return !refuse[0]; }
            @Override public void onScreenOn() { heard.add("on"); }
            @Override public void onScreenOff() { heard.add("off"); }
        });

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleLockerActivity.class.getName(), shown.getComponent().getClassName());
        // A locker shown on screen-off asks for a fresh list through need_update.
        assertTrue(shown.getBooleanExtra("need_update", false));

        // A refusal from onTryShow, and then an ongoing call, each keep the locker from showing,
        // while listeners still hear every screen change.
        refuse[0] = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        refuse[0] = false;
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        // Listeners hear all three screen-offs, including the two where the locker stayed hidden.
        assertEquals(List.of("off", "off", "off", "on"), heard);
    }
}
