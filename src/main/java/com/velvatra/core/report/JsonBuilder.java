/*
 * Both requests' bodies start from buildBaseObject, which reads CoreConfig on each call, so every
 * body reflects the user, channel and deny setting current at send time. toJsonObject turns a
 * parameter map into a JSON value for request fields.
 */
package com.velvatra.core.report;

import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.util.DeviceInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * The fields every request body starts with: the API method, SDK version, time, the user and
 * channel the app set, and the device fields it did not deny.
 */
public class JsonBuilder {

    public static JSONObject buildBaseObject(int method) {
        CoreConfig config = CoreConfig.getInstance();
        JSONObject object = new JSONObject();
        // A put that throws leaves the remaining fields out, but the object is still returned.
        try {
            // api_ver is a fixed string, while method is the int that the request passes in.
            object.put("api_ver", "1.0");
            object.put("method", method);
            object.put("sdk_ver", VELVATRA.getSDKVersionName());
            object.put("ts", System.currentTimeMillis());
            object.put("user_id", config.getUserId());
            object.put("channel", config.getChannel());
            object.put("sub_channel", config.getSubChannel());
            object.put("device", DeviceInfo.build(config.getDenyConfig()));
        } catch (Exception ignored) {
        }
        return object;
    }

    /** The map as a JSON object, or null for a null map. */
    public static JSONObject toJsonObject(Map<String, Object> map) {
        return map != null ? new JSONObject(map) : null;
    }
}
