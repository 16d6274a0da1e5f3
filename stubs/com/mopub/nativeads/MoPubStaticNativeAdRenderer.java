// Stand-in for the MoPub SDK's MoPubStaticNativeAdRenderer: holds nothing, renders nothing.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
