package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;
import com.zenvitec.exoplayer2.R;
import com.zenvitec.exoplayer2.VideoAdViewWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPresenterTest {

    @Test
    public void videoPlaysMutedOnItsPageThenFullScreenUntilTheRewardAndBackReturnsThePlayer() {
        ActivityController<SimpleLockerActivity> lockerController = LockScreen.show();
        SimpleLockerActivity locker = lockerController.get();
        // A VERTICAL video set to autoplay plays on its page, muted, once its click result has come.
        LockScreen.scrollTo(locker, 302);
        // A vertical video is presented by the layout presenter.
        VideoCampaignPresenter vertical = (VideoCampaignPresenter) BuzzLocker.getInstance().getCampaignPool().getDisplayedCampaign(302).getPresenter();
        assertTrue(vertical instanceof VideoLayoutPresenter);
        SimpleExoPlayer inline = vertical.getCampaignPlayer().getPlayer();
        // Autoplay starts once the player is ready, with volume 0.
        assertTrue(waitFor(() -> inline.getPlaybackState() == ExoPlayer.STATE_READY));
        assertTrue(inline.getPlayWhenReady());
        assertEquals(0f, inline.getVolume(), 0f);

        View page = LockScreen.scrollTo(locker, 301);
        BuzzCampaign campaign = BuzzLocker.getInstance().getCampaignPool().getDisplayedCampaign(301);
        // Page 301 uses the template presenter. Its video shows a thumbnail and stays muted on the
        // page.
        assertTrue(campaign.getPresenter() instanceof TemplatePresenter);
        CampaignPlayer player = ((VideoCampaignPresenter) campaign.getPresenter()).getCampaignPlayer();
        VideoAdViewWrapper pageView = player.getVideoView();
        assertNotNull(page.findViewById(R.id.buzz_exo_player_thumbnail));
        assertEquals(0f, player.getPlayer().getVolume(), 0f);

        // The slide sends the click for campaign 301 and then opens the overlay in landscape.
        LockScreen.slideLeft(locker);
        assertTrue(waitFor(() -> player.isParticipated()));
        assertEquals("301", SERVER.lastRequest("click/").param("campaign_id"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoOverlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("LANDSCAPE_FINAL", intent.getStringExtra("KEY_DISPLAY_TYPE"));

        // The locker is paused and stopped before the overlay is built, as when the overlay covers
        // it.
        lockerController.pause().stop();
        ActivityController<VideoOverlayActivity> overlay = Robolectric.buildActivity(VideoOverlayActivity.class, intent).setup();
        SimpleExoPlayer exo = player.getPlayer();
        assertTrue(exo.getPlayWhenReady());
        assertEquals(1f, exo.getVolume(), 0f);
        // In the overlay the same player plays unmuted, in a view other than the page's.
        assertNotSame(pageView, player.getVideoView());

        // minimumTime is 5 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After the minimum time the campaign is dismissed, the postback and playtime are sent,
        // and its page leaves the locker.
        assertTrue(waitFor(() -> campaign.isDismissed()));
        assertNotNull(SERVER.lastRequest("video/postback/"));
        assertTrue(Integer.parseInt(SERVER.lastRequest("video/playtime/").param("time")) >= 5);
        assertFalse(LockScreen.shows(301));

        // Closing the overlay and resuming the locker gives the player back to the page view,
        // muted again.
        overlay.get().onBackPressed();
        overlay.pause().stop().destroy();
        lockerController.restart().resume();
        assertSame(pageView, player.getVideoView());
        assertEquals(0f, exo.getVolume(), 0f);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void playerMessagesComeInTraditionalChineseInTaiwan() {
        // The zh-rTW qualifier selects the Traditional Chinese strings.
        assertEquals("觀看完畢 !", LocalString.localize("participate_completed"));
    }
}
