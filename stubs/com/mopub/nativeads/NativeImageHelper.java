// Stand-in for the MoPub SDK's NativeImageHelper: no network here, so no image is loaded.
package com.mopub.nativeads;

import android.widget.ImageView;

public class NativeImageHelper {

    public static void loadImageView(String url, ImageView imageView) {
    }
}
