/*
 * Presents a video campaign. It reads its settings from the presenter JSON, builds a
 * CampaignPlayer and a video wrapper when the view is created, and maps the host's lifecycle calls
 * onto that player. Any onShow that arrives before the view exists is held in pendingOnShow and
 * run right after creation. Clicks pause the video and, once a click result exists, open the
 * overlay activity with the display type, campaign id and call-to-action. destroyItemView releases
 * the player and clears the player and view fields.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenvitec.exoplayer2.VideoAdViewWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class VideoCampaignPresenter extends CampaignPresenter {
    enum TemplateType {
        VERTICAL, LANDSCAPE;

        /**
         * Matching is case-insensitive through a Locale.US upper-casing. A missing or unknown
         * value, including a null that throws in toUpperCase, falls back to LANDSCAPE.
         */
        static TemplateType parse(String str) {
            try {
                return TemplateType.valueOf(str.toUpperCase(Locale.US));
            } catch (Exception e) {
                return LANDSCAPE;
            }
        }
    }

    private static final String TAG = VideoCampaignPresenter.class.getSimpleName();

    private String clickUrl;
    private String streamingUrl;
    private TemplateType layoutType;
    private String overlayImageUrl;
    protected String iconUrl;
    protected String iconName;
    protected String description;
    private String callToAction;
    private int autoplay;
    private boolean filterable;
    protected VideoAdViewWrapper videoView;
    private boolean isFullScreen;
    private CampaignPlayer campaignPlayer;
    private boolean pendingOnShow;

    VideoCampaignPresenter(JSONObject presenterData) throws JSONException {
        // Missing keys give empty strings, 0 for autoplay and true for filterable. An autoplay
        // value of 0 therefore takes the Wi-Fi-only default branch in
        // CampaignPlayer.shouldAutoPlay.
        clickUrl = presenterData.optString("click_url");
        streamingUrl = presenterData.optString("streaming_video_url");
        layoutType = TemplateType.parse(presenterData.optString("template_type"));
        overlayImageUrl = presenterData.optString("overlay_image_url");
        iconName = presenterData.optString("icon_name");
        description = presenterData.optString("description");
        callToAction = presenterData.optString("call_to_action");
        iconUrl = presenterData.optString("icon");
        autoplay = presenterData.optInt("autoplay");
        filterable = presenterData.optBoolean("filterable", true);
    }

    @Override
    boolean isReady(Context context) {
        // Any error other than NoClassDefFoundError is not caught here.
        boolean exists = false;
        try {
            getPlayerClass();       // Help identify if exoplayer module is included
            exists = true;
            Logger.debug(TAG, "Exoplayer library exists.");
        } catch (NoClassDefFoundError e) {
            Logger.error(TAG, "Exoplayer library doesn't exist.");
        }
        return exists;
    }

    private Class getPlayerClass() {
        return VideoAdViewWrapper.class;
    }

    @Override
    void copyFrom(CampaignPresenter presenter) {
        if (presenter instanceof VideoCampaignPresenter) {
            streamingUrl = ((VideoCampaignPresenter) presenter).streamingUrl;
            layoutType = ((VideoCampaignPresenter) presenter).layoutType;
            overlayImageUrl = ((VideoCampaignPresenter) presenter).overlayImageUrl;
            iconUrl = ((VideoCampaignPresenter) presenter).iconUrl;
            iconName = ((VideoCampaignPresenter) presenter).iconName;
            description = ((VideoCampaignPresenter) presenter).description;
            callToAction = ((VideoCampaignPresenter) presenter).callToAction;
            clickUrl = ((VideoCampaignPresenter) presenter).clickUrl;
            autoplay = ((VideoCampaignPresenter) presenter).autoplay;
            filterable = ((VideoCampaignPresenter) presenter).filterable;
        }
    }

    CampaignPlayer getCampaignPlayer() {
        return campaignPlayer;
    }

    @Override
    void onScreenOn() {
        Logger.debug(TAG, "onScreenOn");
        super.onScreenOn();
    }

    @Override
    View createView(Activity activity, BuzzCampaign buzzCampaign, boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        Logger.debug(TAG, "getItemView");

        campaignPlayer = new CampaignPlayer(buzzCampaign);
        FrameLayout layout = createLayout(activity);
        View view = createView(activity, layout);

        campaignPlayer.initializePlayer(activity, streamingUrl, true);

        // onShow was requested before the view was created
        if (pendingOnShow) {
            onShow(activity);
            pendingOnShow = false;
        }

        return view;
    }

    private FrameLayout createLayout(Activity activity) {
        // The wrapper's player view fills the frame, and the cover image loads into its thumbnail
        // with the locker's placeholder.
        FrameLayout layout = new FrameLayout(activity);

        videoView = new VideoAdViewWrapper(activity);
        videoView.setKeepScreenOnWhilePlaying(true);
        videoView.setDescriptionText(callToAction);
        campaignPlayer.setVideoView(videoView);

        layout.addView(videoView.getPlayerView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        screenImageLoader = new CoverImageLoader(overlayImageUrl, videoView.getThumbnailView(), isFullScreen);
        screenImageLoader.setPlaceholderResId(BuzzLocker.getInstance().getImageResourceOnEmpty());
        screenImageLoader.load();

        return layout;
    }

    @Override
    boolean isVisibleAt(int timestamp) {
        return true;
    }

    @Override
    void onImpression() {
    }

    @Override
    void destroyItemView() {
        Logger.debug(TAG, "destroyItemView");
        if (campaignPlayer != null) {
            campaignPlayer.release();
            campaignPlayer.detachVideoView(videoView);
            campaignPlayer = null;
        }
        videoView = null;
    }

    @Override
    void onClick(final Activity activity, final BuzzCampaign buzzCampaign) {
        campaignPlayer.pause();
        if (!campaignPlayer.canPlay(activity)) {
            campaignPlayer.showPlaybackError(activity);
        } else if (campaignPlayer.isParticipated()) {
            openOverlayActivity(activity, buzzCampaign);
        } else {
            videoView.showLoading();
            campaignPlayer.loadCampaign(activity, false, new ClickTracker.ClickCallback() {
                @Override
                public void onResult(JSONObject result) {
                    if (videoView != null) {
                        openOverlayActivity(activity, buzzCampaign);
                    }
                }

                @Override
                public void onFailure(int resultCode, String message) {
                    if (Utils.isEmpty(message)) {
                        message = LocalString.localize("network_error_cannot_play_retry");
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {
                    if (videoView != null) {
                        videoView.hideLoading();
                    }
                }
            });
        }
    }

    /**
     * The display type depends on the template and on whether the campaign is ready. The activity
     * class comes from BuzzLocker. A missing activity is only logged.
     */
    private void openOverlayActivity(Activity activity, BuzzCampaign buzzCampaign) {
        if (campaignPlayer != null) {
            try {
                VideoOverlayActivity.DisplayType displayType =
                        VideoOverlayActivity.resolveDisplayType(layoutType, this.campaignPlayer.isCampaignReady());
                Intent i = new Intent(activity, BuzzLocker.getInstance().getVideoOverlayActivityClass());
                i.putExtra("KEY_DISPLAY_TYPE", displayType.toString());
                i.putExtra("KEY_CAMPAIGN_ID", buzzCampaign.getId());
                i.putExtra("KEY_CALL_TO_ACTION", callToAction);
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Logger.debug(TAG, "ActivityNotFoundException VideoOverlayActivity");
            }
        }
    }

    @Override
    boolean isFilterable() {
        return !clickUrl.isEmpty();
    }

    @Override
    void onDestroy() {
    }

    @Override
    void onShow(Activity activity) {
        Logger.debug(TAG, "onShow");
        if (campaignPlayer == null) {       // view not created yet; show once it is
            pendingOnShow = true;
        } else {
            if (campaignPlayer.getVideoView() != videoView) {
                campaignPlayer.switchVideoView(videoView);
                campaignPlayer.getPlayer().setVolume(0f);
            } else {
                campaignPlayer.onPlayerVisible(activity, autoplay);
            }
        }
    }

    @Override
    void onStop() {
        if (campaignPlayer != null) {
            campaignPlayer.pause();
        }
    }

    abstract View createView(final Activity activity, FrameLayout videoLayout);

    @Override
    public String getBackgroundImageUrl() {
        return null;
    }

    @Override
    void onPause() {
        if (campaignPlayer != null) {
            campaignPlayer.pause();
        }
    }

    @Override
    String getDisplayUrl() {
        return "";
    }

    @Override
    Map<String, String> getExtraParams() {
        Map<String, String> map = new HashMap<>();
        map.put("video_url", streamingUrl);
        map.put("image_url", overlayImageUrl);
        map.put("icon_url", iconUrl);
        map.put("title", iconName);
        map.put("description", description);
        map.put("layout_type", layoutType.toString());
        return map;
    }

    @Override
    boolean hasClickUrl() {
        return filterable;
    }
}
