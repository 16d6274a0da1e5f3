package com.zenvitec.buzzscreen.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted key/value store behind {@link DataProvider}; init must run before any get, put or remove.
 */
class CacheStorage {
    private static SharedPreferences prefs;

    static void init(Context context, String name) {
        // A later call replaces the store with the named file's.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String get(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    static void put(String key, String value) {
        // commit writes synchronously, so the value is on disk when put returns.
        prefs.edit().putString(key, value).commit();
    }

    static void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
