// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: only keeps its arguments; no network.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory {
    private final Context context;
    private final String userAgent;
    private final DefaultBandwidthMeter bandwidthMeter;

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.context = context;
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
    }
}
