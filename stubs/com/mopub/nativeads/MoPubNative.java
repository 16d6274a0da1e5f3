// Stand-in for the MoPub SDK's MoPubNative: no network here, every request answers no fill
// through the listener's onNativeFail, posted on the main Looper.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void makeRequest() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL));
    }

    public void destroy() {
    }
}
