/*
 * Serializes the bid price as a single "price" field through AdTrackingInfo.putDouble.
 */
package com.velvatra.core.model;

import org.json.JSONObject;

/**
 * The price of a bid that won or lost, reported with tracking events 22 and 23.
 */
public class BidResult {

    public double price;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        AdTrackingInfo.putDouble(json, "price", price);
        return json;
    }
}
