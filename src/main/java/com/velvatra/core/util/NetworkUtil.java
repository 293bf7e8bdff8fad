/*
 * Reports whether a connection is up and reads typed values from loosely typed maps. Every failure
 * becomes false, null or 0 instead of an exception.
 */
package com.velvatra.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

/**
 * Network state, and typed reads from the maps that cross the plug-in boundary.
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getString(Map<String, Object> map, String key) {
        Object v = map != null ? map.get(key) : null;
        // A null map or a missing key gives null; any other value is turned into text with
        // toString.
        return v != null ? v.toString() : null;
    }

    public static double getDouble(Map<String, Object> map, String key) {
        Object v = map != null ? map.get(key) : null;
        try {
            // Numbers convert directly and text is parsed, so "2.5" gives 2.5. A missing key
            // becomes the text "null", which fails to parse and gives 0.
            return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLong(Map<String, Object> map, String key) {
        Object v = map != null ? map.get(key) : null;
        try {
            // A Double 12.7 is truncated to 12, but the text "12.7" fails Long.parseLong and gives
            // 0.
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
        } catch (Exception e) {
            return 0;
        }
    }
}
