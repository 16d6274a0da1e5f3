// Stand-in for ExoPlayer 2's ExtractorMediaSource: only keeps its Uri and arguments; no decoding,
// no network.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;

public class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
    }

    private final Uri uri;
    private final CacheDataSourceFactory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, CacheDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
