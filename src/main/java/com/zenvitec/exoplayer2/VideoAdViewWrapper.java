/*
 * Inflates the ad player layout once, caches its widgets, and exposes show, hide and listener
 * setters that quietly do nothing when the layout lacks a widget. A player is attached through
 * setPlayer, which hooks two listeners onto it. The video listener fits the content frame to the
 * video's aspect ratio and hides the thumbnail once the first frame is drawn. The event listener
 * drives keep-screen-on, and updateView swaps between the playing controls and the play-end layout
 * from the attached player's state. switchTargetViewWrapper moves one player from one wrapper to
 * another.
 */
package com.zenvitec.exoplayer2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

public class VideoAdViewWrapper {
    /**
     * Upper bound given to the reward progress bar in the constructor, so values passed to
     * setRewardProgress use this scale: 250 fills a quarter, 1000 fills it completely.
     */
    public static final int REWARD_PROGRESSBAR_MAX = 1000;

    private Context context;
    private SimpleExoPlayerView playerView;
    private View controllerLayout;
    private View landingButton;
    private View backButton;
    private ImageView thumbnailView;
    private View shadowView;
    private View loadingProgressbar;
    private View participatedCheckImageView;
    private View fullscreenButton;
    private SimpleExoPlayer.VideoListener videoListener;

    /**
     * Read by the event listener on every player state change, and the listener touches
     * keep-screen-on only while this is true; setKeepScreenOnWhilePlaying also applies it to the
     * current state straight away.
     */
    private boolean keepScreenOnWhilePlaying = false;
    private ExoPlayer.EventListener eventListener;
    private TimeBar timeBar;
    private View timeBarLayout;
    private ProgressBar rewardProgressbar;
    private View replayButton;
    private View gotoButton;
    private View playControlButtonLayout;
    private View playEndLayout;
    private TextView descriptionTextView;
    private TextView timeLeftForRewardTextView;
    private View incentiveCheckImageView;

    /**
     * Shared between setLandingButtonEnabled and updateView, so that a later updateView re-shows
     * the landing button during playback only when it is enabled.
     */
    private boolean isLandingButtonEnabled = true;
    public VideoAdViewWrapper(Context context) {
        this.context = context;
        // Inflated without a parent, so the caller has to add getPlayerView() to its own
        // container, and the layout's root must be a SimpleExoPlayerView or this cast throws.
        playerView = (SimpleExoPlayerView) LayoutInflater.from(context).inflate(R.layout.ad_player_view, null);
        controllerLayout = playerView.findViewById(R.id.buzz_exo_controller_layout);
        // The custom touch-to-toggle handling below is installed only when the layout has a
        // controller layout; without one the view keeps its default touch behaviour.
        if (controllerLayout != null) {
            // Consumes touches only while the controller is in use and a player is attached. DOWN
            // marks the view pressed, and UP on a still-pressed view becomes a click that the
            // click listener below handles. Any other touch returns false and passes on.
            playerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    if (playerView.getUseController() && playerView.getPlayer() != null) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            v.setPressed(true);
                            handled = true;
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && v.isPressed()) {
                            boolean clickHandled = false;
                            // A view that can take focus in touch mode and is not yet focused
                            // takes focus on this tap instead of clicking, so the controller
                            // toggles only from the next tap.
                            if ((v.isFocusable() && v.isFocusableInTouchMode()) && !v.isFocused()) {
                                clickHandled |= v.requestFocus();
                            }
                            if (!clickHandled) {
                                v.performClick();
                            }
                            v.setPressed(false);
                            handled = true;
                        }
                    }
                    return handled;
                }
            });

            // Shows the controller when its layout is not on screen. Hides it only when
            // hide-on-touch is enabled, so with that setting off a tap can never hide it.
            playerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!controllerLayout.isShown()) {
                        playerView.showController();
                    } else if (playerView.getControllerHideOnTouch()) {
                        playerView.hideController();
                    }
                }
            });
        }

        landingButton = playerView.findViewById(R.id.buzz_exo_player_landing_button);
        backButton = playerView.findViewById(R.id.buzz_exo_player_back_button);
        thumbnailView = playerView.findViewById(R.id.buzz_exo_player_thumbnail);
        shadowView = playerView.findViewById(R.id.buzz_exo_player_shadow);
        loadingProgressbar = playerView.findViewById(R.id.buzz_exo_player_loading_progressbar);
        participatedCheckImageView = playerView.findViewById(R.id.buzz_exo_player_participated_check);
        fullscreenButton = playerView.findViewById(R.id.buzz_exo_player_fullscreen_button);

        videoListener = new SimpleExoPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // Looked up on each size change, so a layout without this frame simply keeps its
                // aspect ratio unchanged.
                AspectRatioFrameLayout contentFrame = playerView.findViewById(R.id.exo_content_frame);
                if (contentFrame != null) {
                    // Width is scaled by the pixel aspect ratio before dividing, e.g. 1280x720
                    // with ratio 1.0 gives 1.78, and 720x720 with ratio 1.5 gives 1.5; a zero
                    // height falls back to 1 instead of dividing by zero.
                    float videoAspectRatio = (height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
                    contentFrame.setAspectRatio(videoAspectRatio);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                // The thumbnail covers the frame until real video is drawn; INVISIBLE keeps its
                // layout space, and getThumbnailView lets callers show it again.
                if (thumbnailView != null) {
                    thumbnailView.setVisibility(View.INVISIBLE);
                }
            }
        };

        eventListener = new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (keepScreenOnWhilePlaying) {
                    // Screen stays on only while playback is wanted and not ended, so a pause
                    // (playWhenReady false) or STATE_ENDED lets it turn off again.
                    playerView.setKeepScreenOn(playWhenReady && playbackState != ExoPlayer.STATE_ENDED);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

            @Override
            public void onPositionDiscontinuity() {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        };

        timeBar = playerView.findViewById(R.id.exo_progress);
        timeBarLayout = playerView.findViewById(R.id.buzz_exo_controller_timebar_layout);
        rewardProgressbar = playerView.findViewById(R.id.buzz_exo_controller_reward_progressbar);
        gotoButton = playerView.findViewById(R.id.buzz_exo_controller_goto_button);
        replayButton = playerView.findViewById(R.id.buzz_exo_controller_replay_button);

        playControlButtonLayout = playerView.findViewById(R.id.buzz_exo_controller_playcontrol_button_layout);
        playEndLayout = playerView.findViewById(R.id.buzz_exo_controller_play_end_layout);
        descriptionTextView = playerView.findViewById(R.id.buzz_exo_controller_description_text);
        timeLeftForRewardTextView = playerView.findViewById(R.id.buzz_exo_controller_time_left_for_reward_text);
        incentiveCheckImageView = playerView.findViewById(R.id.buzz_exo_controller_incentive_check);

        // Called without a null check, so the layout must contain the reward progress bar or
        // construction fails.
        rewardProgressbar.setMax(REWARD_PROGRESSBAR_MAX);
    }

    public Context getContext() {
        return context;
    }

    public void updateView() {
        // The finished check reads the player's state directly, so a player must be attached
        // before this is called.
        if (VideoUtils.isVideoFinished(playerView.getPlayer())) {
            showPlayEndLayout();
            hidePlayControlButtonLayout();
            hideDescription();
            // On the end screen the landing button is hidden whatever isLandingButtonEnabled says.
            hideLandingButton();
        } else {
            hidePlayEndLayout();
            showPlayControlButtonLayout();
            showDescription();
            // When disabled, the button is left as it is, which after
            // setLandingButtonEnabled(false) is GONE.
            if (isLandingButtonEnabled) {
                showLandingButton();
            }
        }
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Re-attaching the same player does nothing, so its listeners are never registered twice.
        if (playerView.getPlayer() != player) {
            if (playerView.getPlayer() != null) {
                // The previous player loses both listeners before the swap, so it can no longer
                // change this wrapper's aspect ratio, thumbnail or keep-screen-on.
                playerView.getPlayer().clearVideoListener(videoListener);
                playerView.getPlayer().removeListener(eventListener);
            }

            playerView.setPlayer(player);
            if (player != null) {
                // The controller starts hidden for each newly attached player; passing null
                // detaches without touching the controller.
                playerView.hideController();
                playerView.getPlayer().setVideoListener(videoListener);
                playerView.getPlayer().addListener(eventListener);
            }
        }
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void setKeepScreenOnWhilePlaying(boolean keepScreenOnWhilePlaying) {
        // Applied at once from the current player state, because the event listener reacts only to
        // the next state change; with no player, or with false, keep-screen-on is cleared.
        this.keepScreenOnWhilePlaying = keepScreenOnWhilePlaying;
        SimpleExoPlayer player = playerView.getPlayer();
        if (keepScreenOnWhilePlaying && player != null) {
            int playbackState = player.getPlaybackState();
            playerView.setKeepScreenOn(player.getPlayWhenReady() && playbackState != ExoPlayer.STATE_ENDED);
        } else {
            playerView.setKeepScreenOn(false);
        }
    }

    public void setOnBackButtonClickListener(View.OnClickListener onClickListener) {
        if (backButton != null) {
            backButton.setOnClickListener(onClickListener);
        }
    }

    public void setOnLandingButtonClickListener(View.OnClickListener onClickListener) {
        if (landingButton != null) {
            landingButton.setOnClickListener(onClickListener);
        }
    }

    private void hideLandingButton() {
        if (landingButton != null) {
            landingButton.setVisibility(View.GONE);
        }
    }

    private void showLandingButton() {
        if (landingButton != null) {
            landingButton.setVisibility(View.VISIBLE);
        }
    }

    public void showShadowView() {
        if (shadowView != null) {
            shadowView.setVisibility(View.VISIBLE);
        }
    }

    public void hideShadowView() {
        if (shadowView != null) {
            shadowView.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if (loadingProgressbar != null) {
            loadingProgressbar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingProgressbar != null) {
            loadingProgressbar.setVisibility(View.GONE);
        }
    }

    public void showParticipatedCheckImageView() {
        if (participatedCheckImageView != null) {
            participatedCheckImageView.setVisibility(View.VISIBLE);
        }
    }

    public void hideParticipatedCheckImageView() {
        if (participatedCheckImageView != null) {
            participatedCheckImageView.setVisibility(View.GONE);
        }
    }

    public void setOnFullscreenButtonClickListener(View.OnClickListener onClickListener) {
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(onClickListener);
        }
    }

    public void showFullscreenButton() {
        if (fullscreenButton != null) {
            fullscreenButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideFullscreenButton() {
        if (fullscreenButton != null) {
            fullscreenButton.setVisibility(View.GONE);
        }
    }

    public void setLandingButtonEnabled(boolean enabled) {
        isLandingButtonEnabled = enabled;
        if (landingButton != null) {
            // Visibility changes right away whatever the playback state, even on the end screen,
            // where the next updateView hides it again.
            landingButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public View getPlayerView() {
        return playerView;
    }

    public void setResizeMode(@AspectRatioFrameLayout.ResizeMode int resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    public void showController() {
        playerView.showController();
    }

    public void hideController() {
        playerView.hideController();
    }

    public void setUseController(boolean useController) {
        playerView.setUseController(useController);
    }

    public FrameLayout getOverlayFrameLayout() {
        return playerView.getOverlayFrameLayout();
    }

    public static void switchTargetViewWrapper(@NonNull SimpleExoPlayer player, @Nullable VideoAdViewWrapper oldViewWrapper, @Nullable VideoAdViewWrapper newViewWrapper) {
        // Nothing happens when both wrappers are the same. Otherwise the new wrapper is attached
        // before the old one is detached, and either side may be null to only attach or only
        // detach.
        if (oldViewWrapper != newViewWrapper) {
            if (newViewWrapper != null) {
                newViewWrapper.setPlayer(player);
            }
            if (oldViewWrapper != null) {
                oldViewWrapper.setPlayer(null);
            }
        }
    }

    public void setRewardProgress(int progress) {
        if (rewardProgressbar != null) {
            // Expects 0 to REWARD_PROGRESSBAR_MAX.
            rewardProgressbar.setProgress(progress);
        }
    }

    public void setTimeLeftForRewardText(String text) {
        // The text is compared with what is shown so a repeated string causes no setText call;
        // text must be non-null because equals is called on it.
        if (timeLeftForRewardTextView != null && !text.equals(timeLeftForRewardTextView.getText())) {
            timeLeftForRewardTextView.setText(text);
        }
    }

    public void showIncentiveCheck() {
        if (incentiveCheckImageView != null) {
            incentiveCheckImageView.setVisibility(View.VISIBLE);
        }
    }

    public void hideIncentiveCheck() {
        if (incentiveCheckImageView != null) {
            // INVISIBLE rather than GONE keeps the check's space, so the layout around it does not
            // shift when it toggles.
            incentiveCheckImageView.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnGotoButtonClickListener(View.OnClickListener onClickListener) {
        if (gotoButton != null) {
            gotoButton.setOnClickListener(onClickListener);
        }
    }

    public void setOnReplayButtonClickListener(View.OnClickListener onClickListener) {
        if (replayButton != null) {
            replayButton.setOnClickListener(onClickListener);
        }
    }

    private void showPlayControlButtonLayout() {
        if (playControlButtonLayout != null) {
            playControlButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hidePlayControlButtonLayout() {
        if (playControlButtonLayout != null) {
            // INVISIBLE keeps the button layout's space while the end screen is up; updateView
            // makes it visible again during playback.
            playControlButtonLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void showPlayEndLayout() {
        if (playEndLayout != null) {
            playEndLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hidePlayEndLayout() {
        if (playEndLayout != null) {
            // Like the play-control layout, hidden with INVISIBLE so switching between playing and
            // ended keeps the same layout space.
            playEndLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void showTimeBarLayout() {
        if (timeBarLayout != null) {
            timeBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideTimeBarLayout() {
        if (timeBarLayout != null) {
            // INVISIBLE keeps the time bar's space reserved, unlike the GONE used for the
            // description and time-left text.
            timeBarLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setTimebarTouchEnabled(boolean enabled) {
        if (timeBar != null) {
            // Whether the time bar accepts touches is passed straight to it; the time bar stays
            // visible either way.
            timeBar.setTouchEnabled(enabled);
        }
    }

    public void setDescriptionText(String text) {
        // Unlike the other setters this has no null check, so the layout must contain the
        // description text view.
        descriptionTextView.setText(text);
    }

    private void showDescription() {
        if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideDescription() {
        if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
        }
    }

    public void showTimeLeftForRewardText() {
        if (timeLeftForRewardTextView != null) {
            timeLeftForRewardTextView.setVisibility(View.VISIBLE);
        }
    }

    public void hideTimeLeftForRewardText() {
        if (timeLeftForRewardTextView != null) {
            timeLeftForRewardTextView.setVisibility(View.GONE);
        }
    }

    public void setControlLayoutBackgroundColor(int color) {
        if (controllerLayout != null) {
            // Colours the same controller layout whose visibility decides whether a tap shows or
            // hides the controller.
            controllerLayout.setBackgroundColor(color);
        }
    }
}
