/*
 * Reads and writes single values in named private SharedPreferences files, opening the file again
 * on every call.
 */
package com.velvatra.core.util;

import android.content.Context;

/**
 * SharedPreferences access by file name and key; a null context reads the default and writes
 * nothing.
 */
public class PrefsUtil {

    public static String getString(Context context, String file, String key, String def) {
        if (context == null) return def;
        // A key stored with a different type makes getString throw a ClassCastException.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static long getLong(Context context, String file, String key, long def) {
        if (context == null) return def;
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, def);
    }

    public static void saveString(Context context, String file, String key, String value) {
        if (context == null) return;
        // apply updates memory at once and writes the file in the background, so a read right
        // afterwards already sees the new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void saveLong(Context context, String file, String key, long value) {
        if (context == null) return;
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
