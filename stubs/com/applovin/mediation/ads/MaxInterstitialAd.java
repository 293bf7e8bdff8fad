/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): an interstitial ad.
 */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {

    final StandInAd ad;

    public MaxInterstitialAd(String adUnitId, Context context) {
        this(new StandInAd(adUnitId, MaxAdFormat.INTERSTITIAL));
    }

    MaxInterstitialAd(StandInAd ad) {
        this.ad = ad;
    }

    public void setListener(MaxAdListener listener) {
        ad.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        ad.revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        ad.extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        ad.localExtras.put(key, value);
    }

    public void loadAd() {
        ad.load(null);
    }

    public boolean isReady() {
        return ad.ready;
    }

    public void showAd(String placement, String customData) {
        ad.show(null);
    }

    /**
     * Only clears ready here, so a pending load still calls the listener, while a destroyed MAX
     * SDK ad sends no more callbacks.
     */
    public void destroy() {
        ad.ready = false;
    }
}
