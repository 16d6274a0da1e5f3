// Stand-in for ExoPlayer 2's TrackGroupArray: an empty value type passed to listeners; no decoding.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
