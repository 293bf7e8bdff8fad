/*
 * Runs the same fill, refill and show cycle for format REWARDED; only the singleton, the listener
 * type and the ads it creates differ.
 */
package com.velvatra.reward.api;

import android.content.Context;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.interstitial.api.MCInterstitialAdManager;

/**
 * The smart cache of rewarded ads, as MCInterstitialAdManager keeps interstitials.
 */
public class MCRewardAdManager extends MCInterstitialAdManager {

    public static MCRewardAdManager instance;

    public static synchronized MCRewardAdManager getInstance() {
        if (instance == null) {
            instance = new MCRewardAdManager();
        }
        return instance;
    }

    protected MCRewardAdManager() {
        super(MCAdFormat.REWARDED);
    }

    public void setListener(MCRewardAdManagerListener listener) {
        this.listener = listener;
    }

    @Override
    protected MCInterstitialAd createAd(Context context, String placementId, Forwarder forwarder) {
        MCRewardedAd ad = new MCRewardedAd(context, placementId);
        // The cast always holds, as Forwarder implements MCRewardedAdListener, so reward events
        // reach the manager's listener.
        ad.setListener((MCRewardedAdListener) forwarder);
        ad.setRevenueListener(forwarder);
        return ad;
    }
}
