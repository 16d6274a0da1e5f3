// Stand-in for ExoPlayer 2's LeastRecentlyUsedCacheEvictor: only keeps its size limit.
package com.google.android.exoplayer2.upstream.cache;

public class LeastRecentlyUsedCacheEvictor {
    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }
}
