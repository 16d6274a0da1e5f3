// Stand-in for the DU ad SDK's DuNativeAd: no network here, every load answers no fill through
// the listener's onError, posted on the main Looper; getters return null.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DuNativeAd {

    private DuAdListener listener;

    public DuNativeAd(Context context, int placementId) {
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final DuAdListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onError(this, new AdError("no fill")));
        }
    }

    public String getTitle() {
        return null;
    }

    public String getShortDesc() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }
}
