/*
 * Holds a placement's load request and serializes it for the request endpoint. typeId and
 * timestamp go out as the strings they were set to, and units as one prebuilt string.
 */
package com.velvatra.core.model;

import org.json.JSONObject;

/**
 * One ad load request of a placement, for the ad request endpoint; typeId is the request type
 * (1, a load of the placement's waterfall).
 */
public class AdRequest {

    public String placementId;
    public String typeId;
    public int formatId;
    public String units;
    public String timestamp;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A put that throws ends the filling early; the object built so far is still returned.
        try {
            json.put("pl_id", placementId);
            json.put("type", typeId);
            json.put("format_id", formatId);
            json.put("units", units);
            json.put("ts", timestamp);
        } catch (Exception ignored) {
        }
        return json;
    }
}
