/*
 * Built by fromJson from one waterfall entry of the strategy JSON.
 */
package com.velvatra.core.model;

import org.json.JSONObject;

/**
 * One ad unit of a placement's waterfall: the network's unit id, the mediation that serves it and
 * its expected eCPM.
 */
public class PlaceUnit {

    public String unitId;
    public int mediationId;
    public double ecpm;

    public static PlaceUnit fromJson(JSONObject json) {
        PlaceUnit unit = new PlaceUnit();
        unit.unitId = json.optString("unit_id");
        // Missing keys fall back to defaults: unit_id to an empty string, mediation_id to -1 and
        // ecpm to 0, so a partial entry still yields a unit.
        unit.mediationId = json.optInt("mediation_id", -1);
        unit.ecpm = json.optDouble("ecpm", 0);
        return unit;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getMediationId() {
        return mediationId;
    }
}
