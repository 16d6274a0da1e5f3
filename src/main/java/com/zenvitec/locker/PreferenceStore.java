/*
 * Holds one process-wide SharedPreferences instance behind static helpers. init must run before
 * any getter or putter, and getPrefs throws a RuntimeException until it has. Later init calls are
 * ignored, even with a different name, because the first instance is kept. Writes use commit below
 * Gingerbread and the asynchronous apply otherwise.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class PreferenceStore {
    private static SharedPreferences prefs;

    public static void init(Context context, String prefsName, boolean multiProcess) {
        if (prefs == null) {
            if (prefsName != null) {
                // Multi-process mode is requested only on Honeycomb and later; otherwise, or when
                // not requested, the file is private.
                if (multiProcess && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                } else {
                    prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                }
            } else {
                // A null name throws only while no instance exists yet; once initialised, init
                // returns before checking the name.
                throw new NullPointerException("Prefs name may not be null");
            }
        }
    }

    public static SharedPreferences getPrefs() {
        if (prefs != null) {
            return prefs;
        } else {
            throw new RuntimeException("Prefs class not correctly instantiated please call Prefs.init(context, name) first");
        }
    }

    public static int getInt(String name, int defaultReturn) {
        return getPrefs().getInt(name, defaultReturn);
    }

    public static String getString(String name, String defaultReturn) {
        return getPrefs().getString(name, defaultReturn);
    }

    public static void putInt(String name, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(name, value);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void putString(String name, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(name, value);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
