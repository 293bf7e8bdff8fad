/*
 * An immutable label and amount, serialized as two fields. A put that throws is swallowed, and the
 * object built so far is returned.
 */
package com.velvatra.core.model;

import org.json.JSONObject;

/**
 * The reward a rewarded ad granted, reported with tracking event 25.
 */
public class RewardResult {

    public final String label;
    public final int amount;

    public RewardResult(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("label", label);
            json.put("amount", amount);
        } catch (Exception ignored) {
        }
        return json;
    }
}
