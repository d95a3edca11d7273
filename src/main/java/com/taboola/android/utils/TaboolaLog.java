/*
 * Thin wrappers that send a tagged message to Android's Log at error, warning or debug level.
 */
package com.taboola.android.utils;

import android.util.Log;

public final class TaboolaLog {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
