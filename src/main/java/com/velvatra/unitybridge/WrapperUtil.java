/*
 * Builds the SDK's ad objects with Unity's current activity as context, so bridge callers pass
 * only the ad unit id, plus a timeout for app open ads or a format for banner views.
 */
package com.velvatra.unitybridge;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.reward.api.MCRewardedAd;
import com.velvatra.splash.api.MCAppOpenAd;

/**
 * Makes the SDK's ad objects for the Unity activity.
 */
public class WrapperUtil {

    public static MCInterstitialAd createMCInterstitialAd(String adUnitId) {
        return new MCInterstitialAd(Utils.getCurrentActivity(), adUnitId);
    }

    public static MCRewardedAd createMCRewardedAd(String adUnitId) {
        return new MCRewardedAd(Utils.getCurrentActivity(), adUnitId);
    }

    public static MCAppOpenAd createMCAppOpenAd(String adUnitId, int timeoutSeconds) {
        return new MCAppOpenAd(Utils.getCurrentActivity(), adUnitId, timeoutSeconds);
    }

    /**
     * MCAdView takes its context as the last argument, unlike the other constructors here.
     */
    public static MCAdView createMCAdView(String adUnitId, MCAdFormat format) {
        return new MCAdView(adUnitId, format, Utils.getCurrentActivity());
    }
}
