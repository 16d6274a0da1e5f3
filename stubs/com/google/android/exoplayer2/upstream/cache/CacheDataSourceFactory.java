// Stand-in for ExoPlayer 2's CacheDataSourceFactory: only keeps the cache, the factory it wraps
// and the flags; nothing is cached, no network.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class CacheDataSourceFactory {
    private final SimpleCache cache;
    private final DefaultDataSourceFactory upstreamFactory;
    private final int flags;

    public CacheDataSourceFactory(SimpleCache cache, DefaultDataSourceFactory upstreamFactory, int flags) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.flags = flags;
    }
}
