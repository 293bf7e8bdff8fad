/*
 * Copies a Bundle's entries into a new JSONObject; a null Bundle gives an empty one.
 */
package com.velvatra.core.api;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * A Bundle as JSON.
 */
public class BundleUtils {

    public static JSONObject toJSONObject(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) return json;
        for (String key : bundle.keySet()) {
            // JSONObject.wrap turns arrays, collections and maps into JSON types, so nested values
            // stay readable.
            JsonUtils.put(json, key, JSONObject.wrap(bundle.get(key)));
        }
        return json;
    }
}
