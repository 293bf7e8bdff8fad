/*
 * Builds one message string per ad call and hands it to Logger, so error lines always print and
 * the rest print only while debug logging is on.
 */
package com.velvatra.core.log;

import android.util.Log;

/**
 * Log of the public ad calls: one line per call with the ad unit, its format and the result.
 */
public class AdLogger {

    public static void log(String adId, String format, String action, String result, String extra, boolean isError) {
        // A null or empty extra adds nothing, e.g. format "banner", id "u1", action "load", result
        // "ok" gives "banner u1 load: ok".
        String msg = format + " " + adId + " " + action + ": " + result + (extra == null || extra.isEmpty() ? "" : " " + extra);
        if (isError) {
            Logger.error("api", msg);
        } else {
            Logger.debug("api", msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        // A throwable's stack trace goes on a new line after the message; without one the message
        // goes out alone.
        Logger.error(tag, t == null ? msg : msg + "\n" + Log.getStackTraceString(t));
    }
}
