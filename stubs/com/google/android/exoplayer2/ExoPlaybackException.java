// Stand-in for ExoPlayer 2's ExoPlaybackException: a plain exception type; the stand-in player
// never raises it since there is no decoding.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
}
