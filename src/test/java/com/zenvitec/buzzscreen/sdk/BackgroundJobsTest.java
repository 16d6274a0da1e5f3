package com.zenvitec.buzzscreen.sdk;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import com.example.publisher.TestPublisherApp;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenvitec.buzzscreen.server.ApiServer;
import com.zenvitec.locker.BuzzLocker;
import com.zenvitec.locker.Utils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void activitiesArePostedOncePerPeriodFilteredByTheAnswersTypeFilter() throws Exception {
        // Launched with the launcher intent, this activity is logged with the type "launcher".
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(Activity.class, launcher).setup();
        // This waits for the init answer that sets the gudid before the first post is checked.
        assertTrue(waitFor(() -> !BuzzScreen.getInstance().getUserProfile().getGudid().isEmpty()));
        JSONArray posted = new JSONArray(SERVER.lastRequest("activity/").param("activities"));
        assertEquals(Activity.class.getName(), posted.getJSONObject(0).getString("name"));
        assertEquals("launcher", posted.getJSONObject(0).getString("type"));

        // the stand-in's type filter is "locker,launcher"; the period has not passed
        Robolectric.buildActivity(Activity.class).setup();
        showLocker();
        settle();
        // Still one post, because the period from the first answer has not passed.
        assertEquals(1, SERVER.requests("activity/").size());
        // The plain activity's type is not in the filter, so only the locker entry is buffered.
        JSONArray buffered = new JSONArray(activityLogs());
        assertEquals(1, buffered.length());
        assertEquals("locker", buffered.getJSONObject(0).getString("type"));
    }

    @Test
    public void aFailedActivityPostGivesTheLogsBackToTheBuffer() {
        // Requests under this path fail, which exercises the failure branch of the post.
        BuzzScreenApi.baseUrl = SERVER.getBaseUrl() + "down/";
        Robolectric.buildActivity(Activity.class).setup();

        // The buffer lives in Preferences under a key ending in the package name.
        assertTrue(waitFor(() -> activityLogs().contains(Activity.class.getName())));
    }

    @Test
    public void anActivityAnswerWithoutPeriodOrTypeFilterKeepsBoth() {
        // the stand-in's event/ path answers with a code alone
        BuzzScreenApi.baseUrl = SERVER.getBaseUrl() + "event/?";
        Robolectric.buildActivity(Activity.class).setup();
        // Every request now goes to event/, so the activity post is picked out by its activities
        // parameter.
        assertTrue(waitFor(() -> SERVER.requests("event/").stream().anyMatch(r -> r.param("activities") != null)));
        settle();

        Robolectric.buildActivity(Activity.class).setup();
        // The earlier period still holds, so the new log stays in the buffer instead of going out.
        assertTrue(activityLogs().contains(Activity.class.getName()));
    }

    @Test
    public void withoutPlayServicesTheKeptTempIdIsEveryRequestsIfaForADay() {
        assertTrue(waitFor(() -> SERVER.lastRequest("init/") != null));
        String ifa = SERVER.lastRequest("init/").param("ifa");
        // Without Play Services the ifa is a temporary id with this prefix.
        assertTrue(ifa.startsWith("bifa"));
        assertTrue(waitFor(() -> SERVER.lastRequest("event/") != null));
        // The same id is kept, so later requests carry it too.
        assertEquals(ifa, SERVER.lastRequest("event/").param("ifa"));

        AtomicReference<String> cached = new AtomicReference<>();
        // The cached id is answered synchronously, so the assert can follow at once.
        new AdvertisingId(app).requestAdId((adid, limitTracking) -> cached.set(adid));
        assertEquals(ifa, cached.get());

        // an answer whose id is null counts as no id: a temporary error
        List<String> outcome = new ArrayList<>();
        new AdvertisingIdClientAsyncTask(app, new AdvertisingIdClientAsyncTask.TaskListener() {
            @Override public void onSuccess(AdvertisingIdClient.Info adInfo) { outcome.add("success"); }
            @Override public void onTempError() { outcome.add("temp error"); }
            @Override public void onFail() { outcome.add("fail"); }
        }).deliverResult(new AdvertisingIdClient.Info());
        assertEquals(Collections.singletonList("temp error"), outcome);
    }

    @Test
    public void installedAppsArePostedOncePerTheUpdatePeriodTheAnswerSets() {
        assertTrue(waitFor(() -> BuzzScreen.getInstance().getUserProfile().getDeviceId() > 0));
        // the allocation's success posts the apps; the stand-in answers update_period 43200
        Robolectric.buildService(LockerService.class).create();
        // 43200 seconds is a twelve-hour period, stored once the post is answered.
        assertTrue(waitFor(() -> Preferences.getInt("installed_app_update_period", 0) == 43200));
        ApiServer.Received first = SERVER.lastRequest("update_installed_apps/");
        assertTrue(first.param("installed_apps").contains(app.getPackageName()));
        // The post carries the same ifa as the other requests.
        assertEquals(AdvertisingId.getAdId(), first.param("ifa"));

        BuzzScreen.getInstance().onAllocationSuccess();
        settle();
        // A second allocation within the period posts nothing.
        assertEquals(1, SERVER.requests("update_installed_apps/").size());

        // Timestamps are in seconds. Setting the last request 43201 seconds back puts it one
        // second past the period, so the next allocation posts again.
        Preferences.putInt("installed_app_update_last_request_time", Utils.getCurrentTimestamp() - 43201);
        BuzzScreen.getInstance().onAllocationSuccess();
        assertTrue(waitFor(() -> SERVER.requests("update_installed_apps/").size() == 2));
    }

    @Test
    public void activationEventsAndDeleteUserLoggingOutOnTheServersConfirmation() {
        BuzzScreen buzzScreen = BuzzScreen.getInstance();
        assertTrue(waitFor(() -> buzzScreen.getUserProfile().getDeviceId() > 0 && SERVER.lastRequest("event/") != null));
        // The first event after init is the activation.
        assertEquals("activate", SERVER.lastRequest("event/").param("event_name"));
        buzzScreen.getUserProfile().setUserId("user-1");
        int deviceId = buzzScreen.getUserProfile().getDeviceId();

        AtomicReference<String> result = new AtomicReference<>();
        buzzScreen.deleteUser(listener(result));
        assertTrue(waitFor(() -> result.get() != null));

        assertEquals("success", result.get());
        // The device id is sent before the logout resets it.
        assertEquals(Integer.toString(deviceId), SERVER.lastRequest("delete_device/").param("device_id"));
        assertFalse(buzzScreen.isActivated());
        // Logging out sets the user id to "" and the device id to 0.
        assertEquals("", buzzScreen.getUserProfile().getUserId());
        assertEquals(0, buzzScreen.getUserProfile().getDeviceId());
        assertTrue(waitFor(() -> "deactivate".equals(SERVER.lastRequest("event/").param("event_name"))));
    }

    @Test
    public void deleteUserFailsWith9010OnAnotherCodeAndWith999AtOnceOffline() {
        BuzzScreen buzzScreen = BuzzScreen.getInstance();
        AtomicReference<String> result = new AtomicReference<>();
        // before init's answer the device is not registered: the server answers code 404
        buzzScreen.deleteUser(listener(result));
        assertTrue(waitFor(() -> result.get() != null));
        assertEquals("fail 9010", result.get());
        // A failed delete leaves the app activated.
        assertTrue(buzzScreen.isActivated());

        result.set(null);
        // No active network means the device is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        buzzScreen.deleteUser(listener(result));
        // The offline failure is answered without a request, so no wait is needed.
        assertEquals("fail 999", result.get());
    }

    @Test
    public void theUserProfileReachesEveryRequestAndAllocationsCustomTargets() {
        UserProfile profile = BuzzScreen.getInstance().getUserProfile();
        profile.setUserId("user-7");
        profile.setGender(UserProfile.USER_GENDER_FEMALE);
        profile.setBirthYear(1990);
        // Blank values are trimmed. An empty region still goes out as "", while an empty custom
        // target is left out of the allocation.
        profile.setRegion("  ");
        profile.setCustomTarget1("golf");
        profile.setCustomTarget2(" ");
        profile.setCustomTarget3("tennis");
        assertTrue(waitFor(() -> profile.getDeviceId() > 0));

        BuzzScreen.getInstance().deactivate();
        assertTrue(waitFor(() -> SERVER.lastRequest("event/") != null
                && "deactivate".equals(SERVER.lastRequest("event/").param("event_name"))));
        ApiServer.Received event = SERVER.lastRequest("event/");
        assertEquals("user-7", event.param("unit_device_token"));
        assertEquals("F", event.param("sex"));
        assertEquals("1990", event.param("year_of_birth"));
        assertEquals("", event.param("region"));

        Robolectric.buildService(LockerService.class).create();
        assertTrue(waitFor(() -> SERVER.lastRequest("allocation/") != null));
        ApiServer.Received allocation = SERVER.lastRequest("allocation/");
        assertEquals("user-7", allocation.param("unit_device_token"));
        assertEquals("golf", allocation.param("custom_target_1"));
        assertNull(allocation.param("custom_target_2"));
        assertEquals("tennis", allocation.param("custom_target_3"));
    }

    @Test
    public void anExternalCampaignShowsCountsItsImpressionsAndTheyGoOutWithImpression() {
        assertTrue(waitFor(() -> BuzzScreen.getInstance().getUserProfile().getDeviceId() > 0));
        // the allocation gives the media and owner ids; then the pool stops and lets its campaigns go
        ServiceController<LockerService> service = Robolectric.buildService(LockerService.class).create();
        // This waits until the allocation has set the media id.
        assertTrue(waitFor(() -> BuzzScreen.getInstance().config.getMediaId() > 0));
        service.destroy();
        BuzzLocker.getInstance().addOrUpdateCampaign(external());

        // each showing counts one impression; the third, the default limit, takes the campaign off
        SimpleLockerActivity locker = null;
        // The campaign stays current through three showings.
        for (int shown = 1; shown <= 3; shown++) {
            locker = showLocker().get();
            assertEquals("ext-1", locker.getCurrentCampaign().getExternalId());
        }
        // After the third showing the locker moves to a non-external campaign.
        assertFalse(showLocker().get().getCurrentCampaign().isExternal());

        locker.unlock();
        assertTrue(waitFor(() -> SERVER.lastRequest("impression/") != null));
        ApiServer.Received impression = SERVER.lastRequest("impression/");
        // Each entry is "id::count", here three impressions.
        assertEquals("ext-1::3", impression.param("external_campaign_imps"));
        assertEquals("ext-1", impression.param("external_click_campaign_id"));
        assertEquals("0", impression.param("reward"));
        // The counts are cleared once they have gone out.
        assertTrue(waitFor(() -> BuzzScreen.getInstance().externalCampaignStats.serialize().isEmpty()));
    }

    @Test
    public void anExternalCampaignIsRemovedAfterAClick() {
        BuzzLocker.getInstance().addOrUpdateCampaign(external());
        SimpleLockerActivity locker = showLocker().get();
        assertTrue(locker.getCurrentCampaign().isExternal());

        // A single landing, the click, is enough to take the campaign off.
        locker.landing();
        assertFalse(showLocker().get().getCurrentCampaign().isExternal());
    }

    @Test
    @Config(application = ConfigSyncApp.class)
    public void withConfigSyncProfileAndContentConfigWritesReachTheLockerProcess() {
        // The main process is named after the package.
        inProcess(app.getPackageName());
        UserProfile profile = BuzzScreen.getInstance().getUserProfile();
        profile.setUserId("user-9");
        // init stores the device id (int) and marks the content config pulled (bool)
        assertTrue(waitFor(() -> Preferences.getBoolean("pulled_content_config", false)));
        int deviceId = profile.getDeviceId();

        // the locker process still holds the old values: the broadcasts bring it the new ones
        Preferences.putString("user_id", "");
        Preferences.putInt("user_device_id", 0);
        Preferences.putBoolean("pulled_content_config", false);
        // The list is copied because each sendBroadcast adds to the list being read.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // Every write goes out addressed to the locker process's receiver.
            assertEquals(MultipleProcessesLockerReceiver.class.getName(), intent.getComponent().getClassName());
            app.sendBroadcast(intent);
        }
        // The values return only through the broadcasts just replayed.
        assertTrue(waitFor(() -> Preferences.getBoolean("pulled_content_config", false)));
        assertEquals("user-9", profile.getUserId());
        assertEquals(deviceId, profile.getDeviceId());
    }

    @Test
    @Config(application = ConfigSyncApp.class)
    public void theLockerProcessSyncsToTheMainProcess() {
        // This name matches the ":locker" suffix that ConfigSyncApp puts in the meta-data.
        inProcess(app.getPackageName() + ":locker");
        BuzzScreen.getInstance().getUserProfile().setBirthYear(1985);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A single write from the locker process sends one broadcast, addressed to the main
        // process's receiver.
        assertEquals(1, sent.size());
        assertEquals(MultipleProcessesMainReceiver.class.getName(), sent.get(0).getComponent().getClassName());
    }

    /** The example app with its locker in a process of its own (config sync on). */
    public static class ConfigSyncApp extends TestPublisherApp {
        @Override
        public void onCreate() {
            try {
                // The meta-data must be set before super.onCreate, where the SDK reads it.
                shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData
                        .putString("com.zenvitec.buzzscreen.sdk.locker_process_name", ":locker");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    private void inProcess(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        // The pid must be this process's, so the SDK finds its own entry in the list.
        info.pid = Process.myPid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private static Campaign external() {
        return Campaign.createExternal("ext-1", "Partner offer", SERVER.getBaseUrl() + "img/ext-1.png",
                "http://127.0.0.1/offer", 5, 3600, 10);
    }

    private ActivityController<SimpleLockerActivity> showLocker() {
        BuzzLocker.getInstance().showLocker();
        // showLocker only starts an activity. The test builds that activity from the intent it
        // sent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SimpleLockerActivity.class, intent).setup();
    }

    private String activityLogs() {
        // The buffer is a JSON string, with "" when nothing is buffered.
        return Preferences.getString("activity_tracker_logs_" + app.getPackageName(), "");
    }

    private static BuzzScreen.ApiCallListener listener(AtomicReference<String> result) {
        return new BuzzScreen.ApiCallListener() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onFail(int code) {
                result.set("fail " + code);
            }
        };
    }

    /** Lets requests in flight come back (there is nothing to wait for when none should go out). */
    private static void settle() {
        // A fixed 300 ms wait.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
