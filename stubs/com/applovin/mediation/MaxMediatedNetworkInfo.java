/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): a mediated network.
 */
package com.applovin.mediation;

/**
 * Fixed values here, while the MAX SDK reports each mediated network's own.
 */
public class MaxMediatedNetworkInfo {

    public String getName() {
        return "AppLovin";
    }

    public String getAdapterClassName() {
        return "com.applovin.mediation.ads";
    }

    public String getAdapterVersion() {
        return "stand-in";
    }

    public String getSdkVersion() {
        return "stand-in";
    }
}
