// Stand-in for ExoPlayer 2's HlsMediaSource: only keeps its Uri and arguments; no decoding,
// no network.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class HlsMediaSource implements MediaSource {
    public interface EventListener {
    }

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, Handler eventHandler,
            EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
