/*
 * An interstitial under format REWARDED; its setListener takes the rewarded listener so the reward
 * callbacks have a receiver, and all work stays in the wrapper.
 */
package com.velvatra.reward.api;

import android.content.Context;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.interstitial.api.MCInterstitialAd;

/**
 * A rewarded ad of one ad unit; its listener also hears of the reward.
 */
public class MCRewardedAd extends MCInterstitialAd {

    public MCRewardedAd(Context context, String adUnitId) {
        super(context, adUnitId, MCAdFormat.REWARDED);
    }

    public void setListener(MCRewardedAdListener listener) {
        super.setListener(listener);
    }
}
