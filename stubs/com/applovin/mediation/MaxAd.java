/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): an ad that filled.
 */
package com.applovin.mediation;

/**
 * Lacks the MAX SDK's revenue, placement and waterfall getters.
 */
public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getCreativeId();
}
