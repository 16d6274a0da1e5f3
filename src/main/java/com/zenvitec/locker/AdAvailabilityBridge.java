/*
 * Lets a WebView page call setAdAvailable from JavaScript to tell the listener an ad is ready;
 * both arguments are ignored, and a null listener makes the call a no-op.
 */
package com.zenvitec.locker;

import android.webkit.JavascriptInterface;

class AdAvailabilityBridge {

    AdAvailableListener listener = null;

    public AdAvailabilityBridge(AdAvailableListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void setAdAvailable(String clickUrl, String htmlTag) {
        if (listener != null)
            listener.onAdAvailable();
    }

    interface AdAvailableListener {
        void onAdAvailable();
    }
}
