// Stand-in for ExoPlayer 2's DefaultTrackSelector: there are no tracks to select; no decoding.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
