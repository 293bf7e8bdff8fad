/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): a rewarded ad; its
 * reward is the network's: 10 coins.
 */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;

public class MaxRewardedAd extends MaxInterstitialAd {

    private MaxRewardedAd(String adUnitId) {
        super(new StandInAd(adUnitId, MaxAdFormat.REWARDED));
    }

    /**
     * A new ad on every call, while the MAX SDK returns one shared instance per ad unit id.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        return new MaxRewardedAd(adUnitId);
    }

    @Override
    public void showAd(String placement, String customData) {
        ad.show(new MaxReward("coins", 10));
    }
}
