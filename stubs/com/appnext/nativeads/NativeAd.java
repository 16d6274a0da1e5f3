// Stand-in for the Appnext SDK's NativeAd: no network here, every load answers no fill through
// the listener's onError, posted on the main Looper; getters return null.
package com.appnext.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.appnext.core.AppnextError;

public class NativeAd {

    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(NativeAdRequest request) {
        final NativeAdListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onError(this, new AppnextError("No Ads")));
        }
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdDescription() {
        return null;
    }

    public String getCTAText() {
        return null;
    }

    public String getIconURL() {
        return null;
    }

    public String getWideImageURL() {
        return null;
    }

    public void registerClickableViews(View view) {
    }

    public void setNativeAdView(NativeAdView view) {
    }

    public void destroy() {
        listener = null;
    }
}
