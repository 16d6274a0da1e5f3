// Stand-in for the DU ad SDK's setup entry point: nothing to set up here.
package com.duapps.ad.base;

import android.content.Context;

public class DuAdNetwork {

    public static void init(Context context, String config) {
    }
}
