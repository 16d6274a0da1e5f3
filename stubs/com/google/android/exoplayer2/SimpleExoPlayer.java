// Stand-in for ExoPlayer 2's SimpleExoPlayer: keeps play state, volume and a position that moves
// with the clock while playing, and tells its listeners; no decoding, no network.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    // Every prepared source is taken to be a 30 second 1280x720 video.
    private static final long MEDIA_DURATION_MS = 30_000;
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;

    private final Handler handler;
    private final Runnable endCheck = this::checkEnded;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    // Events raised while listeners are being told are queued and delivered after, in order.
    private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
    private boolean dispatching;
    private VideoListener videoListener;

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    // The position was positionMs at clock time positionTimeMs; it advances from there while playing.
    private long positionMs;
    private long positionTimeMs;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void clearVideoListener(VideoListener listener) {
        if (videoListener == listener) {
            videoListener = null;
        }
    }

    public void prepare(MediaSource mediaSource) {
        durationMs = MEDIA_DURATION_MS;
        positionMs = 0;
        positionTimeMs = SystemClock.elapsedRealtime();
        // Goes to READY at once, without the BUFFERING state that ExoPlayer passes through while
        // loading.
        update(playWhenReady, STATE_READY);
        // Size and first frame are reported right away, on this call, rather than after a frame
        // has been decoded and rendered as in ExoPlayer.
        dispatch(() -> {
            VideoListener listener = videoListener;
            if (listener != null) {
                listener.onVideoSizeChanged(VIDEO_WIDTH, VIDEO_HEIGHT, 0, 1f);
                listener.onRenderedFirstFrame();
            }
        });
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, playbackState);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getCurrentPosition() {
        if (!isAdvancing()) {
            return positionMs;
        }
        return Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - positionTimeMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    public void seekTo(long positionMs) {
        long target = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        positionTimeMs = SystemClock.elapsedRealtime();
        dispatch(() -> {
            for (EventListener listener : listeners) {
                listener.onPositionDiscontinuity();
            }
        });
        // Seeking back from the end makes the media ready to play again.
        update(playWhenReady, playbackState == STATE_ENDED ? STATE_READY : playbackState);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void release() {
        freezePosition();
        handler.removeCallbacks(endCheck);
        playbackState = STATE_IDLE;
        listeners.clear();
        pendingEvents.clear();
        videoListener = null;
    }

    private boolean isAdvancing() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void freezePosition() {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    /** Applies a new play intent and state, re-arms the end check and tells listeners of a change. */
    private void update(boolean newPlayWhenReady, int newState) {
        freezePosition();
        boolean changed = newPlayWhenReady != playWhenReady || newState != playbackState;
        playWhenReady = newPlayWhenReady;
        playbackState = newState;
        handler.removeCallbacks(endCheck);
        if (isAdvancing()) {
            handler.postDelayed(endCheck, durationMs - positionMs);
        }
        if (changed) {
            final boolean reportedPlayWhenReady = playWhenReady;
            final int reportedState = playbackState;
            dispatch(() -> {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
                }
            });
        }
    }

    private void checkEnded() {
        if (!isAdvancing()) {
            return;
        }
        long position = getCurrentPosition();
        if (position >= durationMs) {
            update(playWhenReady, STATE_ENDED);
        } else {
            handler.postDelayed(endCheck, durationMs - position);
        }
    }

    private void dispatch(Runnable event) {
        pendingEvents.add(event);
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            Runnable next;
            while ((next = pendingEvents.poll()) != null) {
                next.run();
            }
        } finally {
            dispatching = false;
        }
    }
}
