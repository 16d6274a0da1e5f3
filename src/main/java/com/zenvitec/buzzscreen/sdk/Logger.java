package com.zenvitec.buzzscreen.sdk;

import android.util.Log;

/**
 * The SDK's log; every level is a no-op until enabled is set.
 */
class Logger {
    /**
     * Static and off by default. Set it before logging to see the debug and warn output.
     */
    static boolean enabled = false;

    static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    static void d(String tag, String message) {
        debug(tag, message);
    }

    static void log(String tag, String message) {
        debug(tag, message);
    }

    static void warn(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }
}
