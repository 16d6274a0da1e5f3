package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Sends a value written in this process to the SDK's other processes, whose MultipleProcesses
 * receivers store it in their own Preferences (key, type and value extras, as ExtrasDebugReceiver
 * reads them).
 */
class ConfigSync {

    static void putString(Context context, String key, String value) {
        // The value travels in an extra named by the key itself. The key and type extras tell the
        // receiver how to read it back.
        send(context, key, "string", new Intent().putExtra(key, value));
    }

    static void putInt(Context context, String key, int value) {
        send(context, key, "int", new Intent().putExtra(key, value));
    }

    static void putBoolean(Context context, String key, boolean value) {
        send(context, key, "bool", new Intent().putExtra(key, value));
    }

    private static void send(Context context, String key, String type, Intent extras) {
        // Sends one broadcast per other process, and nothing when there is none. This process's
        // own Preferences are not written here.
        for (Intent intent : ProcessHelper.getReceiverIntentsForOthers(context)) {
            intent.putExtras(extras);
            intent.putExtra("key", key);
            intent.putExtra("type", type);
            context.sendBroadcast(intent);
        }
    }
}
