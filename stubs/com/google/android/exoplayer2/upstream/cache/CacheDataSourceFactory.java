// Stand-in for ExoPlayer 2's CacheDataSourceFactory: only keeps the factory it wraps; nothing is
// cached, no network.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class CacheDataSourceFactory {
    private final DefaultDataSourceFactory upstreamFactory;

    public CacheDataSourceFactory(DefaultDataSourceFactory upstreamFactory) {
        this.upstreamFactory = upstreamFactory;
    }
}
