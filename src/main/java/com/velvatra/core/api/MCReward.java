/*
 * Immutable label and amount of a granted reward. BaseAdapter records both in tracking and passes
 * the reward to rewarded-ad listeners.
 */
package com.velvatra.core.api;

/**
 * What a rewarded ad granted.
 */
public class MCReward {

    public final String label;
    public final int amount;

    public MCReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
