// Stand-in for the Appnext SDK's NativeAdView: a plain container layout with no ad behaviour.
package com.appnext.nativeads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }
}
