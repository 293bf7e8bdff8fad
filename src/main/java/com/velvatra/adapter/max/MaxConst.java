/*
 * Shared MAX state: the fixed mediation id and name, and the AppLovin instance that the adapter
 * publishes once MAX has started.
 */
package com.velvatra.adapter.max;

import com.applovin.sdk.AppLovinSdk;
import com.velvatra.core.ad.Constants;

/**
 * The MAX mediation's id and its started SDK.
 */
public class MaxConst {

    public static final int MEDIATION_ID = Constants.MEDIATION_MAX;
    public static final String NETWORK_NAME = "MAX";

    /**
     * Null until MAX's init callback sets it; volatile so that write is visible to other threads.
     */
    public static volatile AppLovinSdk sdk;

    /** The country MAX's configuration gives, or "" before MAX has started. */
    public static String getCountryCode() {
        // Read once, so the null check and the calls use the same instance.
        AppLovinSdk current = sdk;
        return current != null && current.getConfiguration() != null ? current.getConfiguration().getCountryCode() : "";
    }
}
