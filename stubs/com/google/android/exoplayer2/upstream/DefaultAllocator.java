// Stand-in for ExoPlayer 2's DefaultAllocator: only keeps its settings; nothing is allocated.
package com.google.android.exoplayer2.upstream;

public class DefaultAllocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }
}
