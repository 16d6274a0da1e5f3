package com.zenvitec.buzzscreen.migration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the main app is uninstalled or its data is cleared.
 */
class MainAppWatcher {

    interface MainAppStateListener {
        void onUninstalled();
        void onDataCleared();
    }

    static void watch(Context context, final String mainAppPackageName, final MainAppStateListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        // Package broadcasts carry package: URIs. Without this scheme the filter matches none of
        // them.
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The package name is the URI's scheme-specific part. Broadcasts for any other
                // package are ignored.
                if (!mainAppPackageName.equals(intent.getData().getSchemeSpecificPart())) {
                    return;
                }
                // Only the two filtered actions arrive, so anything that is not a full removal is
                // a data clear.
                if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
                    listener.onUninstalled();
                } else {
                    listener.onDataCleared();
                }
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }
}
