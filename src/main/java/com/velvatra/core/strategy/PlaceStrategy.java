/*
 * Turns one placement's JSON object into a PlaceStrategy. Callers read its public fields either
 * directly or through the getters, and the waterfall keeps the order of the JSON units array.
 */
package com.velvatra.core.strategy;

import com.velvatra.core.model.PlaceUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A placement of the strategy: its format id, cache size, banner refresh time and the waterfall
 * of units, in the order they are tried.
 */
public class PlaceStrategy {

    public String placementId;
    public int format;
    public int cacheNum;
    public long refreshTime;
    /**
     * Every parsed placement starts with 1 here; only setSourceType changes it, and getSource
     * reads it back.
     */
    public int sourceType = 1;
    public final List<PlaceUnit> units = new ArrayList<>();

    public static PlaceStrategy fromJson(JSONObject json) {
        if (json == null) return null;
        PlaceStrategy strategy = new PlaceStrategy();
        strategy.placementId = json.optString("pl_id");
        // Absent keys fall back to defaults: format -1, cache_num 1 and refresh_ms 0, while a
        // missing pl_id gives an empty string.
        strategy.format = json.optInt("format", -1);
        strategy.cacheNum = json.optInt("cache_num", 1);
        strategy.refreshTime = json.optLong("refresh_ms", 0L);
        JSONArray units = json.optJSONArray("units");
        // A missing units array leaves the list empty, and entries that are not objects are
        // skipped, so the list can be shorter than the array.
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            if (unit != null) {
                strategy.units.add(PlaceUnit.fromJson(unit));
            }
        }
        return strategy;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSource() {
        return sourceType;
    }

    public List<PlaceUnit> getUnits() {
        return units;
    }

    public int getFormat() {
        return format;
    }

    public int getCacheNum() {
        return cacheNum;
    }

    public long getRefreshTime() {
        return refreshTime;
    }
}
