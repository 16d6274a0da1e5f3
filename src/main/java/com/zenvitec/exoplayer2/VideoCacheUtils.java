package com.zenvitec.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class VideoCacheUtils {
    /**
     * All videos share one cache of at most 50 MB in the app's cache directory, the least recently
     * used data going first. A directory may hold only one SimpleCache, so it is made once.
     */
    private static final long MAX_CACHE_BYTES = 50L * 1024 * 1024;
    private static SimpleCache cache;

    /**
     * Wraps the upstream factory so played data is kept in the shared cache. With
     * ignoreCacheOnError, a cache that fails is skipped and the data read from upstream.
     */
    public static synchronized CacheDataSourceFactory makeCacheDataSourceFactory(Context context, DefaultDataSourceFactory upstreamFactory, boolean ignoreCacheOnError) {
        if (cache == null) {
            // The first caller's context picks the directory. Contexts passed later are not used
            // for it.
            cache = new SimpleCache(new File(context.getCacheDir(), "video_cache"), new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES));
        }
        // 0 sets no flags, so a cache error fails the read instead of falling back to upstream.
        int flags = ignoreCacheOnError ? CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR : 0;
        return new CacheDataSourceFactory(cache, upstreamFactory, flags);
    }
}
