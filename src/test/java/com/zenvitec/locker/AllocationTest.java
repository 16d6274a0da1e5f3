package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.PowerManager;

import com.zenvitec.buzzscreen.sdk.LockerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AllocationTest {
    private Application app;
    private CampaignPool pool;

    /**
     * Every test starts after setUp sees an allocation request and a non-empty pool, so the pool
     * is already filled from one pull.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the device is registered before the service pulls: requests are disabled until then
        assertTrue(waitFor(() -> SERVER.lastRequest("content/config/") != null));
        Robolectric.buildService(LockerService.class).create();
        assertTrue(waitFor(() -> SERVER.lastRequest("allocation/") != null && BuzzLocker.getInstance().getCampaignPool().getCampaignCount() > 0));
        pool = BuzzLocker.getInstance().getCampaignPool();
    }

    /** The pool's campaign with this id, or null. */
    private BuzzCampaign campaign(int id) {
        try {
            // Reads the private field by name. Renaming "campaigns" in CampaignPool makes every
            // helper call throw IllegalStateException.
            java.lang.reflect.Field field = CampaignPool.class.getDeclaredField("campaigns");
            field.setAccessible(true);
            return ((android.util.SparseArray<BuzzCampaign>) field.get(pool)).get(id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the pool's last pull this many seconds back, as if that time had passed. */
    private void lastPullAgo(int seconds) {
        try {
            java.lang.reflect.Field field = CampaignPool.class.getDeclaredField("lastPullTimestamp");
            field.setAccessible(true);
            // The timestamp is in seconds. For example, lastPullAgo(301) puts the last pull 301 s
            // before now.
            field.setInt(pool, Utils.getCurrentTimestamp() - seconds);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private int allocations() {
        return SERVER.requests("allocation/").size();
    }

    @Test
    public void theAnswerSetsThePoolAndIsReplayedFromTheCacheForAnHour() {
        // settings of the campaign file; the campaign that targets an app not installed is left out
        int held = pool.getCampaignCount();
        assertNotNull(campaign(101));
        assertNull(campaign(104));
        assertTrue(pool.containsFilteringWord("win the lottery"));

        // the service stops and starts again: the pool has its campaigns before any pull answers
        pool.stop();
        assertEquals(0, pool.getCampaignCount());
        pool.start();
        assertEquals(held, pool.getCampaignCount());
        // This is still the single request from setUp. The restart refilled the pool without
        // asking the server.
        assertEquals(1, allocations());

        // 3601 s is one second past the hour, so the cache no longer loads.
        PreferenceStore.putInt("alloc_cache_time", Utils.getCurrentTimestamp() - 3601);
        assertNull(AllocCache.loadCache());
    }

    @Test
    public void targetingTheUsersFilterAndTheImpressionLimitDropCampaigns() {
        // Installing the partner package lets campaign 104, which was left out, come in on the
        // next pull.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.example.partner";
        shadowOf(app.getPackageManager()).installPackage(partner);
        FilterManager.addToFilter(campaign(101));
        // The test relies on 100 impressions reaching campaign 102's limit.
        for (int i = 0; i < 100; i++) {
            pool.getCampaignStorage().recordImpression(102);
        }

        // 301 s clears both the 5 s throttle and the 300 s request_trigger.
        lastPullAgo(301);
        pool.pull(null);
        assertTrue(waitFor(() -> allocations() == 2 && campaign(104) != null));

        assertNull(campaign(101));
        assertNull(campaign(102));
    }

    @Test
    public void pullsAreThrottledAndTheTimerPullsOnlyWhileTheScreenIsOff() {
        pool.pull(null);          // within 5 s of the last pull
        lastPullAgo(6);
        pool.pull(null);          // campaigns are held and request_trigger (300 s) has not passed
        // The wait gives a second pull time to happen before asserting that none did.
        waitFor(() -> allocations() > 1);
        assertEquals(1, allocations());

        lastPullAgo(301);
        // A tick with the screen on must not pull, even though 301 s have passed.
        pool.onTick();            // the screen is on
        assertEquals(1, allocations());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        pool.onTick();
        assertTrue(waitFor(() -> allocations() == 2));
    }
}
