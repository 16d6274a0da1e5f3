package com.zenvitec.locker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenvitec.exoplayer2.VideoAdViewWrapper;

/**
 * Plays a displayed video campaign's own player full screen. The player is moved here from the
 * campaign's page and unmuted; when the locker shows the campaign again, its presenter moves the
 * player back and mutes it.
 *
 * Extras: KEY_DISPLAY_TYPE (a DisplayType name), KEY_CAMPAIGN_ID (the campaign id) and
 * KEY_CALL_TO_ACTION (the text shown with the video).
 */
public class VideoOverlayActivity extends Activity {
    static final String TAG = VideoOverlayActivity.class.getName();

    /**
     * The orientation follows the template; the _FINAL types also show the landing button.
     */
    enum DisplayType {
        /**
         * The extra holds the constant's name and is read back with valueOf, so a name that is not
         * listed here throws.
         */
        LANDSCAPE, LANDSCAPE_FINAL, VERTICAL, VERTICAL_FINAL
    }

    /**
     * visibleFinal is the click result's visible_final flag, which allows the landing button.
     */
    static DisplayType resolveDisplayType(VideoCampaignPresenter.TemplateType templateType, boolean visibleFinal) {
        // Any template other than VERTICAL gets a landscape type.
        if (templateType == VideoCampaignPresenter.TemplateType.VERTICAL) {
            return visibleFinal ? DisplayType.VERTICAL_FINAL : DisplayType.VERTICAL;
        }
        return visibleFinal ? DisplayType.LANDSCAPE_FINAL : DisplayType.LANDSCAPE;
    }

    private CampaignPlayer campaignPlayer;
    private VideoAdViewWrapper videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are set before super.onCreate, so the player shows over the keyguard without a
        // status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

        Intent intent = getIntent();
        BuzzCampaign campaign = BuzzLocker.getInstance().getCampaignPool().getDisplayedCampaign(intent.getIntExtra("KEY_CAMPAIGN_ID", 0));
        // The player lives with the campaign's page, so a campaign no longer displayed, or whose
        // page is gone, has nothing to play.
        if (campaign == null || !(campaign.getPresenter() instanceof VideoCampaignPresenter)
                || ((VideoCampaignPresenter) campaign.getPresenter()).getCampaignPlayer() == null) {
            Logger.warn(TAG, "no player for the campaign");
            finish();
            return;
        }
        campaignPlayer = ((VideoCampaignPresenter) campaign.getPresenter()).getCampaignPlayer();

        DisplayType displayType = DisplayType.valueOf(intent.getStringExtra("KEY_DISPLAY_TYPE"));
        if (displayType == DisplayType.LANDSCAPE || displayType == DisplayType.LANDSCAPE_FINAL) {
            // Sensor landscape lets the video follow the device to either landscape side; vertical
            // templates stay in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        videoView = new VideoAdViewWrapper(this);
        videoView.setKeepScreenOnWhilePlaying(true);
        videoView.setDescriptionText(intent.getStringExtra("KEY_CALL_TO_ACTION"));
        videoView.setLandingButtonEnabled(displayType == DisplayType.LANDSCAPE_FINAL || displayType == DisplayType.VERTICAL_FINAL);
        // The reward counts the play position, so seeking is not allowed.
        videoView.setTimebarTouchEnabled(false);
        videoView.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoView.setOnLandingButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                campaignPlayer.openLanding(campaignPlayer.getClickUrl());
            }
        });
        setContentView(videoView.getPlayerView());

        // The player is moved only after setContentView, so it plays into a view that is already
        // attached.
        campaignPlayer.switchVideoView(videoView);
        campaignPlayer.getPlayer().setVolume(1f);
        campaignPlayer.play();
    }

    @Override
    protected void onPause() {
        // Pausing when leaving stops the video playing on behind another screen. Nothing here
        // resumes it.
        super.onPause();
        // Null when onCreate finished early without a player.
        if (campaignPlayer != null) {
            campaignPlayer.pause();
        }
    }
}
