/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): the waterfall a load went through.
 */
package com.applovin.mediation;

import java.util.List;

public class MaxAdWaterfallInfo {

    private final String name;
    private final List<MaxNetworkResponseInfo> responses;
    private final long latencyMillis;

    public MaxAdWaterfallInfo(String name, List<MaxNetworkResponseInfo> responses, long latencyMillis) {
        this.name = name;
        this.responses = responses;
        this.latencyMillis = latencyMillis;
    }

    public String getName() {
        return name;
    }

    /**
     * Always "control" here, while the MAX SDK returns the waterfall's A/B test name.
     */
    public String getTestName() {
        return "control";
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return responses;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
