// Stand-in for ExoPlayer 2's MediaSource: marks what a player can be prepared with; no decoding.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
