// Stand-in for the Appnext SDK's NativeAdListener: a callback base class whose methods do nothing.
package com.appnext.nativeads;

import com.appnext.core.AppnextError;

public class NativeAdListener {

    public void onAdLoaded(NativeAd nativeAd) {
    }

    public void onAdClicked(NativeAd nativeAd) {
    }

    public void adImpression(NativeAd nativeAd) {
    }

    public void onError(NativeAd nativeAd, AppnextError error) {
    }
}
