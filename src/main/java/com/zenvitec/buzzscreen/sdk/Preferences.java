package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's process-wide SharedPreferences; init must run before any get or put.
 */
class Preferences {
    private static SharedPreferences prefs;

    static void init(Context context) {
        // The file name is fixed, so every init opens the same store. A later init only replaces
        // the reference.
        prefs = context.getSharedPreferences("BuzzScreen", Context.MODE_PRIVATE);
    }

    static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    static void putInt(String key, int value) {
        // apply returns before the disk write. The new value is visible in this process at once.
        prefs.edit().putInt(key, value).apply();
    }

    static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The storeValue overloads write only to this process's store.
     */
    static void storeValue(String key, String value) {
        putString(key, value);
    }

    static void storeValue(String key, int value) {
        putInt(key, value);
    }

    static void storeValue(String key, boolean value) {
        putBoolean(key, value);
    }
}
