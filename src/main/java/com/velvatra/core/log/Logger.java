/*
 * Every tag gets the "velvatra_" prefix. The debug check reads CoreConfig on each call, so a
 * change of the debug flag takes effect on the next line logged.
 */
package com.velvatra.core.log;

import android.util.Log;

import com.velvatra.core.sdk.CoreConfig;

/**
 * SDK log: debug lines only while VELVATRA.setLogDebug(true) is on; warnings and errors always.
 */
public class Logger {

    /**
     * log and d are plain aliases of debug and share its gate.
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (CoreConfig.getInstance().isLogDebug()) {
            Log.d("velvatra_" + tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w("velvatra_" + tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e("velvatra_" + tag, msg);
    }
}
