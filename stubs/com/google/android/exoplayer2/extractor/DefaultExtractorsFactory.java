// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: nothing is extracted; no decoding.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
