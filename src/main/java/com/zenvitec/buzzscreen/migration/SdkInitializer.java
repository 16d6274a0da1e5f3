package com.zenvitec.buzzscreen.migration;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenvitec.buzzscreen.bridge.DataStorage;

/**
 * Registers the bridge's receiver for the partner's removal or data clearing at run time, so that
 * the synced keys are cleared while the app runs whatever the manifest's receivers are given.
 */
class SdkInitializer {

    static void initialize(Context context, String clientName) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        filter.addDataScheme("package");
        // Without the package data scheme set above, the filter would match no package broadcast.
        // Nothing here unregisters this receiver.
        context.registerReceiver(new DataStorage.DataStorageReceiver(), filter, Context.RECEIVER_EXPORTED);
        Log.d(clientName, "bridge initialized");
    }
}
