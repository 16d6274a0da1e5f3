/*
 * Global on/off switch for logging: each level forwards to android.util.Log only while enabled is
 * true. It starts false, so nothing is logged until setEnabled(true) is called.
 */
package com.zenvitec.locker;

import android.util.Log;

class Logger {
    static boolean enabled = false;

    static void setEnabled(boolean flag) {
        enabled = flag;
    }


    static void verbose(String tag, String message) {
        if (enabled) Log.v(tag, message);
    }

    static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    static void info(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    static void warn(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    static void error(String tag, String message) {
        if (enabled) Log.e(tag, message);
    }
}
