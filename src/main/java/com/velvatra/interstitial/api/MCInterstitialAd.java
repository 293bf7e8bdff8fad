/*
 * Gives the app one ad unit's interstitial by holding a single AdWrapper and passing every call
 * straight to it: listeners and parameter maps first, then loadAd, then isReady or
 * checkStatusInfo, then showAd.
 */
package com.velvatra.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.velvatra.core.ad.AdWrapper;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;

import java.util.Map;

/**
 * An interstitial ad of one ad unit (a placement of the strategy).
 */
public class MCInterstitialAd {

    /**
     * Public so the smart cache can show through showWithContainer with a container; its status
     * carries the loading flag and the ad info list that the cache reads.
     */
    public final AdWrapper wrapper;

    public MCInterstitialAd(Context context, String adUnitId) {
        this(context, adUnitId, MCAdFormat.INTERSTITIAL);
    }

    /**
     * For subclasses that reuse this delegation under another format, such as rewarded or app
     * open.
     */
    protected MCInterstitialAd(Context context, String adUnitId, MCAdFormat format) {
        this.wrapper = new AdWrapper(context, adUnitId, format);
    }

    public void setListener(MCAdListener listener) {
        wrapper.setAdListener(listener);
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        wrapper.setRevenueListener(listener);
    }

    public void setAdExListener(MCAdExListener listener) {
        wrapper.setAdExListener(listener);
    }

    /** Extra parameters for the network's ad, sent with each load. */
    public void setExtraParameter(Map<String, String> extra) {
        wrapper.setCustomParams(extra);
    }

    /** Local extra parameters for the network's ad, sent with each load. */
    public void setLoadExtraParameter(Map<String, Object> extra) {
        wrapper.setExtraParams(extra);
    }

    public void loadAd() {
        wrapper.load();
    }

    public boolean isReady() {
        return wrapper.isReady();
    }

    public MCAdStatusInfo checkStatusInfo() {
        return wrapper.getStatus();
    }

    /** extra: extra_placement_scenario_id (the placement) and extra_custom_data. */
    public void showAd(Activity activity, Map<String, Object> extra) {
        // Always passes a null container; MCAppOpenAd adds the overload that takes one.
        wrapper.showWithContainer(activity, null, extra);
    }
}
