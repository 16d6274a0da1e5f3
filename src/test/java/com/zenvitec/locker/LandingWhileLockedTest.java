package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LandingWhileLockedTest {
    private static final String URL = "https://shop.example/ferry";

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void lock() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Restricted input mode means the keyguard is up, so a landing cannot open directly.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
    }

    @Test
    public void landingWaitsBehindTheHelperActivityUntilTheUserIsPresent() {
        BuzzLocker.getInstance().landing(URL);
        Intent helper = shadowApp.getNextStartedActivity();
        assertEquals(LandingHelperActivity.class.getName(), helper.getComponent().getClassName());
        // While the helper runs and the user is not yet present, no landing may start.
        LandingHelperActivity helperActivity = Robolectric.buildActivity(LandingHelperActivity.class, helper).setup().get();
        assertNull(shadowApp.getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The wait lets pending work, such as the delivered broadcast, run before checking.
        waitFor(() -> true);
        assertEquals(URL, shadowApp.getNextStartedActivity().getDataString());
        assertTrue(helperActivity.isFinishing());
    }

    @Test
    public void aPendingLandingRunsWhenTheLockerShowsAgain() {
        BuzzLocker.getInstance().landing(URL);
        // This drops the helper's start, so the next intents come from showLocker alone.
        shadowApp.clearNextStartedActivities();

        BuzzLocker.getInstance().showLocker();
        // The pending landing starts before the locker does.
        Intent landing = shadowApp.getNextStartedActivity();
        Intent shownLocker = shadowApp.getNextStartedActivity();
        assertEquals(URL, landing.getDataString());
        assertEquals(SimpleLockerActivity.class.getName(), shownLocker.getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor(() -> true);
        // The landing has already run, so the user's return must not start it a second time.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void aStartThatFailsWithThePackageIsRetriedWithoutIt() {
        // The device is unlocked for this test, so the landing starts directly, without the
        // helper.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With activity checking on, a start that no activity matches throws. The start bound to
        // the missing package fails, and only the plain https intent reaches the registered
        // browser.
        shadowApp.checkActivities(true);

        BuzzLocker.getInstance().landing(URL, "com.example.missing");
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(URL, started.getDataString());
        assertNull(started.getPackage());
    }
}
