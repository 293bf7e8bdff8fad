/*
 * An interstitial under format APP_OPEN that a caller shows into a container, and that starts a
 * one-time timeout check with each load.
 */
package com.velvatra.splash.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.interstitial.api.MCInterstitialAd;

import java.util.Map;

/**
 * An app open ad of one ad unit, shown into a container. A load still running after the timeout
 * (in seconds; 0 or less for none) is reported to the listener's onAdLoadTimeout.
 */
public class MCAppOpenAd extends MCInterstitialAd {

    public final int timeoutSeconds;
    /**
     * Kept here as well as in the wrapper, because the timeout callback exists only on this type.
     */
    public MCAppOpenAdListener listener;

    public MCAppOpenAd(Context context, String adUnitId, int timeoutSeconds) {
        super(context, adUnitId, MCAdFormat.APP_OPEN);
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setListener(MCAppOpenAdListener listener) {
        this.listener = listener;
        super.setListener(listener);
    }

    @Override
    public void loadAd() {
        super.loadAd();
        // The check runs once, on the main looper, timeoutSeconds after loadAd; a load that has
        // already ended, or a listener still unset, reports nothing. Example: 3 seconds checks
        // after 3000 ms, and the long multiplier keeps large values from overflowing an int.
        if (timeoutSeconds > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && wrapper.getStatus().isLoading()) {
                        listener.onAdLoadTimeout();
                    }
                }
            }, timeoutSeconds * 1000L);
        }
    }

    public void showAd(Activity activity, ViewGroup container, Map<String, Object> extra) {
        wrapper.showWithContainer(activity, container, extra);
    }
}
