/*
 * Data of one loaded ad, filled in field by field by whoever reports it, and read through getters
 * or as JSON. The revenue precision, country and impression text start empty and currency starts
 * as USD, while ids, names and format stay null until set.
 */
package com.velvatra.core.api;

import org.json.JSONObject;

/**
 * A loaded ad: its format and ad unit, the mediation and unit that filled it, the network, the
 * placement it was shown for, and its revenue. toString gives it as JSON.
 */
public class MCAdInfo {

    public MCAdFormat format;
    public String adUnitId;
    public int mediationId;
    public String mediationPlacementId;
    public String networkFirmName;
    public String networkPlacementId;
    public String scenarioId;
    public double revenue;
    public String revenuePrecision = "";
    public String country = "";
    public String currency = "USD";
    /** The network's own impression data as JSON text (creativeId, dspName ...). */
    public String originIlrd = "";

    public MCAdFormat getFormat() {
        return format;
    }

    public int getMediationId() {
        return mediationId;
    }

    public String getMediationPlacementId() {
        return mediationPlacementId;
    }

    public String getNetworkFirmName() {
        return networkFirmName;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // The keys follow the plug-in JSON: placement holds scenarioId and origin_irld holds the
        // impression text. The format is written as its label, or as empty when unset.
        JSONObject json = new JSONObject();
        try {
            // org.json leaves out a key whose value is null, so unset ids and names are simply
            // missing.
            json.put("ad_unit_id", adUnitId);
            json.put("format", format != null ? format.getLabel() : "");
            json.put("mediation_id", mediationId);
            json.put("mediation_placement_id", mediationPlacementId);
            json.put("network", networkFirmName);
            json.put("network_placement", networkPlacementId);
            json.put("placement", scenarioId);
            // A NaN or infinite revenue makes put throw, and the catch then leaves this key and
            // every later one out. For example, revenue NaN gives JSON without revenue, precision,
            // country, currency or origin_irld.
            json.put("revenue", revenue);
            json.put("revenue_precision", revenuePrecision);
            json.put("country", country);
            json.put("currency", currency);
            json.put("origin_irld", originIlrd);
        } catch (Exception ignored) {
        }
        return json.toString();
    }
}
