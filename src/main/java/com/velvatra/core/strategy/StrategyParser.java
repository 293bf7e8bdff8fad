/*
 * Stateless helpers for strategy JSON. Some fill caller-owned concurrent maps with placement
 * strategies and smart-cache configs, and some shallow-merge one JSON object into another.
 * lookupByKey reads a primary map and then a fallback map.
 */
package com.velvatra.core.strategy;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvatra.core.config.PlacementConfig;

/**
 * 策略配置解析工具类，所有方法均为 public static，无状态。
 * 支持解析广告位策略列表，以及合并 JSON 配置。
 *
 */
public class StrategyParser {

    /**
     * Expects an object keyed by placement id. Non-object values and entries that PlaceStrategy
     * cannot parse are skipped. Existing entries are overwritten, never cleared, and each stored
     * strategy is marked with source type 2.
     */
    public static void loadPlacements(ConcurrentHashMap<String, PlaceStrategy> placements, JSONObject plsJson) {
        if (placements == null || plsJson == null) return;
        Iterator<String> keys = plsJson.keys();
        while (keys.hasNext()) {
            String placeId = keys.next();
            JSONObject entry = plsJson.optJSONObject(placeId);
            if (entry == null) continue;
            PlaceStrategy strategy = PlaceStrategy.fromJson(entry);
            if (strategy != null) {
                strategy.setSourceType(2);
                placements.put(placeId, strategy);
            }
        }
    }

    public static void loadSmartCacheConfigs(ConcurrentHashMap<String, PlacementConfig> configs, JSONObject cfgJson) {
        if (configs == null || cfgJson == null) return;
        // Same ids are replaced by putAll and all other existing entries stay.
        Map<String, PlacementConfig> parsed = PlacementConfig.parseMap(cfgJson);
        if (parsed != null) {
            configs.putAll(parsed);
        }
    }

    /**
     * The merge is shallow: a nested object in delta replaces the one in base wholesale. base is
     * modified in place. If a put throws, the keys merged so far are kept and base is returned.
     */
    public static JSONObject mergeJson(JSONObject base, JSONObject delta) {
        if (delta == null) return base;
        try {
            if (base == null) base = new JSONObject();
            Iterator<String> keys = delta.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                base.put(key, delta.get(key));
            }
        } catch (Throwable ignored) {
        }
        return base;
    }

    public static void loadPlacementsArray(ConcurrentHashMap<String, PlaceStrategy> placements, JSONArray arr) {
        if (placements == null || arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject entry = arr.optJSONObject(i);
            if (entry == null) continue;
            // optString returns "" for a missing pl_id, so such entries are skipped by the check
            // below.
            String placeId = entry.optString("pl_id");
            if (placeId == null || placeId.isEmpty()) continue;
            PlaceStrategy strategy = PlaceStrategy.fromJson(entry);
            if (strategy != null) {
                strategy.setSourceType(2);
                placements.put(placeId, strategy);
            }
        }
    }

    /**
     * 合并 JSON 对象，但跳过 "pls"、"smart_cache_cfg"、"m_a_c"、"tcp_cfg" 键。
     *
     * @param base  基础 JSON 对象
     * @param delta 增量 JSON 对象
     * @return 合并后的 JSON 对象（原对象被修改并返回）；出错时返回原 base
     */
    public static JSONObject mergeFilteredJson(JSONObject base, JSONObject delta) {
        if (delta == null) return base;
        try {
            JSONObject result = base != null ? base : new JSONObject();
            Iterator<String> keys = delta.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // These keys are left exactly as they are in base.
                if ("pls".equals(key) || "smart_cache_cfg".equals(key)
                        || "m_a_c".equals(key) || "tcp_cfg".equals(key)) continue;
                result.put(key, delta.get(key));
            }
            return result;
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * 泛型化的查询：先查 RT 缓存，未命中再查 fallback。
     *
     * @param key          缓存键
     * @param rtMap        RT 接口缓存（主缓存，优先查）
     * @param fallbackMap  兜底缓存
     * @return 命中的值，未命中返回 null
     */
    public static <T> T lookupByKey(String key, ConcurrentHashMap<String, T> rtMap,
                                    Map<String, T> fallbackMap) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, so a null key is
        // answered early. A null or missing value in rtMap falls through to fallbackMap.
        if (key == null) {
            return null;
        }
        if (rtMap != null) {
            T val = rtMap.get(key);
            if (val != null) {
                return val;
            }
        }
        if (fallbackMap != null) {
            return fallbackMap.get(key);
        }
        return null;
    }

}
