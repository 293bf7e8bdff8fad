/*
 * Static helpers that write into JSONObjects without throwing and turn JSON objects into plain
 * maps.
 */
package com.velvatra.core.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the plug-ins: puts that never throw, and conversions to maps.
 */
public class JsonUtils {

    public static void putString(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    public static void putBoolean(JSONObject json, String key, boolean value) {
        put(json, key, value);
    }

    public static void putJSONObject(JSONObject json, String key, JSONObject value) {
        put(json, key, value);
    }

    public static void putJsonArray(JSONObject json, String key, JSONArray value) {
        put(json, key, value);
    }

    /**
     * A JSONException, such as one for a NaN or infinite number, is swallowed, and the object
     * stays as it was.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Any failure, malformed or null text alike, returns fallback, which may itself be null.
     */
    public static JSONObject jsonObjectFromJsonString(String text, JSONObject fallback) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * optString makes every value text: numbers and booleans in their JSON form, nested objects
     * and arrays as JSON text.
     */
    public static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    /**
     * Unlike jsonObjectFromJsonString, bad text throws here. Values keep their JSON types, so
     * nested objects stay JSONObject and JSON null stays JSONObject.NULL.
     */
    public static Map<String, Object> toStringObjectMap(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
