/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): what every ad of the
 * plain stand-in network does. A load fills after AppLovinSdk.DELAY_MS; an ad unit whose id
 * contains "nofill" never fills, one whose id contains "slow" fills after SLOW_MS. A show fires
 * displayed, revenue, the reward where there is one, and hidden, in that order.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class StandInAd implements MaxAd {

    static final long SLOW_MS = 3000;
    static final int NO_FILL = 204;
    static final int NOT_READY = -23;

    final String adUnitId;
    final MaxAdFormat format;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<String, String> extras = new HashMap<>();
    final Map<String, Object> localExtras = new HashMap<>();
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    boolean ready;

    StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    /** onFill runs before the listener hears of the fill. */
    void load(final Runnable onFill) {
        final long delay = adUnitId.contains("slow") ? SLOW_MS : AppLovinSdk.DELAY_MS;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no listener the load is dropped and the ad never becomes ready, whereas the
                // MAX SDK loads regardless.
                if (listener == null) {
                    return;
                }
                if (adUnitId.contains("nofill")) {
                    MaxError error = new MaxError(NO_FILL, "No Fill", null);
                    MaxNetworkResponseInfo response = new MaxNetworkResponseInfo(MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                            new MaxMediatedNetworkInfo(), new Bundle(), error, delay);
                    listener.onAdLoadFailed(adUnitId, new MaxError(NO_FILL, "No Fill",
                            new MaxAdWaterfallInfo(adUnitId, Collections.singletonList(response), delay)));
                    return;
                }
                ready = true;
                if (onFill != null) onFill.run();
                listener.onAdLoaded(StandInAd.this);
            }
        }, delay);
    }

    /**
     * Nothing appears on screen here, while the MAX SDK shows the ad fullscreen between displayed
     * and hidden.
     */
    void show(final MaxReward reward) {
        if (!ready) {
            listener.onAdDisplayFailed(this, new MaxError(NOT_READY, "The ad is not ready", null));
            return;
        }
        ready = false;
        listener.onAdDisplayed(this);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (revenueListener != null) revenueListener.onAdRevenuePaid(StandInAd.this);
                if (reward != null) ((MaxRewardedAdListener) listener).onUserRewarded(StandInAd.this, reward);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdHidden(StandInAd.this);
                    }
                }, AppLovinSdk.DELAY_MS);
            }
        }, AppLovinSdk.DELAY_MS);
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getNetworkName() {
        return "AppLovin";
    }

    @Override
    public String getNetworkPlacement() {
        return "applovin-" + adUnitId;
    }

    @Override
    public String getCreativeId() {
        return "creative-" + adUnitId;
    }
}
