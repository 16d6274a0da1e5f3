package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.zenvitec.buzzscreen.sdk.LockerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignSorterTest {

    /**
     * The reflective read of the private field cannot be type-checked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static SparseArray<BuzzCampaign> pulledCampaigns() throws ReflectiveOperationException {
        // Pulls start only after the device is registered, which the config request shows.
        assertTrue(waitFor(() -> SERVER.lastRequest("content/config/") != null));
        Robolectric.buildService(LockerService.class).create();
        CampaignPool pool = BuzzLocker.getInstance().getCampaignPool();
        assertTrue(waitFor(() -> pool.getCampaignCount() > 0));
        Field field = CampaignPool.class.getDeclaredField("campaigns");
        field.setAccessible(true);
        return (SparseArray<BuzzCampaign>) field.get(pool);
    }

    @Test
    public void pagesStopAtThePageLimitMixAdsAndContentAndFirstPicksKeepTheirStreak() throws Exception {
        SparseArray<BuzzCampaign> campaigns = pulledCampaigns();
        CampaignSorter sorter = new CampaignSorter();
        // The last argument is the page limit: four campaigns are picked from the larger pool.
        sorter.configure("2:1", "1:1", 4);

        List<BuzzCampaign> pages = sorter.pickCampaigns(campaigns);
        assertEquals(4, pages.size());
        // No two neighbouring pages are the same kind, so ads and content alternate.
        for (int i = 1; i < pages.size(); i++) {
            assertNotEquals(pages.get(i - 1).isAd(), pages.get(i).isAd());
        }

        // two ads shown first in a row: the next first page is content
        sorter.recordResult(true);
        sorter.recordResult(true);
        // Every one of five picks must start with content, not just one lucky pick.
        for (int i = 0; i < 5; i++) {
            assertFalse(sorter.pickCampaigns(campaigns).get(0).isAd());
        }
    }
}
