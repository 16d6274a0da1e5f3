package com.zenvitec.buzzscreen.sdk;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.widget.Slider;
import com.zenvitec.buzzscreen.server.ApiServer;
import com.zenvitec.locker.BuzzCampaign;
import com.zenvitec.locker.BuzzLocker;
import com.zenvitec.locker.LandingHelperActivity;
import com.zenvitec.locker.LandingOverlayActivity;
import com.zenvitec.locker.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The lock screen as the user meets it: the pool has pulled the stand-in's campaigns (the locker
 * service created), BuzzLocker starts SimpleLockerActivity, and the user swipes, slides and uses
 * the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> points = new ArrayList<>();
    private ActivityController<SimpleLockerActivity> controller;
    private SimpleLockerActivity locker;

    @Test
    public void pagesShowThePickedCampaignsTheClockAndArrowsWhileTouching() throws Exception {
        // The clock is read before and after the start, so the test still passes when the minute
        // turns in between.
        String before = clock(new Date());
        startLocker(true);

        List<Campaign> pages = swipeAll();
        assertEquals(pagesOf(displayable()), pages.size());
        // No campaign appears twice in one list.
        assertEquals(pages.size(), new HashSet<>(ids(pages)).size());
        // With no first display yet, an ad of the lowest priority (weights 3:2) comes first; then
        // ads and content take turns (page_display_ratio 1:1).
        assertTrue(Arrays.asList(101, 102).contains(pages.get(0).getId()));
        assertTakingTurns(pages);
        assertTrue(Arrays.asList(before, clock(new Date())).contains(
                locker.timeView.getText() + " " + locker.amPmView.getText() + " " + locker.dateView.getText()));

        View top = locker.findViewById(R.id.locker_arrow_top);
        View bottom = locker.findViewById(R.id.locker_arrow_bottom);
        ViewPager pager = locker.findViewById(R.id.bs_pager);
        // On the first page the top arrow stays hidden, since there is no page before it.
        touch(pager, MotionEvent.ACTION_DOWN, 160, 400);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // Swiping up turns to the next page; lifting the finger hides the arrows.
        for (int y = 380; y > 40; y -= 60) {
            touch(pager, MotionEvent.ACTION_MOVE, 160, y);
        }
        touch(pager, MotionEvent.ACTION_UP, 160, 40);
        assertEquals(pages.get(1), locker.getCurrentCampaign());
        // The arrows hide only after the pager's settling scroll runs, which scrollUntil drives
        // frame by frame.
        assertTrue(scrollUntil(pager, () -> bottom.getVisibility() == View.GONE));
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(pages.size() - 1, false);
        touch(pager, MotionEvent.ACTION_DOWN, 160, 400);
        // On the last page only the top arrow shows, since there is no page after it.
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        touch(pager, MotionEvent.ACTION_UP, 160, 400);

        // first_display_ratio 2:1: after two ads shown first, content of the lowest priority leads.
        reshow();
        assertTrue(locker.getCurrentCampaign().isAd());
        // The first list and this one both led with an ad, which reaches the 2:1 ratio, so the
        // next list leads with content.
        reshow();
        pages = swipeAll();
        assertTrue(Arrays.asList(201, 202).contains(pages.get(0).getId()));
        assertTakingTurns(pages);
    }

    @Test
    public void withNoCampaignsTheEmptyCampaignShowsAndTheMenuTellsWhy() throws Exception {
        startLocker(false);

        // Campaign id 0 is the empty campaign, the only page when nothing has been pulled.
        assertEquals(0, locker.getCurrentCampaign().getId());
        assertEquals(1, locker.lockerManager.getSize());
        List<Button> buttons = openMenu();
        assertEquals(1, buttons.size());
        clickMenu(R.string.bs_menu_dialog_empty_campaign_reason);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(locker.getString(R.string.bs_dialog_message_empty_campaign_reason), shadowOf(info).getMessage());

        // Campaigns pulled meanwhile take the empty campaign's place.
        assertTrue(waitFor(() -> BuzzScreen.getInstance().getUserProfile().getDeviceId() > 0));
        Robolectric.buildService(LockerService.class).create();
        assertTrue(waitFor(() -> locker.lockerManager.getSize() > 1));
        assertEquals(pagesOf(displayable()), locker.lockerManager.getSize());
        assertNotEquals(0, locker.getCurrentCampaign().getId());
    }

    @Test
    public void unlockPostsTheImpressionPaysThePointsAndFinishesWithRecentImpressions() throws Exception {
        startLocker(true);
        Campaign campaign = locker.getCurrentCampaign();
        int unlockPoints = campaign.getUnlockPoints();
        assertEquals("+ " + unlockPoints, text(R.id.slider_right_text));
        String lastAllocation = lastAllocation();
        // Moving the last pull back lets the unlock send a new allocation request; otherwise the
        // cache would not change and the wait below would time out.
        fiveMinutesPass();

        slide(true);

        assertTrue(locker.isFinishing());
        assertTrue(waitFor(() -> !points.isEmpty()));
        assertEquals(Arrays.asList("UNLOCK:" + unlockPoints), points);
        ApiServer.Received impression = SERVER.lastRequest("impression/");
        assertEquals("u", impression.param("click_type"));
        assertEquals(Integer.toString(campaign.getId()), impression.param("click_campaign_id"));
        assertEquals(Integer.toString(unlockPoints), impression.param("reward"));
        // checkMatched true means the server verified the request's check value.
        assertEquals(Boolean.TRUE, impression.checkMatched);
        assertTrue(waitFor(() -> !lastAllocation.equals(lastAllocation())));
        // recent_impressions holds only the campaign that was just unlocked.
        assertEquals(Integer.toString(campaign.getId()), SERVER.lastRequest("allocation/").param("recent_impressions"));
    }

    @Test
    public void landingOpensTheFilledClickUrlAndPaysLandingPointsOncePerSlot() throws Exception {
        startLocker(true);
        Campaign campaign = locker.getCurrentCampaign();
        int landingPoints = campaign.getLandingPoints();
        assertTrue(landingPoints > 0);

        slide(false);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri url = browser.getData();
        assertEquals(Integer.toString(campaign.getId()), url.getQueryParameter("campaign_id"));
        assertEquals(Integer.toString(landingPoints), url.getQueryParameter("reward"));
        // Every placeholder in the click URL has been filled, so no "__" is left.
        assertFalse(url.toString().contains("__"));
        // The browser opens it: the stand-in checks the hash.
        try (InputStream in = new URL(url.toString()).openStream()) {
            in.readAllBytes();
        }
        assertEquals(Boolean.TRUE, SERVER.lastRequest("click/").checkMatched);
        assertEquals(Arrays.asList("LANDING:" + landingPoints), points);
        // Landing points are paid once per slot, so the campaign now offers 0.
        assertEquals(0, campaign.getLandingPoints());

        // A second landing still opens the page but pays nothing more.
        slide(false);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, points.size());
    }

    @Test
    public void landingOnAnOverlayCampaignOpensTheLandingOverlay() {
        startLocker(true);
        // Campaign 203 is expected to land through the overlay instead of the browser.
        showPageOf(203);
        int landingPoints = locker.getCurrentCampaign().getLandingPoints();

        slide(false);

        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        String url = overlay.getStringExtra("url");
        assertEquals(Integer.toString(landingPoints), Uri.parse(url).getQueryParameter("reward"));
        LandingOverlayActivity activity = Robolectric.buildActivity(LandingOverlayActivity.class, overlay).setup().get();
        WebView webView = findView(activity.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("LANDING:" + landingPoints), points);
    }

    @Test
    public void eachCampaignShownCountsOncePerListInTrackingAndSqlite() throws Exception {
        startLocker(true);
        List<Campaign> pages = swipeAll();
        // A second pass over the same list must not count any campaign again.
        swipeAll();

        // Each page's impression URLs (campaigns without any send none) are called once.
        List<String> expected = new ArrayList<>();
        for (Campaign c : pages) {
            for (int i = 0; i < impressionUrls(c).size(); i++) {
                expected.add(Integer.toString(c.getId()));
            }
        }
        assertTrue(waitFor(() -> SERVER.requests("track/").size() >= expected.size()));
        // After the expected number has arrived, a short pause and a pending-work flush let any
        // extra track request arrive, so a duplicate breaks the equality below.
        Thread.sleep(200);
        waitFor(() -> true);
        List<String> tracked = new ArrayList<>();
        for (ApiServer.Received r : SERVER.requests("track/")) {
            assertEquals("impression", r.param("event"));
            tracked.add(r.param("campaign_id"));
        }
        // Track requests can arrive in any order, so both lists are sorted before comparing.
        Collections.sort(expected);
        Collections.sort(tracked);
        assertEquals(expected, tracked);
        for (Campaign c : pages) {
            assertEquals(1, totalImpressions(c.getId()));
            assertEquals(1, count("select count(*) from daily_impression_log where c_id = ? and day = ?",
                    c.getId(), Utils.getLocalToday()));
        }

        // The next list's first campaign counts again, or for the first time when the first list
        // (page_limit) left it out.
        reshow();
        int id = locker.getCurrentCampaign().getId();
        assertEquals(ids(pages).contains(id) ? 2 : 1, totalImpressions(id));
    }

    @Test
    public void aCampaignAtItsHourlyLimitIsHiddenUntilTheHourTurns() throws Exception {
        startLocker(true);
        // The campaigns are on every list, so three lists bring the content to its ipu of 3, and
        // the ads to 3 of their 5.
        for (int list = 0; list < 3; list++) {
            swipeAll();
            reshow();
        }
        // Content has reached its ipu of 3 this hour, so only ads are left.
        for (Campaign c : swipeAll()) {
            assertTrue(c.isAd());
        }

        hourTurns();
        // The pause and resume make the locker check the hour again.
        controller.pause().resume();
        reshow();
        assertTrue(ids(swipeAll()).containsAll(Arrays.asList(201, 202, 203)));
    }

    @Test
    public void aNewHourPaysLandingPointsAgainAndTheSliderShowsThem() throws Exception {
        startLocker(true);
        Campaign campaign = locker.getCurrentCampaign();
        int landingPoints = campaign.getLandingPoints();
        slide(false);
        controller.pause().resume();
        // The landing is paid, so the left label shows no points.
        assertEquals("", text(R.id.slider_left_text));

        hourTurns();
        controller.pause().resume();

        assertEquals(landingPoints, campaign.getLandingPoints());
        assertEquals("+ " + landingPoints, text(R.id.slider_left_text));
    }

    @Test
    public void basePointsComeBackAfterTheBaseInitPeriod() throws Exception {
        startLocker(true);
        Campaign campaign = locker.getCurrentCampaign();
        int unlockPoints = campaign.getUnlockPoints();
        // Ten rewarded clicks in this period reach base_hour_limit: no points are offered.
        Object pool = pool();
        Method increment = pool.getClass().getDeclaredMethod("incrementImpressionCount");
        increment.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            increment.invoke(pool);
        }
        controller.pause().resume();
        assertEquals(0, campaign.getUnlockPoints());
        assertEquals("", text(R.id.slider_right_text));

        app.getSharedPreferences("BUZZ_LOCKER", Context.MODE_PRIVATE).edit()
                .putInt("last_base_init_time", Utils.getCurrentTimestamp() - 3601).commit();
        controller.pause().resume();

        assertEquals(unlockPoints, campaign.getUnlockPoints());
        assertEquals("+ " + unlockPoints, text(R.id.slider_right_text));
    }

    @Test
    public void filteredAndReportedCampaignsLeaveTheLockerAndNeverComeBack() throws Exception {
        startLocker(true);
        int campaigns = displayable();
        Campaign filtered = locker.getCurrentCampaign();
        clickMenu(R.string.bs_menu_dialog_remove_ad);
        assertFalse(ids(swipeAll()).contains(filtered.getId()));

        showPageOf(201);
        clickMenu(R.string.bs_menu_dialog_report_content);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 is the reason checked below as OFFENSIVE.
        shadowOf(reasons).clickOnItem(2);
        assertTrue(waitFor(() -> SERVER.lastRequest("report_campaign/") != null));
        ApiServer.Received report = SERVER.lastRequest("report_campaign/");
        assertEquals("201", report.param("campaign_id"));
        assertEquals(Integer.toString(CampaignReport.ReportReason.OFFENSIVE.getId()), report.param("report_reason"));
        assertEquals("news", report.param("category"));
        assertFalse(ids(swipeAll()).contains(201));

        // The next pull brings both back from the server; the pool leaves them out.
        String lastAllocation = lastAllocation();
        fiveMinutesPass();
        locker.unlock();
        assertTrue(waitFor(() -> !lastAllocation.equals(lastAllocation())));
        BuzzLocker.getInstance().showLocker();
        // The old locker has finished, so the new list comes in a new activity built from the
        // started intent.
        locker = Robolectric.buildActivity(SimpleLockerActivity.class, nextStarted()).setup().get();
        List<Integer> pages = ids(swipeAll());
        // Both the filtered and the reported campaign stay out, two fewer than before.
        assertEquals(pagesOf(campaigns - 2), pages.size());
        assertFalse(pages.contains(filtered.getId()));
        assertFalse(pages.contains(201));
    }

    @Test
    public void aRemovedChannelIsPostedAndTickingItInHiddenChannelsRestoresIt() {
        startLocker(true);
        showPageOf(202);
        clickMenu(R.string.bs_menu_dialog_remove_channel, "Sports Now");

        assertTrue(waitFor(() -> postedUnfollow() != null));
        // The channel's id, 12, is posted as the unfollow value.
        assertEquals("{\"unfollow\":\"12\"}", postedUnfollow());
        assertFalse(ids(swipeAll()).contains(202));

        showPageOf(201);
        clickMenu(R.string.bs_menu_dialog_show_filtered_channels);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // The hidden-channels dialog asks the server for the names of the unfollowed ids.
        assertEquals("12", SERVER.lastRequest("content/channels/").param("ids"));
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Sports Now"), Arrays.asList(shadowOf(channels).getItems()));
        shadowOf(channels).clickOnItem(0);
        channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Ticking the channel and confirming posts an empty unfollow, which restores it.
        assertTrue(waitFor(() -> "{\"unfollow\":\"\"}".equals(postedUnfollow())));
        assertEquals("", ContentChannelManager.getFilterValue(ContentChannelManager.ConfigKey.CHANNEL));
    }

    @Test
    public void adChoicesOpensTheAdsChoicesPage() {
        startLocker(true);
        assertTrue(locker.getCurrentCampaign().isAd());

        clickMenu(R.string.bs_menu_dialog_adchoices);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(SERVER.getBaseUrl() + "img/adchoice.png", intent.getDataString());
    }

    @Test
    public void landingOfflineReportsAFailureAndLandingBehindTheKeyguardWaitsForTheUnlock() {
        startLocker(true);
        Campaign campaign = locker.getCurrentCampaign();
        int landingPoints = campaign.getLandingPoints();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        slide(false);

        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Arrays.asList("LANDING:fail"), points);
        // A failed landing reports a failure and keeps the campaign's landing points.
        assertEquals(landingPoints, campaign.getLandingPoints());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the keyguard look shown, so landing goes through the helper
        // activity.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        slide(false);

        Intent helper = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingHelperActivity.class.getName(), helper.getComponent().getClassName());
        LandingHelperActivity helperActivity = Robolectric.buildActivity(LandingHelperActivity.class, helper).setup().get();
        // Points are paid when the helper starts, before the unlock.
        assertEquals(Arrays.asList("LANDING:fail", "LANDING:" + landingPoints), points);
        shadowOf(keyguard).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor(() -> true);
        // On USER_PRESENT the helper finishes and opens the landing page.
        assertTrue(helperActivity.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    // ---- the user's side ----

    /**
     * The device is registered; with pulled, the locker service is created and its pull answered;
     * then BuzzLocker shows the locker and it is built with the intent it was started with.
     */
    private void startLocker(boolean pulled) {
        if (pulled) {
            assertTrue(waitFor(() -> BuzzScreen.getInstance().getUserProfile().getDeviceId() > 0));
            Robolectric.buildService(LockerService.class).create();
            // A positive media_id means the allocation pull has been answered and the pool holds
            // campaigns.
            assertTrue(waitFor(() -> Preferences.getInt("media_id", 0) > 0));
        }
        BuzzScreen.getInstance().setOnPointListener(new BuzzScreen.OnPointListener() {
            @Override
            public void onSuccess(BuzzScreen.PointType type, int points) {
                // The parameter named points hides the field here, so the field is reached through
                // LockerActivityTest.this.
                LockerActivityTest.this.points.add(type + ":" + points);
            }

            @Override
            public void onFail(BuzzScreen.PointType type) {
                // No parameter hides the field in this method, so points is the test's list.
                points.add(type + ":fail");
            }
        });
        BuzzLocker.getInstance().showLocker();
        // The activity is built with the intent BuzzLocker started, so it reads the same extras,
        // need_update among them.
        controller = Robolectric.buildActivity(SimpleLockerActivity.class, nextStarted()).setup();
        locker = controller.get();
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleLockerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen goes off, BuzzLocker shows the locker again with a new list, the screen goes on. */
    private void reshow() {
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen is marked off before the pause, and back on only after the new intent, so the
        // activity takes the new list as a fresh showing.
        shadowOf(powerManager).setIsInteractive(false);
        controller.pause();
        BuzzLocker.getInstance().showLocker();
        controller.newIntent(nextStarted());
        shadowOf(powerManager).setIsInteractive(true);
        controller.resume();
    }

    /** Turns to every page in order, then back to the first; returns the campaigns seen. */
    private List<Campaign> swipeAll() {
        ViewPager pager = locker.findViewById(R.id.bs_pager);
        List<Campaign> pages = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            pages.add(locker.getCurrentCampaign());
        }
        // It returns to page 0 so that callers start from the first page again.
        pager.setCurrentItem(0, false);
        return pages;
    }

    private void showPageOf(int campaignId) {
        int page = ids(swipeAll()).indexOf(campaignId);
        assertTrue(page >= 0);
        ((ViewPager) locker.findViewById(R.id.bs_pager)).setCurrentItem(page, false);
    }

    /** Drags the slider's pointer onto the right (unlock) or left (landing) icon and lets go. */
    private void slide(boolean right) {
        Slider slider = locker.slider;
        // A drawn frame places the pointer.
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        View icon = slider.findViewById(right ? R.id.slider_right_icon : R.id.slider_left_icon);
        View layout = (View) icon.getParent();
        float y = layout.getTop() + icon.getTop() + icon.getHeight() / 2f;
        float x = layout.getLeft() + icon.getLeft() + icon.getWidth() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y);
        // The drag passes through a midpoint, so the slider sees a move before the pointer reaches
        // the icon.
        touch(slider, MotionEvent.ACTION_MOVE, (slider.getWidth() / 2f + x) / 2, y);
        touch(slider, MotionEvent.ACTION_MOVE, x, y);
        touch(slider, MotionEvent.ACTION_UP, x, y);
    }

    /** Runs frames of the view's scroll, as the display would, until the condition holds. */
    private static boolean scrollUntil(View view, BooleanSupplier condition) {
        // At most 120 frames of 16 ms, about 1.9 s, then the condition is checked one last time.
        for (int frame = 0; frame < 120 && !condition.getAsBoolean(); frame++) {
            view.computeScroll();
            SystemClock.sleep(16);
            waitFor(() -> true);
        }
        return condition.getAsBoolean();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // The pause gives each event a distinct time, so moves have a speed and a direction.
        SystemClock.sleep(16);
    }

    private List<Button> openMenu() {
        locker.findViewById(R.id.locker_menu).performClick();
        return findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class);
    }

    private void clickMenu(int label, Object... args) {
        // Menu labels are format strings; args fill them, as with a channel name.
        String text = String.format(locker.getString(label), args);
        for (Button button : openMenu()) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        // A label that isn't among the menu's buttons fails the test instead of doing nothing.
        fail("no menu item " + text);
    }

    private String text(int id) {
        return ((TextView) locker.slider.findViewById(id)).getText().toString();
    }

    // ---- what can be read off ----

    private static <T extends View> List<T> findView(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findView(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static String clock(Date now) {
        String date = DateFormat.getBestDateTimePattern(Locale.getDefault(), "E d MMM");
        // AM/PM is formatted in Locale.US while the time and date follow the default locale,
        // matching how the locker's views are compared.
        return new SimpleDateFormat("h:mm", Locale.getDefault()).format(now) + " "
                + new SimpleDateFormat("aa", Locale.US).format(now) + " "
                + new SimpleDateFormat(date, Locale.getDefault()).format(now);
    }

    /** Pages alternate ad and content from the first page's kind until one kind runs out. */
    private static void assertTakingTurns(List<Campaign> pages) {
        int ads = 0;
        for (Campaign c : pages) {
            ads += c.isAd() ? 1 : 0;
        }
        // With 2 ads among 5 pages, turns is 4: pages 0 to 3 alternate from the first page's kind,
        // and page 4 belongs to the kind with more pages, here content.
        int turns = 2 * Math.min(ads, pages.size() - ads);
        for (int i = 0; i < pages.size(); i++) {
            boolean ad = i < turns ? (i % 2 == 0) == pages.get(0).isAd() : ads > pages.size() - ads;
            assertEquals(ad, pages.get(i).isAd());
        }
    }

    private static List<Integer> ids(List<Campaign> campaigns) {
        List<Integer> ids = new ArrayList<>();
        for (Campaign c : campaigns) {
            ids.add(c.getId());
        }
        return ids;
    }

    private String postedUnfollow() {
        String unfollow = null;
        // Every POST to content/config is checked and the last one wins; null means none was
        // posted.
        for (ApiServer.Received r : SERVER.requests("content/config/")) {
            if (r.method.equals("POST")) {
                unfollow = r.param("config");
            }
        }
        return unfollow;
    }

    /** The pages a list holds of this many campaigns: page_limit of the pulled settings at most. */
    private int pagesOf(int campaigns) {
        try {
            // With a page_limit of 4 and 6 campaigns this gives 4; with 3 campaigns it gives 3.
            return Math.min(new JSONObject(lastAllocation()).getJSONObject("settings").getInt("page_limit"), campaigns);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String lastAllocation() {
        return app.getSharedPreferences("BUZZ_LOCKER", Context.MODE_PRIVATE).getString("alloc_cache_data", "");
    }

    private int totalImpressions(int campaignId) {
        // This reads the stored imp column of the campaign's row, not a row count; a campaign with
        // no row gives 0.
        return count("select imp from impression_log where c_id = ?", campaignId);
    }

    private int count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // rawQuery takes its selection arguments only as strings.
            values[i] = args[i].toString();
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("buzz_locker.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery(sql, values)) {
            // A query with no row counts as 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    // ---- time passing, which this host's clock can't do ----

    private static Object pool() throws ReflectiveOperationException {
        return field(BuzzLocker.class, "campaignPool").get(BuzzLocker.getInstance());
    }

    /** The pool's campaigns that may show now (a native ad waits in the pool for its fill). */
    private static int displayable() throws ReflectiveOperationException {
        SparseArray<?> campaigns = (SparseArray<?>) field(pool().getClass(), "campaigns").get(pool());
        Method active = BuzzCampaign.class.getDeclaredMethod("isActiveAt", Calendar.class);
        active.setAccessible(true);
        int count = 0;
        for (int i = 0; i < campaigns.size(); i++) {
            // Only campaigns active now are counted; a campaign waiting in the pool for its fill
            // is left out.
            count += (boolean) active.invoke(campaigns.valueAt(i), Calendar.getInstance()) ? 1 : 0;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static List<String> impressionUrls(Campaign campaign) throws ReflectiveOperationException {
        Method urls = BuzzCampaign.class.getDeclaredMethod("getImpressionUrls");
        urls.setAccessible(true);
        return (List<String>) urls.invoke(campaign);
    }

    /** The last pull is older than request_trigger (300 s), so the next pull goes out. */
    private static void fiveMinutesPass() throws ReflectiveOperationException {
        Object pool = pool();
        Field last = field(pool.getClass(), "lastPullTimestamp");
        // 301 s is one second past request_trigger, so the next chance to pull sends a request.
        last.setInt(pool, last.getInt(pool) - 301);
    }

    /** The hour the locker last saw is the one before. */
    private static void hourTurns() throws ReflectiveOperationException {
        Field hour = field(BuzzLocker.class, "lastHourIndex");
        // Stepping the stored hour back by one makes the locker's next check see a new hour.
        hour.setInt(BuzzLocker.getInstance(), hour.getInt(BuzzLocker.getInstance()) - 1);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
