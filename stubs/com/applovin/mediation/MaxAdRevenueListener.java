/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): a paid impression.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
