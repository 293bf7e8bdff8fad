/*
 * Collects network and device fields for requests from the Android framework and the default
 * locale, reading them fresh on each call. Any field the app named in its denied list is removed.
 */
package com.velvatra.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.velvatra.core.sdk.CoreConfig;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device fields sent with requests, without those the app denied.
 */
public class DeviceInfo {

    /** The active network's type, e.g. "wifi", or "none". */
    public static String getNetworkVersion() {
        try {
            Context context = CoreConfig.getInstance().getContext();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A type name such as "WIFI" becomes "wifi"; no active network, or one that is not
            // connected, gives "none".
            return info != null && info.isConnected() ? info.getTypeName().toLowerCase(Locale.ROOT) : "none";
        } catch (Throwable t) {
            return "none";
        }
    }

    /** The deny block: the names of the device fields the app does not allow to be sent. */
    public static JSONArray buildDenyInfo(String[] denied) {
        JSONArray array = new JSONArray();
        if (denied != null) {
            // Names are copied in order, duplicates included, and a null array gives an empty one.
            for (String field : denied) array.put(field);
        }
        return array;
    }

    public static JSONObject build(String[] denied) {
        JSONObject device = new JSONObject();
        try {
            device.put("os", "android");
            device.put("os_ver", Build.VERSION.RELEASE);
            device.put("model", Build.MODEL);
            device.put("brand", Build.BRAND);
            device.put("language", Locale.getDefault().getLanguage());
            device.put("country", Locale.getDefault().getCountry());
            if (denied != null) {
                // Removal runs after all fields are set, so a denied name such as "model" drops
                // that key; a name that matches no key changes nothing.
                for (String field : denied) device.remove(field);
            }
        } catch (Exception ignored) {
        }
        return device;
    }
}
