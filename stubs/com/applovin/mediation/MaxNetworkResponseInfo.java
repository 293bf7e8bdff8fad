/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): one network's answer in a waterfall.
 */
package com.applovin.mediation;

import android.os.Bundle;

public class MaxNetworkResponseInfo {

    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    private final AdLoadState state;
    private final MaxMediatedNetworkInfo network;
    private final Bundle credentials;
    private final MaxError error;
    private final long latencyMillis;

    public MaxNetworkResponseInfo(AdLoadState state, MaxMediatedNetworkInfo network, Bundle credentials, MaxError error, long latencyMillis) {
        this.state = state;
        this.network = network;
        this.credentials = credentials;
        this.error = error;
        this.latencyMillis = latencyMillis;
    }

    public AdLoadState getAdLoadState() {
        return state;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() {
        return network;
    }

    public Bundle getCredentials() {
        return credentials;
    }

    /**
     * Always false here, while the MAX SDK reports whether this network answered through bidding.
     */
    public boolean isBidding() {
        return false;
    }

    public MaxError getError() {
        return error;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
