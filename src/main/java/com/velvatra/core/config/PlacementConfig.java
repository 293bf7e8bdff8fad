/*
 * Parses the per-format smart cache settings into one PlacementConfig per key. Instances are plain
 * holders read through getters, and only a switch of 1 counts as enabled.
 */
package com.velvatra.core.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The smart cache settings of one format (smart_cache_cfg, keyed by format key): the switch, the
 * minimum and maximum number of ready ads, and the placements to cache.
 */
public class PlacementConfig {

    public int sw;
    public int minCache;
    public int maxCache;
    public final List<String> placementIds = new ArrayList<>();

    public static Map<String, PlacementConfig> parseMap(JSONObject json) {
        Map<String, PlacementConfig> map = new HashMap<>();
        // A null object yields an empty map, never null.
        if (json == null) return map;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = json.optJSONObject(key);
            // Keys whose value is not a JSON object are skipped.
            if (item == null) continue;
            PlacementConfig config = new PlacementConfig();
            config.sw = item.optInt("sw", 0);
            config.minCache = item.optInt("min", 1);
            // max defaults to the parsed min, so {"min":2} gives min 2 and max 2, and an empty
            // object gives 1 and 1.
            config.maxCache = item.optInt("max", config.minCache);
            JSONArray ids = item.optJSONArray("pl_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                // Entries that are not strings, such as numbers, are kept in their text form.
                config.placementIds.add(ids.optString(i));
            }
            map.put(key, config);
        }
        return map;
    }

    public int getSwitch() {
        return sw;
    }

    public boolean isEnabled() {
        return sw == 1;
    }

    public int getMinCache() {
        return minCache;
    }

    public int getMaxCache() {
        return maxCache;
    }

    public List<String> getPlacementIds() {
        return placementIds;
    }
}
