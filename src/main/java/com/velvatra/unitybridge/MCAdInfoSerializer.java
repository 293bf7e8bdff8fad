package com.velvatra.unitybridge;

import android.text.TextUtils;
import android.util.Log;

import com.velvatra.core.api.JsonUtils;
import com.velvatra.core.api.MCAdInfo;

import org.json.JSONObject;

/**
 * Serializes MCAdInfo to JSON for Unity.
 * Uses MCAdInfo.toString() to get the base JSON,
 * then adds high-priority Unity-specific fields on top.
 */
public class MCAdInfoSerializer {
    private static final String TAG = "MCAdInfoSerializer";

    /**
     * info must not be null: toString is guarded below, but the getters in step 3 run outside any
     * try and would throw.
     */
    public static JSONObject serialize(MCAdInfo info, String adUnitId) {
        // Step 1: Use MCAdInfo.toString() as the base
        JSONObject result = new JSONObject();
        // If toString is empty or not valid JSON, result stays an empty object and only the step 3
        // fields appear.
        try {
            String infoStr = info.toString();
            if (!TextUtils.isEmpty(infoStr)) {
                result = new JSONObject(infoStr);
            }
        } catch (Throwable ignored) {
        }
        if (MCUnityPlugin.isVerboseLoggingEnabled()) Log.d(TAG, "[Step1] toString result: " + result.toString());

        // Step 2: Parse originILRD and extract its fields into the result
        try {
            String originIrld = result.optString("origin_irld", "");
            if (!TextUtils.isEmpty(originIrld)) {
                // Add originILRD string
                JsonUtils.putString(result, "originILRD", originIrld);
                // Parse and expand nested ILRD fields
                JSONObject ilrdObj = new JSONObject(originIrld);
                String creativeId = ilrdObj.optString("creativeId");
                String dspName = ilrdObj.optString("dspName");
                JSONObject waterfallInfo = ilrdObj.optJSONObject("waterfallInfo");
                JsonUtils.putString(result, "creativeId", TextUtils.isEmpty(creativeId) ? "" : creativeId);
                JsonUtils.putString(result, "dspName", TextUtils.isEmpty(dspName) ? "" : dspName);
                // Copy the waterfallInfo object to the top level
                JsonUtils.putJSONObject(result, "waterfallInfo", waterfallInfo);

            } else {
                JsonUtils.putString(result, "originILRD","");
            }
        } catch (Throwable ignored) {
            // A non-JSON origin_irld lands here after originILRD was already set, so it is reset
            // to "". No creativeId or dspName is written in that case.
            JsonUtils.putString(result, "originILRD","");
        }

        // Step 3: Add Unity-specific high-priority fields (override/add on top)
        JsonUtils.putString(result, "adUnitId", adUnitId);
        JsonUtils.putString(result, "mediationId", String.valueOf(info.getMediationId()));
        JsonUtils.putString(result, "mediationPlacementId", info.getMediationPlacementId());
        JsonUtils.putString(result, "adFormat", info.getFormat() != null ? info.getFormat().getLabel() : "");

        JsonUtils.putString(result, "networkName", info.getNetworkFirmName());
        JsonUtils.putString(result, "networkPlacement", info.getNetworkPlacementId());
        JsonUtils.putString(result, "placement", !TextUtils.isEmpty(info.getScenarioId()) ? info.getScenarioId() : "");
        // Revenue is sent as text, not a number, so 0.0015 becomes "0.0015".
        JsonUtils.putString(result, "revenue", String.valueOf(info.getRevenue()));
        JsonUtils.putString(result, "revenuePrecision", info.getRevenuePrecision());
        JsonUtils.putString(result, "country", info.getCountry());
        JsonUtils.putString(result, "currency", info.getCurrency());

        if (MCUnityPlugin.isVerboseLoggingEnabled())  Log.d(TAG, "[Final] serialize result: " + result.toString());
        return result;
    }
}
