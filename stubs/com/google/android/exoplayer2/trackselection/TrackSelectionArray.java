// Stand-in for ExoPlayer 2's TrackSelectionArray: an empty value type passed to listeners; no decoding.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
