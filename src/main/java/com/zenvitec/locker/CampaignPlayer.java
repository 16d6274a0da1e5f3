/*
 * Plays a campaign's video with ExoPlayer inside a VideoAdViewWrapper and measures playback to
 * decide when the campaign's reward is earned. initializePlayer builds the player and media source
 * but does not prepare them. Its listener reacts to each play/pause flip by taking or dropping
 * audio focus, starting or stopping call-state watching, and running the progress loop. On the
 * first play from idle it prepares the source, after first fetching a click result through
 * loadCampaign if none exists yet. The progress loop ticks every 100 ms until the played time
 * reaches the campaign minimum, then reports play status and stops. release nulls the shared
 * player field, and several callbacks guard against that.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.zenvitec.exoplayer2.VideoAdViewWrapper;
import com.zenvitec.exoplayer2.VideoCacheUtils;
import com.zenvitec.exoplayer2.VideoUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import org.json.JSONObject;

class CampaignPlayer {
    static final String TAG = CampaignPlayer.class.getName();

    /**
     * Base period for both polling loops: call-state polling runs at half of it (500 ms) and
     * progress updates at a tenth (100 ms).
     */
    private final int pollIntervalMs = 1000;
    /**
     * Passed with maxBufferMs to DefaultLoadControl, so the player aims to keep between 5 and 10
     * seconds of video buffered.
     */
    private final int minBufferMs = 5000;
    private final int maxBufferMs = 10000;
    private SimpleExoPlayer player;
    private VideoAdViewWrapper videoView;
    private MediaSource mediaSource;
    /**
     * Each handler is non-null only while its loop runs. The start methods use the null check to
     * avoid posting a second loop, and the stop methods clear the field again.
     */
    private Handler progressHandler = null;
    private Handler callStateHandler = null;
    private BuzzCampaign campaign = null;

    /**
     * Previous listener values, compared on each callback so the work runs only when play/pause or
     * the playback state actually changes.
     */
    private boolean wasPlayWhenReady = false;
    private int lastPlaybackState = ExoPlayer.STATE_IDLE;
    /**
     * Timestamp when the current buffering began, or 0 when the player is not buffering.
     */
    private int bufferingSince = 0;
    /**
     * shouldAutoPlay matches modes 1 and 2 explicitly. Every other value, including 3, takes its
     * Wi-Fi-only default branch.
     */
    private final int autoPlayNever = 1; // never autoplay
    private final int autoPlayScreenOn = 2; // autoplay while the screen is on
    private final int autoPlayWifiOnly = 3;
    private ClickTracker clickTracker;
    /**
     * Registered only while playing, so that a ringing or active call pauses the video.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            handleCallState(state);
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // A muted player ignores focus changes. Loss of focus, full or transient,
                    // pauses playback; a duck request halves the volume; regaining focus restores
                    // full volume.
                    if (!VideoUtils.isMuted(player)) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            pause();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            pause();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            player.setVolume(0.5f);
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            player.setVolume(1);
                        }
                    }
                }
            };

    CampaignPlayer(BuzzCampaign campaign) {
        // The ClickTracker built here answers every participation, landing-URL, minimum-time and
        // play-time question for this player.
        this.campaign = campaign;
        this.clickTracker = new ClickTracker(campaign);
    }

    private void handleCallState(int state) {
        switch (state) {
            // An idle call state does nothing, so playback does not resume on its own after a call
            // ends.
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                pause();
                break;
        }
    }

    /**
     * Delegates to the tracker. preparePlayback passes true for canPerformAction, and the
     * presenter's click handler passes false.
     */
    void loadCampaign(Context context, boolean canPerformAction, ClickTracker.ClickCallback callback) {
        clickTracker.performClick(context, canPerformAction, callback);
    }

    boolean isCampaignReady() {
        return clickTracker.isVisibleFinal();
    }

    String getClickUrl() {
        return clickTracker.getLandingUrl();
    }

    private SimpleExoPlayer createPlayer(Context context) {
        // Uses the 5–10 s buffer bounds above, with the library defaults for how much must be
        // buffered before playback starts or restarts.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultAllocator allocator = new DefaultAllocator(true, 16646144);
        DefaultLoadControl loadControl = new DefaultLoadControl(allocator,
                minBufferMs, maxBufferMs,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
        );
        return ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
    }

    void setVideoView(VideoAdViewWrapper videoView) {
        this.videoView = videoView;
    }

    VideoAdViewWrapper getVideoView() {
        return videoView;
    }

    SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * videoView must already be set, because the last step binds the player to it. The media
     * source may come back null, and canPlay and preparePlayback both check for that.
     */
    void initializePlayer(final Context context, String videoUrl, boolean startMuted) {
        Logger.debug(TAG, "initializePlayer");
        player = createPlayer(context);
        player.setVolume(startMuted ? 0f : 1f);
        mediaSource = createMediaSource(context, videoUrl);
        player.addListener(new ExoPlayer.EventListener() {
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
                // The listener can still fire after release has nulled the field.
                if (player == null) {
                    return;
                }

                if (playWhenReady != wasPlayWhenReady) {
                    // If buffering has lasted more than 3 seconds when play/pause flips, seeking 1
                    // ms back restarts loading. For example, buffering since 100 with a flip at
                    // 104 qualifies, because 104 > 103. If the flip is a pause, an error toast is
                    // shown as well.
                    if (bufferingSince > 0
                            && Utils.getCurrentTimestamp() > bufferingSince + 3 ) {      // buffering for more than 3 seconds
                        if (!playWhenReady) {
                            Toast.makeText(context, LocalString.localize("player_error_cannot_play"), Toast.LENGTH_SHORT).show();
                        }
                        player.seekTo(player.getCurrentPosition() - 1);     // back off 1ms
                    }

                    // Pausing drops focus, records the position reached, stops both loops and
                    // unregisters the call listener. A failure to unregister is only logged.
                    if (!playWhenReady) {
                        abandonAudioFocus(context);
                        clickTracker.trackPlayTime(player.getCurrentPosition());
                        stopProgressUpdates();
                        stopCallStatePolling();
                        try {
                            Utils.listenPhoneState(context, phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        } catch (RuntimeException exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        requestAudioFocus(context);
                        try {
                            // If the call listener cannot be registered, polling the call state
                            // every 500 ms takes its place.
                            Utils.listenPhoneState(context, phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        } catch (RuntimeException exception) {
                            startCallStatePolling();
                        }
                        startProgressUpdates();
                        // initializePlayer never prepares the source, so the first play from idle
                        // does it here.
                        if (player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
                            preparePlayback(context);
                        }
                    }
                }

                if (playbackState != lastPlaybackState) {
                    // A finished video records its final play time, and entering buffering stamps
                    // bufferingSince for the 3-second check above.
                    if (VideoUtils.isVideoFinished(player)) {
                        clickTracker.trackPlayTime(player.getCurrentPosition());
                    }

                    if (playbackState == ExoPlayer.STATE_BUFFERING) {
                        bufferingSince = Utils.getCurrentTimestamp();
                    } else {
                        bufferingSince = 0;
                    }
                }

                // This must run before wasPlayWhenReady is saved, because refreshView compares the
                // old value against the player's current one to detect a fresh start.
                refreshView();

                // Save the states
                wasPlayWhenReady = playWhenReady;
                lastPlaybackState = playbackState;
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The toast wording depends on connectivity. Playback is then paused and the
                // spinner hidden, so the view does not stay in a loading state.
                Logger.debug(TAG, "onPlayerError : " + error.getMessage());
                if (!Utils.isNetworkConnected(context)) {
                    Toast.makeText(context, LocalString.localize("network_error_cannot_play_retry"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, LocalString.localize("player_error_cannot_play"), Toast.LENGTH_SHORT).show();
                }
                pause();
                if (videoView != null) {
                    videoView.hideLoading();
                }
            }

            @Override
            public void onPositionDiscontinuity() {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });

        videoView.setPlayer(player);
    }

    /**
     * When the video can play, it either starts now or shows its controls. Otherwise the controls
     * are disabled, and a campaign that is dismissed with no click result here gets the
     * participated check image.
     */
    void onPlayerVisible(Context context, int autoPlayMode) {
        refreshView();
        if (this.canPlay(context)) {
            if (shouldAutoPlay(context, autoPlayMode)) {
                play();
            } else {
                videoView.showController();
            }
        } else {
            videoView.setUseController(false);
            if (!clickTracker.hasClickResult() && campaign.isDismissed()) {
                videoView.showParticipatedCheckImageView();
            }
        }
    }

    boolean canPlay(Context context) {
        // A dismissed campaign stays playable only if this tracker already holds a click result.
        return mediaSource != null
                && Utils.isNetworkConnected(context)
                && (clickTracker.hasClickResult() || !campaign.isDismissed());
    }

    void showPlaybackError(Context context) {
        // Tests canPlay's conditions in the same order and toasts for the first one that fails.
        // Nothing is shown when all of them pass.
        if (mediaSource == null) {
            Toast.makeText(context, LocalString.localize("network_error_cannot_play"), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isNetworkConnected(context)) {
            Toast.makeText(context, LocalString.localize("network_error_not_connected"), Toast.LENGTH_SHORT).show();
        } else if (!clickTracker.hasClickResult() && campaign.isDismissed()) {
            Toast.makeText(context, LocalString.localize("already_participated"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mode 1 never autoplays. Mode 2 needs the screen on and a player that has never left idle.
     * Any other mode also needs a network type of "wifi". For example, mode 3 on mobile data
     * returns false. Once playback has moved the saved state off idle, autoplay is not repeated.
     */
    private boolean shouldAutoPlay(Context context, int autoPlayMode) {
        boolean autoPlay = true;

        switch (autoPlayMode) {
            case autoPlayNever:                                     // Never autoplay
                autoPlay = false;
                break;
            case autoPlayScreenOn:                                  // Play while the screen is on
                if (!Utils.isScreenOn(context)) {
                    return false;
                }
                if (lastPlaybackState != ExoPlayer.STATE_IDLE) {
                    return false;
                }
                break;
            default:                                                // Autoplay only for Wifi
                if (!Utils.isScreenOn(context)) {
                    return false;
                }
                if (!Utils.getNetworkType(context).equals("wifi")) {
                    return false;
                }
                if (lastPlaybackState != ExoPlayer.STATE_IDLE) {
                    return false;
                }
        }

        return autoPlay;
    }

    /**
     * With no source, it toasts and pauses. With a click result, it prepares at once. Otherwise it
     * shows the spinner, fetches the click result first, and prepares only in onResult, where the
     * goto and replay buttons are also wired.
     */
    private void preparePlayback(final Context context) {
        if (mediaSource == null) {
            Toast.makeText(context, LocalString.localize("network_error_cannot_play"), Toast.LENGTH_SHORT).show();
            pause();
        } else if (clickTracker.hasClickResult()) {
            player.prepare(mediaSource);
        } else {
            if (videoView != null) {
                videoView.showLoading();
            }

            loadCampaign(context, true, new ClickTracker.ClickCallback() {
                @Override
                public void onResult(JSONObject result) {
                    // The player may have been released while the request was running.
                    if (player != null) {
                        player.prepare(mediaSource);
                    }

                    if (videoView != null) {

                        videoView.setOnGotoButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openLanding(getClickUrl());
                            }
                        });

                        videoView.setOnReplayButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                replay();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int resultCode, String message) {
                    // A result code of -1 neither toasts nor pauses. Any other failure shows its
                    // message, or a default text if the message is empty, and pauses.
                    if (resultCode != -1) {
                        if (Utils.isEmpty(message)) {
                            message = LocalString.localize("network_error_cannot_play_retry");
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        pause();
                    }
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

    private void startCallStatePolling() {
        if (callStateHandler == null) {
            // new Handler() binds to the calling thread's Looper, so the checker runs on that
            // thread.
            callStateHandler = new Handler();
            callStateHandler.post(callStateChecker);
        }
    }

    private final Runnable callStateChecker = new Runnable() {
        @Override
        public void run() {
            // The call state is read through the video view's application context. When no view is
            // attached, the loop stops rescheduling itself.
            if (videoView != null) {
                TelephonyManager manager = (TelephonyManager) videoView.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                int state = manager.getCallState();
                handleCallState(state);

                // This null check is what lets stopCallStatePolling end the loop, after it clears
                // the field.
                if (callStateHandler != null) {
                    callStateHandler.postDelayed(callStateChecker, pollIntervalMs / 2);
                }
            }
        }
    };

    private void stopCallStatePolling() {
        if (callStateHandler != null) {
            // Passing null removes every pending post, including an already scheduled next tick.
            callStateHandler.removeCallbacksAndMessages(null);
            callStateHandler = null;
        }
    }

    private void startProgressUpdates() {
        if (progressHandler == null) {
            progressHandler = new Handler();
            progressHandler.post(progressUpdater);
        }
    }

    private void stopProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick updates the reward bar first. A dismissed campaign stops the loop. A
            // completed reward records the play time, reports it once and stops. Otherwise the
            // next tick is scheduled 100 ms later.
            updateRewardProgress();

            if (campaign.isDismissed()) {
                stopProgressUpdates();
            } else if (isRewardComplete()) {
                clickTracker.trackPlayTime(player.getCurrentPosition());
                clickTracker.checkPlayStatus(new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // On success the campaign's points are updated, the campaign is removed
                        // from the locker, and the view is refreshed so that it shows the
                        // dismissed state.
                        BuzzLocker.getInstance().getCampaignPool().updatePoints(campaign);
                        // Once campaign is played & participated it should be removed
                        BuzzLocker.getInstance().removeCampaignWithoutUpdate(campaign.getId());
                        refreshView();
                    }

                    @Override
                    public void onError(int httpCode) {
                        refreshView();
                        if (videoView != null) {
                            Toast.makeText(videoView.getContext(), LocalString.localize("network_error_participate_failed"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The loop stops right after sending, so the status check goes out once per run.
                // replay starts the loop again.
                stopProgressUpdates();
            } else {
                if (progressHandler != null) {
                    progressHandler.postDelayed(progressUpdater, pollIntervalMs / 10);
                }
            }
        }
    };

    private void updateRewardProgress() {
        // Nothing can be drawn without both a player and a view.
        if (player == null || videoView == null) {
            return;
        }

        if (campaign.isDismissed()) {
            // A dismissed campaign shows a full bar and the check mark.
            videoView.setRewardProgress(VideoAdViewWrapper.REWARD_PROGRESSBAR_MAX);
            videoView.showIncentiveCheck();
            videoView.hideTimeLeftForRewardText();
        } else {
            int minimumTimeSec = clickTracker.getMinimumTime();
            // The bar targets one second less than the minimum, so it fills a second early. A
            // minimum of 1 or less hides the bar's progress and the countdown.
            minimumTimeSec -= 1;
            if (minimumTimeSec <= 0) {
                videoView.setRewardProgress(0);
                videoView.hideIncentiveCheck();
                videoView.hideTimeLeftForRewardText();
            } else {
                long positionMs = player.getCurrentPosition();
                // For a minimum of 11 s, the target is 10 s. At 5000 ms the bar is at half of
                // REWARD_PROGRESSBAR_MAX, and from 10000 ms on it is clamped to the max.
                float progressRatio = ((float) positionMs / (minimumTimeSec * 1000)) * VideoAdViewWrapper.REWARD_PROGRESSBAR_MAX;
                if (progressRatio > VideoAdViewWrapper.REWARD_PROGRESSBAR_MAX) {
                    progressRatio = VideoAdViewWrapper.REWARD_PROGRESSBAR_MAX;
                }

                videoView.setRewardProgress((int) progressRatio);

                // 남은 시간 표시
                long rewardTimeLeftSecond = clickTracker.getMinimumTime() - (positionMs / 1000);
                // The countdown uses the unadjusted minimum and whole elapsed seconds. With a
                // minimum of 11 at 5999 ms, it shows 11 − 5 = 6, formatted as "00:06", and it
                // never goes below zero.
                if (rewardTimeLeftSecond < 0) {
                    rewardTimeLeftSecond = 0;
                }
                String timeLeftString = DateUtils.formatElapsedTime(rewardTimeLeftSecond);
                videoView.hideIncentiveCheck();
                videoView.showTimeLeftForRewardText();
                videoView.setTimeLeftForRewardText(timeLeftString);
            }
        }
    }

    private boolean isRewardComplete() {
        // The position is rounded up to whole seconds, so with a minimum of 10 the reward
        // completes at 9001 ms. A minimum of 0 or less never completes.
        boolean completed = false;
        if (player != null) {
            long minimumTime = clickTracker.getMinimumTime();
            if (minimumTime > 0) {
                long playedSeconds = (long) Math.ceil(player.getCurrentPosition() / 1000f);  // round up to whole seconds
                completed = playedSeconds >= minimumTime;
            }
        }
        return completed;
    }

    // Opens the landing page in the campaign's preferred browser
    void openLanding(String url) {
        // Pauses the video before handing the URL to the locker.
        pause();
        BuzzLocker.getInstance().landing(url, campaign.getPreferredBrowser());
    }

    void switchVideoView(VideoAdViewWrapper videoView) {
        // The same player moves to the new wrapper only when it differs from the current one, and
        // the new view is then refreshed.
        if (player != null && this.videoView != videoView) {
            VideoAdViewWrapper.switchTargetViewWrapper(player, this.videoView, videoView);
            this.videoView = videoView;
            refreshView();
        }
    }

    void replay() {
        if (player != null) {
            // Restarts from zero and restarts the progress loop, which stops after the reward
            // check.
            player.seekTo(0);
            player.setPlayWhenReady(true);
            startProgressUpdates();
        }
    }

    private void refreshView() {
        // The controls hide only on a transition from paused to playing and show whenever playback
        // is paused. The spinner follows the buffering state.
        if (videoView != null && player != null) {
            updateRewardProgress();
            videoView.updateView();

            if (campaign.isDismissed()) {
                videoView.setDescriptionText(LocalString.localize("participate_completed"));
            }

            // Tap to play - hide controller
            if (!wasPlayWhenReady && player.getPlayWhenReady()) {
                videoView.hideController();
            } else if (!player.getPlayWhenReady()) {
                videoView.showController();
            }

            if (player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
                videoView.showLoading();
            } else {
                videoView.hideLoading();
            }
        }
    }

    private MediaSource createMediaSource(Context context, String videoUrl) {
        // The content type is inferred from the URI. HLS streams directly; other non-adaptive URLs
        // go through a cache data source. DASH and SmoothStreaming leave the source null, which
        // makes canPlay false.
        Uri uri = Uri.parse(videoUrl);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        String userAgent = Util.getUserAgent(context, context.getPackageName());
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent, bandwidthMeter);
        MediaSource mediaSource = null;
        switch (Util.inferContentType(uri)) {
            case C.TYPE_DASH:
                break;
            case C.TYPE_SS:
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, null, null);
                break;
            case C.TYPE_OTHER:
                CacheDataSourceFactory cacheDataSourceFactory = VideoCacheUtils.makeCacheDataSourceFactory(context, dataSourceFactory, true);
                mediaSource = new ExtractorMediaSource(uri, cacheDataSourceFactory, new DefaultExtractorsFactory(), null, null);
                break;
        }

        return mediaSource;
    }

    void pause() {
        // Only playWhenReady is changed here. The listener reacts to the flip with focus,
        // call-state and progress handling.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    void release() {
        // Records the final position, stops both loops, and uses the view's context to unregister
        // the call listener and drop focus, which is skipped when no view is attached. Later calls
        // do nothing once the player is null.
        if (player != null) {
            Logger.debug(TAG, "releasePlayer");
            clickTracker.trackPlayTime(player.getCurrentPosition());
            stopProgressUpdates();
            stopCallStatePolling();
            if (videoView != null) {
                try {
                    Utils.listenPhoneState(videoView.getContext(), phoneStateListener, PhoneStateListener.LISTEN_NONE);
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                }
                abandonAudioFocus(videoView.getContext());
            }

            player.release();
            player = null;
        }
    }

    boolean isParticipated() {
        return clickTracker.hasClickResult();
    }

    void detachVideoView(VideoAdViewWrapper videoView) {
        // Only the wrapper currently in use is unbound; any other wrapper is ignored.
        if (this.videoView == videoView) {
            this.videoView.setPlayer(null);
            this.setVideoView(null);
        }
    }

    private void requestAudioFocus(Context context) {
        // A muted player does not take audio focus; otherwise it requests full focus on the music
        // stream.
        if (player != null && !VideoUtils.isMuted(player)) {
            ((AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE))
                    .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus(Context context) {
        ((AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE))
                .abandonAudioFocus(audioFocusListener);
    }
}
