/*
 * Static checks on an ExoPlayer's state: whether playback finished and whether volume is zero.
 */
package com.zenvitec.exoplayer2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class VideoUtils {
    public static boolean isVideoFinished(ExoPlayer player) {
        // Needs both the ended state and a position at or past the duration.
        return (player.getPlaybackState() == ExoPlayer.STATE_ENDED &&
                player.getCurrentPosition() >= player.getDuration());
    }

    public static boolean isMuted(SimpleExoPlayer player) {
        return player.getVolume() == 0;
    }
}
