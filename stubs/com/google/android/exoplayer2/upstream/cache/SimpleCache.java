// Stand-in for ExoPlayer 2's SimpleCache: only keeps its directory and evictor; nothing is
// written.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public class SimpleCache {
    private final File cacheDir;
    private final LeastRecentlyUsedCacheEvictor evictor;

    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
    }
}
