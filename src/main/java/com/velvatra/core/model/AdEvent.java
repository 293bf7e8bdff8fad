/*
 * Holds one ad event's fields and turns them into the JSON record the tracking endpoint takes.
 * buildReport fills the fields shared by all tracking types for a type given by the caller. toJson
 * derives that type from typeId and adds the format id. tid is the only field with a setter; the
 * others are public and set directly.
 */
package com.velvatra.core.model;

import org.json.JSONObject;

/**
 * An ad event for the tracking endpoint. typeId is its tracking type (4 show, 21 session ...),
 * adType the format id of the ad it belongs to.
 */
public class AdEvent {

    public String typeId;
    public String adType;
    public String adPlacementId;
    public int mediationId;
    public String mediationPlacementId;
    public String networkName;
    public int adsourceId;
    public double preEcpm;
    public String serverPrice;
    public String extra;
    public String trackId;
    public String tid;
    /** The app event of tracking type 29 (AdTrackingManager.trackAdEvent). */
    public int adEvent;

    public String getTypeId() {
        return typeId;
    }

    public String getAdType() {
        return adType;
    }

    public String getAdPlacementId() {
        return adPlacementId;
    }

    public int getMediationId() {
        return mediationId;
    }

    public String getMediationPlacementId() {
        return mediationPlacementId;
    }

    public int getAdsourceId() {
        return adsourceId;
    }

    public double getPreEcpm() {
        return preEcpm;
    }

    public String getServerPrice() {
        return serverPrice;
    }

    public String getExtra() {
        return extra;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * The fields every tracking type carries.
     */
    public JSONObject buildReport(int tkType) {
        JSONObject json = new JSONObject();
        // A put that throws stops the remaining puts, and the fields added so far are still
        // returned.
        try {
            json.put("tk_type", tkType);
            // ts is the time the report is built, not the time the event happened.
            json.put("ts", System.currentTimeMillis());
            json.put("pl_id", adPlacementId);
            json.put("ad_type", adType);
            // mediation_id is left out when it is 0 or negative, and ad_event when it is 0, so
            // unset ints never reach the report.
            if (mediationId > 0) json.put("mediation_id", mediationId);
            json.put("mediation_pl_id", mediationPlacementId);
            json.put("network", networkName);
            json.put("track_id", trackId);
            json.put("tid", tid);
            if (adEvent != 0) json.put("ad_event", adEvent);
            AdTrackingInfo.putDouble(json, "pre_ecpm", preEcpm);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * The stored record: the report of this event's type, tagged with the format it was sent for.
     */
    public JSONObject toJson(int formatId) {
        int tkType;
        try {
            // A typeId that is null or not an integer, e.g. "abc", becomes tk_type -1 instead of
            // failing.
            tkType = Integer.parseInt(typeId);
        } catch (Exception e) {
            tkType = -1;
        }
        JSONObject json = buildReport(tkType);
        try {
            // format_id is put after buildReport, so the same event can be stored under the format
            // it was sent for.
            json.put("format_id", formatId);
        } catch (Exception ignored) {
        }
        return json;
    }
}
