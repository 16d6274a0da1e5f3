package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.buzzscreen.sdk.LockerService;
import com.zenvitec.buzzscreen.sdk.R;
import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the system and the user around the example app's lock screen: the system starts the
 * locker service once the device is registered, the screen goes off and the locker shows; the
 * user scrolls the pages and drags the slider.
 */
final class LockScreen {
    private LockScreen() {
    }

    /** Starts the locker service, waits for the allocation, and builds the locker that showLocker starts. */
    static ActivityController<SimpleLockerActivity> show() {
        // Requests stay disabled until the device is registered, which the config request marks.
        assertTrue(waitFor(() -> SERVER.lastRequest("content/config/") != null));
        Robolectric.buildService(LockerService.class).create();
        assertTrue(waitFor(() -> BuzzLocker.getInstance().getCampaignPool().getCampaignCount() > 0));
        BuzzLocker.getInstance().showLocker();
        // showLocker only starts the activity. Its intent is taken here to build the locker as the
        // system would.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SimpleLockerActivity> locker = Robolectric.buildActivity(SimpleLockerActivity.class, intent).setup();
        // The wait lets work posted during setup run before the caller looks at the pages.
        waitFor(() -> true);
        return locker;
    }

    static ViewPager pager(SimpleLockerActivity locker) {
        return locker.findViewById(R.id.bs_pager);
    }

    /** Scrolls page by page to the campaign and returns its page view, or fails when no page shows it. */
    static View scrollTo(SimpleLockerActivity locker, int campaignId) {
        ViewPager pager = pager(locker);
        BuzzLockerManager.LockerPagerAdapter adapter = (BuzzLockerManager.LockerPagerAdapter) pager.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // The jump is immediate. The wait then lets the pager create and lay out the page.
            pager.setCurrentItem(position, false);
            waitFor(() -> true);
            BuzzCampaign campaign = adapter.getCampaigns().get(position);
            // An adapter slot can hold null, and such a slot is skipped.
            if (campaign != null && campaign.getId() == campaignId) {
                return pageAt(pager, position);
            }
        }
        fail("no page shows campaign " + campaignId);
        // This is unreachable after fail, but the compiler still needs a return.
        return null;
    }

    /** Whether the campaign is among those the locker would show. */
    static boolean shows(int campaignId) {
        for (BuzzCampaign campaign : BuzzLocker.getInstance().getCampaignPool().getDisplayCampaigns()) {
            if (campaign.getId() == campaignId) {
                return true;
            }
        }
        return false;
    }

    /** Pages lie side by side in the pager, one pager width apart. */
    private static View pageAt(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Children are not kept in page order, so pages are matched by position. For example,
            // page 2 in a 1080 px pager sits at left 2160.
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        fail("page " + position + " is not laid out");
        return null;
    }

    /** Drags the slider's pointer onto its left (landing) icon and lets go. */
    static void slideLeft(SimpleLockerActivity locker) {
        View slider = locker.findViewById(R.id.locker_slider);
        View icon = locker.findViewById(R.id.slider_left_icon);
        View layout = (View) icon.getParent();
        // Icon bounds are relative to its parent. Adding the parent's offset gives slider
        // coordinates only while that parent is a direct child of the slider.
        float iconX = layout.getLeft() + icon.getLeft() + icon.getWidth() / 2f;
        float iconY = layout.getTop() + icon.getTop() + icon.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The drag goes down at the slider's middle at the icon's height, moves onto the icon
        // after 50 ms and lifts there after 100 ms.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, iconY, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, iconX, iconY, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, iconX, iconY, 0));
        waitFor(() -> true);
    }
}
