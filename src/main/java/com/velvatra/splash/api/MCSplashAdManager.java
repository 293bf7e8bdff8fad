/*
 * Runs the shared smart cache cycle for format APP_OPEN, creating MCAppOpenAd objects that carry
 * the current fetch timeout and show into a caller's container.
 */
package com.velvatra.splash.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.interstitial.api.MCInterstitialAdManager;

import java.util.Map;

/**
 * The smart cache of app open ads, as MCInterstitialAdManager keeps interstitials; its ads are
 * shown into a container, and a load outlasting the fetch timeout is reported.
 */
public class MCSplashAdManager extends MCInterstitialAdManager {

    public static MCSplashAdManager instance;

    /** Seconds; 0 or less for none. */
    public int fetchTimeout;

    public static synchronized MCSplashAdManager getInstance() {
        if (instance == null) {
            instance = new MCSplashAdManager();
        }
        return instance;
    }

    protected MCSplashAdManager() {
        super(MCAdFormat.APP_OPEN);
    }

    public void setListener(MCSplashAdManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Read when each ad is created, so only ads made after this call get the new timeout.
     */
    public void setFetchTimeout(int seconds) {
        this.fetchTimeout = seconds;
    }

    public void show(Activity activity, ViewGroup container) {
        show(activity, container, null);
    }

    /**
     * Widens the inherited protected method to public, so apps can pass both a container and
     * extra.
     */
    @Override
    public void show(Activity activity, ViewGroup container, Map<String, Object> extra) {
        super.show(activity, container, extra);
    }

    @Override
    protected MCInterstitialAd createAd(Context context, String placementId, Forwarder forwarder) {
        MCAppOpenAd ad = new MCAppOpenAd(context, placementId, fetchTimeout);
        // The cast always holds, as Forwarder implements MCAppOpenAdListener; timeouts reach the
        // app only if its listener is an app open listener.
        ad.setListener((MCAppOpenAdListener) forwarder);
        ad.setRevenueListener(forwarder);
        return ad;
    }
}
