// Stand-in for ExoPlayer 2's DefaultRenderersFactory: only keeps its context; no decoding.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
