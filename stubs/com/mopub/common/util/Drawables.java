// Stand-in for the MoPub SDK's Drawables: no SDK assets here, so no drawable is made.
package com.mopub.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON;

    public Drawable createDrawable(Context context) {
        return null;
    }
}
