/*
 * Parses a strategy's JSON into fields and maps that other classes read through getters.
 * fromJsonString and fromJsonObject build a fresh object through readFields, which resets every
 * field from the JSON and falls back to defaults for missing keys. applyServerJson later merges
 * newer JSON onto the kept sourceJson and reads the result the same way. getMediationIds,
 * getMediationConfig and getMediationJson give the mediation view that CoreConfig uses to start
 * adapters and to report the configuration.
 */
package com.velvatra.core.strategy;

import com.velvatra.core.config.PlacementConfig;
import com.velvatra.core.config.StrategyDefaults;
import com.velvatra.core.config.SyncTask;
import com.velvatra.core.model.PlaceUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app strategy, parsed from the server's JSON (README, "Strategy format"): app settings
 * (app_st), placements (pls), mediation app configs (m_a_c), the real-time and TCP settings
 * (tcp_cfg), the custom rule it was fetched with (custom) and when it was saved (update_time).
 */
public class AppStrategy {

    /**
     * The top-level key names of the strategy JSON.
     */
    public static class Keys {
        public static final String APP_ST = "app_st";
        public static final String PLS = "pls";
        public static final String MAC = "m_a_c";
        public static final String TCP_CFG = "tcp_cfg";
        public static final String CUSTOM = "custom";
        public static final String UPDATE_TIME = "update_time";
    }

    public boolean local;
    /**
     * Defaults to one hour (3600000 ms), and readFields applies the same default when valid_ms is
     * missing.
     */
    public long validityMs = 3600000L;
    public long timeoutMs;
    public String extra;
    public int fillMode;
    public int loadMode;
    public int showMode;
    public int sdkType;
    public long lastUpdate;
    public String tag;
    public int mode;
    public long count;
    public String label;
    public long connectTimeoutMs;
    public long readTimeoutMs;
    public int retryCount;
    public String ssFilter;
    public int version;
    /**
     * Defaults to 30 minutes (1800000 ms), the same fallback readFields uses for refresh_ms.
     */
    public long refreshIntervalMs = 1800000L;
    public int enabledFlag;
    public int pullMode;
    public int retryMode;
    public StrategyDefaults defaults;

    public JSONObject sourceJson;
    public String strategyId;
    /**
     * -1 until readFields runs, and also when app_st has no type.
     */
    public int type = -1;
    public String tc;
    public String tpc;
    public String pk;
    public String pkId;
    public Map<String, Object> params;
    public Map<String, Object> customParams;
    public JSONObject mediationAppConfig = new JSONObject();
    public RealTimeConfig tcpConfig;
    /**
     * These maps are final and are refilled in place by readFields, so references held by callers
     * see the new contents.
     */
    public final ConcurrentHashMap<String, PlaceStrategy> placeStrategyMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, PlacementConfig> smartCacheMap = new ConcurrentHashMap<>();
    public Map<String, List<Integer>> eventFilterMap = new HashMap<>();
    public Map<String, List<Integer>> eventImmediateMap = new HashMap<>();
    public Map<String, List<Integer>> requestFilterMap = new HashMap<>();
    public Map<String, List<Integer>> requestImmediateMap = new HashMap<>();
    public boolean eventSendDisabled;
    public boolean requestSendDisabled;

    public static AppStrategy fromJsonString(String json) {
        try {
            // Malformed JSON, or any failure while parsing, gives null instead of an exception.
            return fromJsonObject(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public static AppStrategy fromJsonObject(JSONObject json) {
        // A null object gives null.
        if (json == null) return null;
        try {
            AppStrategy strategy = new AppStrategy();
            strategy.readFields(json);
            return strategy;
        } catch (Exception e) {
            return null;
        }
    }

    public final void readFields(JSONObject json) {
        // Kept so that applyServerJson can merge newer JSON onto it.
        sourceJson = json;
        JSONObject appSt = json.optJSONObject(Keys.APP_ST);
        // A missing app_st is read as an empty object, so every app setting takes its default.
        if (appSt == null) appSt = new JSONObject();
        strategyId = appSt.optString("st_id", "");
        type = appSt.optInt("type", -1);
        validityMs = appSt.optLong("valid_ms", 3600000L);
        timeoutMs = appSt.optLong("timeout_ms", 5000L);
        refreshIntervalMs = appSt.optLong("refresh_ms", 1800000L);
        ssFilter = appSt.optString("ss_filter", "");
        tc = appSt.optString("tc", "");
        tpc = appSt.optString("tpc", "");
        pk = appSt.optString("p_k", "");
        pkId = appSt.optString("p_k_i", "");
        params = toMap(appSt.optJSONObject("params"));
        eventFilterMap = toListMap(appSt.optJSONObject("tk_filter"));
        eventImmediateMap = toListMap(appSt.optJSONObject("tk_imm"));
        requestFilterMap = toListMap(appSt.optJSONObject("req_filter"));
        requestImmediateMap = toListMap(appSt.optJSONObject("req_imm"));
        // Example: tk_off 1 disables sending, while 0, 2 or a missing key leave it enabled.
        // req_off works the same way.
        eventSendDisabled = appSt.optInt("tk_off", 0) == 1;
        requestSendDisabled = appSt.optInt("req_off", 0) == 1;
        // Cleared before loading, so placements and cache configs from an earlier read do not
        // linger.
        smartCacheMap.clear();
        StrategyParser.loadSmartCacheConfigs(smartCacheMap, appSt.optJSONObject("smart_cache_cfg"));
        placeStrategyMap.clear();
        StrategyParser.loadPlacementsArray(placeStrategyMap, json.optJSONArray(Keys.PLS));
        JSONObject mac = json.optJSONObject(Keys.MAC);
        // A missing m_a_c becomes an empty object, so the mediation getters can iterate it without
        // a null check.
        mediationAppConfig = mac != null ? mac : new JSONObject();
        tcpConfig = RealTimeConfig.fromJson(json.optJSONObject(Keys.TCP_CFG));
        JSONObject custom = json.optJSONObject(Keys.CUSTOM);
        // Null when the JSON has no custom key, which is different from an empty map for an empty
        // custom object.
        customParams = custom != null ? toMap(custom) : null;
        lastUpdate = json.optLong(Keys.UPDATE_TIME, 0L);
    }

    /**
     * Updates this strategy in place from a newer server answer: everything but the placements,
     * smart cache, mediation and TCP parts, whose TCP changes go through
     * StrategyManager.updateRtTcpConfig.
     */
    public void applyServerJson(JSONObject json, JSONObject overlay) {
        if (json == null) return;
        // The server answer is merged onto the current source first, and the overlay is merged
        // onto that result second. readFields then replaces sourceJson with the final object.
        JSONObject merged = StrategyParser.mergeFilteredJson(sourceJson, json);
        readFields(StrategyParser.mergeFilteredJson(merged, overlay));
        StrategyManager.getInstance(null).updateRtTcpConfig(json);
    }

    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        // A null object gives an empty map.
        if (json == null) return map;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    public static Map<String, List<Integer>> toListMap(JSONObject json) {
        Map<String, List<Integer>> map = new HashMap<>();
        if (json == null) return map;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key whose value is not an array maps to an empty list, and an element that is not
            // a number reads as 0. Example: {"a": [1, "x"]} gives a: [1, 0].
            JSONArray arr = json.optJSONArray(key);
            List<Integer> list = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                list.add(arr.optInt(i));
            }
            map.put(key, list);
        }
        return map;
    }

    /** The mediation ids the strategy names, in the order they first appear: m_a_c, then units. */
    public List<Integer> getMediationIds() {
        List<Integer> ids = new ArrayList<>();
        // Keys that do not parse as integers are skipped through the caught NumberFormatException.
        Iterator<String> keys = mediationAppConfig.keys();
        while (keys.hasNext()) {
            try {
                Integer id = Integer.valueOf(keys.next());
                if (!ids.contains(id)) ids.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        // A TreeMap copy walks placements in placement-id order, so the result is the same on
        // every call. Unit ids of 0 or below and repeats are skipped. Example: m_a_c keys "3" and
        // "x", and units with ids 1, 3 and 0, give [3, 1].
        for (PlaceStrategy placement : new TreeMap<>(placeStrategyMap).values()) {
            for (PlaceUnit unit : placement.getUnits()) {
                if (unit.getMediationId() > 0 && !ids.contains(unit.getMediationId())) ids.add(unit.getMediationId());
            }
        }
        return ids;
    }

    /** The mediation's app config from m_a_c, or an empty object. */
    public JSONObject getMediationConfig(int mediationId) {
        // m_a_c is keyed by the id written as a decimal string.
        JSONObject config = mediationAppConfig.optJSONObject(String.valueOf(mediationId));
        return config != null ? config : new JSONObject();
    }

    /** The units of every placement, grouped by placement id: {"pl": [{"unit_id", "mediation_id"}]}. */
    public JSONObject getMediationJson() {
        JSONObject json = new JSONObject();
        try {
            // Placements come out in sorted id order. An exception partway through is swallowed,
            // and the entries built so far are returned.
            for (Map.Entry<String, PlaceStrategy> entry : new TreeMap<>(placeStrategyMap).entrySet()) {
                JSONArray units = new JSONArray();
                for (PlaceUnit unit : entry.getValue().getUnits()) {
                    units.put(new JSONObject().put("unit_id", unit.getUnitId()).put("mediation_id", unit.getMediationId()));
                }
                json.put(entry.getKey(), units);
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    public JSONObject getExtraJson() {
        // Returns the mediationAppConfig object itself, so changes made through it reach this
        // strategy.
        return mediationAppConfig;
    }

    public PlaceStrategy getPlaceStrategy(String placementId) {
        // ConcurrentHashMap.get throws on a null key, so a null id returns null here instead.
        return placementId != null ? placeStrategyMap.get(placementId) : null;
    }

    public SyncTask getConfigTask() {
        // Each call builds a new SyncTask for this strategy.
        return new SyncTask(this);
    }

    public long getRefreshConfig() {
        return refreshIntervalMs;
    }

    public boolean isLocal() {
        return local;
    }

    public long getUpdateTime() {
        return lastUpdate;
    }

    public void setUpdateTime(long time) {
        this.lastUpdate = time;
    }

    public long getValidityMs() {
        return validityMs;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public ConcurrentHashMap<String, PlaceStrategy> getPlaceStrategyMap() {
        return placeStrategyMap;
    }

    public ConcurrentHashMap<String, PlacementConfig> getSmartCacheMap() {
        return smartCacheMap;
    }

    public JSONObject getSourceJson() {
        return sourceJson;
    }

    public String getSsFilter() {
        return ssFilter;
    }

    public RealTimeConfig getTcpConfig() {
        return tcpConfig;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public int getType() {
        return type;
    }

    public String getTc() {
        return tc;
    }

    public String getTpc() {
        return tpc;
    }

    public String getPk() {
        return pk;
    }

    public String getPkId() {
        return pkId;
    }

    public Map<String, List<Integer>> getEventFilterMap() {
        return eventFilterMap;
    }

    public Map<String, List<Integer>> getEventImmediateMap() {
        return eventImmediateMap;
    }

    public Map<String, List<Integer>> getRequestFilterMap() {
        return requestFilterMap;
    }

    public Map<String, List<Integer>> getRequestImmediateMap() {
        return requestImmediateMap;
    }
}
