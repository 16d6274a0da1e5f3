// Stand-in for the DU ad SDK's DuAdListener: the load/click callbacks the project implements.
package com.duapps.ad;

public interface DuAdListener {
    void onError(DuNativeAd nativeAd, AdError error);

    void onAdLoaded(DuNativeAd nativeAd);

    void onClick(DuNativeAd nativeAd);
}
