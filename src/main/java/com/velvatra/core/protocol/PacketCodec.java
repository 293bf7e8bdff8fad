/*
 * Turns a frame's text into a JSONObject; malformed text throws JSONException to the caller.
 */
package com.velvatra.core.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON packet a data frame carries.
 */
public class PacketCodec {

    public static JSONObject parse(String text) throws JSONException {
        return new JSONObject(text);
    }
}
