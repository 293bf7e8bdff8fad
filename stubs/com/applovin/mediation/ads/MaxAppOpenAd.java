/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): an app open ad.
 */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;

/**
 * Unlike the MAX SDK's class, this one is a subclass of MaxInterstitialAd.
 */
public class MaxAppOpenAd extends MaxInterstitialAd {

    public MaxAppOpenAd(String adUnitId, Context context) {
        super(new StandInAd(adUnitId, MaxAdFormat.APP_OPEN));
    }
}
