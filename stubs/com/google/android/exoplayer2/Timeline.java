// Stand-in for ExoPlayer 2's Timeline: an empty value type passed to listeners; no decoding.
package com.google.android.exoplayer2;

public class Timeline {
}
