// Stand-in for the MoPub SDK's NativeAd: never produced here since every load answers no fill;
// it has no content and its view calls do nothing.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    public Object getBaseNativeAd() {
        return null;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
    }

    public void prepare(View view) {
    }

    public void clear(View view) {
    }

    public void destroy() {
    }
}
