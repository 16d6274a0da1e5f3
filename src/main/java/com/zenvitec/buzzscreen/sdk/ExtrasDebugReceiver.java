/*
 * Writes one preference from a broadcast. The "key" extra names both the preference and the extra
 * that holds its value, and the "type" extra, one of "string", "int" or "bool", picks how that
 * value is read; any other type is ignored.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ExtrasDebugReceiver extends BroadcastReceiver {
    private static final String TAG = ExtrasDebugReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive");
        String key = intent.getStringExtra("key");
        if (key == null) {
            return;
        }
        Logger.debug(TAG, String.format("Received Key: %s", key));
        String type = intent.getStringExtra("type");
        if (type == null) {
            return;
        }
        Logger.debug(TAG, String.format("Received Type: %s", type));
        if (type.equals("string")) {
            // A missing string value stores nothing, whereas a missing int or bool below is stored
            // as 0 or false.
            String value = intent.getStringExtra(key);
            if (value == null) {
                return;
            }
            Preferences.storeValue(key, value);
            Logger.debug(TAG, String.format("Received Value: %s", value));
        } else if (type.equals("int")) {
            int value = intent.getIntExtra(key, 0);
            Preferences.storeValue(key, value);
            Logger.debug(TAG, String.format("Received Value: %d", value));
        } else if (type.equals("bool")) {
            boolean value = intent.getBooleanExtra(key, false);
            Preferences.storeValue(key, value);
            Logger.debug(TAG, String.format("Received Value: %b", value));
        }
    }
}
