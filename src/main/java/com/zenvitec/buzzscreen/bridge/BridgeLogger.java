/*
 * Passes debug, warning and error messages to android.util.Log only while the shared static
 * enabled flag is true; with its default of false, every call is dropped.
 */
package com.zenvitec.buzzscreen.bridge;

import android.util.Log;

class BridgeLogger {
    static boolean enabled = false;

    static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }
}
