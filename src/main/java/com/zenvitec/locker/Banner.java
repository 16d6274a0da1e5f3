/*
 * Contract for a banner that builds its view for a placement.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.view.View;

public interface Banner {
    View makeView(Context context, String placement);
    String getBackgroundColor();
    void onDestroy();
}
