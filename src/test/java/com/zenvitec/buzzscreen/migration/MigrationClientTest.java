package com.zenvitec.buzzscreen.migration;

import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zenvitec.buzzscreen.bridge.DataStorage;
import com.zenvitec.buzzscreen.bridge.DataStorageTest;
import com.zenvitec.buzzscreen.bridge.EventHandler;
import com.zenvitec.buzzscreen.bridge.MessengerService;
import com.zenvitec.buzzscreen.bridge.MsgRequestHandler;
import com.zenvitec.buzzscreen.bridge.MsgSender;
import com.zenvitec.buzzscreen.bridge.Request;
import com.zenvitec.buzzscreen.sdk.BuzzScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The lockscreen app (this app) and its main app, played here with the bridge's own classes: the
 * main app's DataProvider, its MessengerService responders and its EventReceiver's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationClientTest {
    static final String MAIN = "com.example.mainapp";
    /**
     * The ds_local_sync_ prefix makes this key read from the main app's provider and cached here.
     */
    static final String ACTIVATED_KEY = "ds_local_sync_LOCKSCREEN_APP_ACTIVATED";

    private Application app;
    private BuzzScreen buzzScreen;
    private final List<Object> results = new ArrayList<>();
    private final MigrationClient.OnCheckAvailabilityListener checkListener = new MigrationClient.OnCheckAvailabilityListener() {
        @Override public void onAvailable(boolean autoActivated) { results.add(autoActivated); }
        @Override public void onError(MigrationClient.AvailabilityCheckError error) { results.add(error); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        buzzScreen = BuzzScreen.getInstance();
        // The test's partner provider plays the main app's DataProvider under the main app's
        // authority.
        Robolectric.buildContentProvider(DataStorageTest.PartnerProvider.class).create(MAIN + ".DataProvider");
        // one MessengerService answers for both apps: the responders of both sit in one process here
        MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
        // The same binder is returned for both components, so the responders registered here
        // answer requests sent in either direction.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(MAIN, MessengerService.class.getName()), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app.getPackageName(), MessengerService.class.getName()), service.onBind(null));
    }

    private void installMainApp(boolean useMigration) {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIN;
        if (useMigration) {
            info.applicationInfo.metaData = new Bundle();
            // Without this meta-data flag, checkAvailability reports
            // MAIN_APP_MIGRATION_NOT_SUPPORTED.
            info.applicationInfo.metaData.putBoolean("com.zenvitec.buzzscreen.sdk.use_migration", true);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String mainAppValue(String key) {
        // The read goes straight to the main app's provider, bypassing this app's cache. A null
        // cursor means the key is absent.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + MAIN + ".DataProvider/" + key), null, null, null, null);
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        // Column 1 holds the value, and column 0 holds the key.
        String value = cursor.getString(1);
        cursor.close();
        return value;
    }

    private static Bundle profile(String userId, int birthYear) {
        Bundle data = new Bundle();
        data.putString("user_id", userId);
        data.putString("user_gender", "F");
        // The birth year goes as an int and the other fields as strings.
        data.putInt("user_birth_year", birthYear);
        data.putString("user_region", "Seoul");
        data.putString("user_custom_target_2", "t2");
        return data;
    }

    /** The main app's answer to request 2000. */
    private static void mainAppAnswers(Boolean usageAgreed, int autoActivateTimestamp) {
        MsgRequestHandler.addResponder(2000, data -> {
            Bundle out = new Bundle();
            out.putBundle("BUZZ_MIGRATION_DATA", profile("main-user", 1990));
            // Passing null leaves the usage-agreement key out of the answer, which
            // checkAvailability reports as NOT_ENOUGH_USER_INFO.
            if (usageAgreed != null) {
                out.putBoolean("CONFIG_LOCKSCREEN_USAGE_AGREED", usageAgreed);
            }
            // A timestamp newer than the last one applied turns into auto-activation. The same one
            // again does not.
            out.putInt("AUTO_ACTIVATE_TIMESTAMP", autoActivateTimestamp);
            return out;
        });
    }

    /** The main app sends a request to this app's MessengerService. */
    private Bundle mainAppRequests(int code, Bundle data) {
        AtomicReference<Bundle> answer = new AtomicReference<>();
        new MsgSender(app, app.getPackageName()).send(new Request(code, data, new Request.OnResponseListener() {
            @Override public void onResponse(Bundle response) { answer.set(response); }
            // Throwing makes a failed request fail the test.
            @Override public void onFail(Request.FailReason reason) { throw new AssertionError(reason); }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when no answer arrived during the idle.
        return answer.get();
    }

    /** The main app posts an event to this app's EventReceiver. */
    private void mainAppPosts(String event, Bundle data) {
        new EventHandler(app, app.getPackageName()).post(event, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSyncsActivationMarksLaunchAndAsksMainAppToDeactivate() {
        List<String> mainAppEvents = new ArrayList<>();
        EventHandler.addOnEventListener("MAIN_APP_DEACTIVATE_REQUESTED", data -> mainAppEvents.add("deactivate"));
        // init writes the activation state into the main app's store.
        MigrationClient.init(app, MAIN);
        DataStorage storage = new DataStorage(app);
        // The write reaches the main app asynchronously, so it is polled.
        assertTrue(waitFor(() -> "true".equals(mainAppValue(ACTIVATED_KEY))));

        buzzScreen.deactivate();
        // The local value changes at once, and the main app's copy follows.
        assertEquals("false", storage.get(ACTIVATED_KEY));
        assertTrue(waitFor(() -> "false".equals(mainAppValue(ACTIVATED_KEY))));
        // Deactivating asks nothing of the main app. Activating posts exactly one deactivate
        // request to it.
        assertTrue(mainAppEvents.isEmpty());

        buzzScreen.activate();
        assertTrue(waitFor(() -> "true".equals(mainAppValue(ACTIVATED_KEY))));
        assertEquals(1, mainAppEvents.size());

        assertNull(storage.get("ds_local_only_LOCKSCREEN_APP_LAUNCHED"));
        // Creating any activity marks the app as launched, in a key the main app never reads.
        Robolectric.buildActivity(Activity.class).create();
        assertEquals("true", storage.get("ds_local_only_LOCKSCREEN_APP_LAUNCHED"));
    }

    @Test
    public void checkAvailabilityAppliesDataAndAutoActivatesOnlyOnANewerTimestamp() {
        // The app starts deactivated so that isActivated afterwards proves the auto-activation.
        buzzScreen.deactivate();
        MigrationClient.init(app, MAIN);
        installMainApp(true);
        mainAppAnswers(true, 100);

        new MigrationClient().checkAvailability(checkListener);
        shadowOf(Looper.getMainLooper()).idle();
        // true is the autoActivated flag.
        assertEquals(List.of(true), results);
        assertTrue(buzzScreen.isActivated());
        assertEquals("main-user", buzzScreen.getUserProfile().getUserId());
        assertEquals(1990, buzzScreen.getUserProfile().getBirthYear());
        assertEquals("t2", buzzScreen.getUserProfile().getCustomTarget(2));

        // the same timestamp again: available, but the user's own deactivation stands
        buzzScreen.deactivate();
        new MigrationClient().checkAvailability(checkListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), results);
        assertFalse(buzzScreen.isActivated());
    }

    @Test
    public void checkAvailabilityErrorsDeactivateAndAbortIgnoresTheAnswer() {
        MigrationClient.init(app, MAIN);
        MigrationClient client = new MigrationClient();

        // These checks fail before any request goes out, so the error arrives without idling the
        // looper.
        client.checkAvailability(checkListener);
        assertEquals(MigrationClient.AvailabilityCheckError.MAIN_APP_NOT_INSTALLED, results.get(0));
        // An availability error also deactivates the app.
        assertFalse(buzzScreen.isActivated());

        installMainApp(false);
        client.checkAvailability(checkListener);
        assertEquals(MigrationClient.AvailabilityCheckError.MAIN_APP_MIGRATION_NOT_SUPPORTED, results.get(1));

        installMainApp(true);
        mainAppAnswers(null, 100);
        // The app is activated first so that the deactivation caused by the error can be seen.
        buzzScreen.activate();
        client.checkAvailability(checkListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MigrationClient.AvailabilityCheckError.NOT_ENOUGH_USER_INFO, results.get(2));
        assertFalse(buzzScreen.isActivated());

        client.checkAvailability(checkListener);
        // abort comes before the looper runs, so the answer that arrives is ignored and no fourth
        // result is added.
        client.abort();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.size());

        // When the binding fails, checkAvailability reports it as UNKNOWN_ERROR.
        shadowOf(app).declareComponentUnbindable(new ComponentName(MAIN, MessengerService.class.getName()));
        client.checkAvailability(checkListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MigrationClient.AvailabilityCheckError.UNKNOWN_ERROR, results.get(3));
    }

    @Test
    public void activateRequestAppliesDataAndActivatesOnce() {
        buzzScreen.deactivate();
        MigrationClient.init(app, MAIN);
        Bundle request = new Bundle();
        request.putBundle("BUZZ_MIGRATION_DATA", profile("u-2001", 1985));

        Bundle first = mainAppRequests(2001, request);
        // The first request applies the data and reports the activation.
        assertTrue(first.getBoolean("RESPONSE_LOCKSCREEN_APP_ACTIVATED"));
        assertTrue(buzzScreen.isActivated());
        assertEquals("u-2001", buzzScreen.getUserProfile().getUserId());
        assertEquals("Seoul", buzzScreen.getUserProfile().getRegion());

        // The second request activates nothing. It answers with the already-activated key only.
        Bundle second = mainAppRequests(2001, request);
        assertTrue(second.getBoolean("RESPONSE_LOCKSCREEN_APP_ALREADY_ACTIVATED"));
        assertFalse(second.containsKey("RESPONSE_LOCKSCREEN_APP_ACTIVATED"));
    }

    @Test
    public void launchRequestStartsTheNeverLaunchedAppAfterASecond() {
        ComponentName launcher = new ComponentName(app, Activity.class);
        // A launcher activity must exist for the launch request to have something to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        MigrationClient.init(app, MAIN);

        mainAppRequests(1001, new Bundle());
        // The start is delayed by about a second: nothing at 900 ms, and started by 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        // launched now: a second request starts nothing
        mainAppRequests(1001, new Bundle());
        // This waits past the one-second delay so that a late start would show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainAppEventsAndItsRemovalDeactivate() {
        List<String> told = new ArrayList<>();
        // The listener is set before init so that every deactivation caused by the main app
        // reaches it.
        MigrationClient.setOnDeactivatedByMainAppListener(() -> told.add("deactivated"));
        MigrationClient.init(app, MAIN);

        mainAppPosts("USER_PROFILE_SYNC_REQUESTED", profile("synced", 2000));
        assertEquals("synced", buzzScreen.getUserProfile().getUserId());

        mainAppPosts("LOCKSCREEN_APP_DEACTIVATE_REQUESTED", null);
        assertFalse(buzzScreen.isActivated());
        assertEquals(1, told.size());

        // Once deactivated, profile syncs from the main app are ignored.
        mainAppPosts("USER_PROFILE_SYNC_REQUESTED", profile("ignored", 2001));
        assertEquals("synced", buzzScreen.getUserProfile().getUserId());

        // a key the main app synced here goes with the main app (the bridge's receiver, registered by init)
        ContentValues values = new ContentValues();
        values.put("ds_local_sync_MAIN", "m");
        // The key is written into this app's own provider.
        app.getContentResolver().insert(Uri.parse("content://" + app.getPackageName() + ".DataProvider/ds_local_sync_MAIN?cache=1"), values);
        buzzScreen.activate();
        // Another package's removal leaves both the activation and the synced key.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.other")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(buzzScreen.isActivated());
        assertEquals("m", new DataStorage(app).get("ds_local_sync_MAIN"));
        // Here sendBroadcast is enough: the receiver registered by init takes the package data
        // that the manifest filter in DataStorageTest does not.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + MAIN)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(buzzScreen.isActivated());
        assertEquals(2, told.size());
        assertNull(new DataStorage(app).get("ds_local_sync_MAIN"));

        buzzScreen.activate();
        // Clearing the main app's data counts like its removal: deactivation and one more notice.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:" + MAIN)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(buzzScreen.isActivated());
        assertEquals(3, told.size());
    }

    @Test
    public void publisherWrappersPrefixKeysEventsAndRequestCodesBothWays() {
        MigrationClient.init(app, MAIN);
        ContentValues values = new ContentValues();
        // The main app holds publisher keys under the "publisher_" prefix, and the wrapper adds
        // and strips it.
        values.put("publisher_coins", "12");
        app.getContentResolver().insert(Uri.parse("content://" + MAIN + ".DataProvider/publisher_coins"), values);
        MigrationClient.DataStorageWrapper storage = MigrationClient.getDataStorage();
        assertEquals("12", storage.get("coins"));
        storage.put("level", "3");
        assertEquals("3", new DataStorage(app).get("publisher_level"));

        List<String> events = new ArrayList<>();
        EventHandler.addOnEventListener("publisher_hello", data -> events.add("main app got " + data.getString("n")));
        MigrationClient.getEventHandler().registerEventListener("bye", data -> events.add("lockscreen got bye"));
        Bundle params = new Bundle();
        params.putString("n", "1");
        MigrationClient.getEventHandler().post("hello", params);
        mainAppPosts("publisher_bye", null);
        // Events are prefixed the same way in both directions, and each reaches only its own
        // side's listener.
        assertEquals(List.of("main app got 1", "lockscreen got bye"), events);

        // The wrapper sends request code 5 as 10005, and the responder for 6 answers 10006: an
        // offset of 10000.
        MsgRequestHandler.addResponder(10005, data -> params);
        AtomicReference<Bundle> answer = new AtomicReference<>();
        MigrationClient.getRequestHandler().request(5, null, new Request.OnResponseListener() {
            @Override public void onResponse(Bundle data) { answer.set(data); }
            @Override public void onFail(Request.FailReason reason) { throw new AssertionError(reason); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", answer.get().getString("n"));

        MigrationClient.getRequestHandler().registerResponder(6, data -> params);
        assertEquals("1", mainAppRequests(10006, null).getString("n"));
    }
}
