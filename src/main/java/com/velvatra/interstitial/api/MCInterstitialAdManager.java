/*
 * Keeps a pool of preloaded full-screen ads per format, with one singleton per subclass. A load or
 * refill first asks StrategyManager for a strategy, then switches to the main thread and tops the
 * pool up from the format's PlacementConfig. Each new ad gets a Forwarder that relays its events
 * and reports back through loadEnded. The ad list and the pending count are guarded by this
 * object's monitor, and onAdLoadFinished fires when the last started load of a round ends. Showing
 * takes the ready ad with the highest reported revenue.
 */
package com.velvatra.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.config.PlacementConfig;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.reward.api.MCRewardedAdListener;
import com.velvatra.splash.api.MCAppOpenAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The smart cache of interstitials: it keeps ads of the placements that the strategy's
 * smart_cache_cfg lists for its format ready, between the minimum and maximum cache while the
 * format's switch is on. load() fills the cache up to its maximum; after a show, and on each
 * refresh of the strategy's refresh config, it is filled again once fewer than the minimum are
 * ready or loading, leaving out placements whose auto load the app disabled. The ads are the
 * SDK's own ad objects; their events reach the listener, with onAdLoadFinished after each round.
 */
public class MCInterstitialAdManager {

    /**
     * Created on the first getInstance with format INTERSTITIAL; MCRewardAdManager and
     * MCSplashAdManager keep their own instance fields.
     */
    public static MCInterstitialAdManager instance;

    public final MCAdFormat format;
    /**
     * The format id as a decimal string, used as the key for both the strategy request and the
     * smart cache config.
     */
    public final String formatKey;
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Grows in topUp; an ad leaves only when its load fails or after it is hidden, so loaded ads
     * that are never shown stay.
     */
    public final List<MCInterstitialAd> cache = new ArrayList<>();
    /**
     * Both maps only grow: putAll adds keys, a repeated key takes the new value, and each new ad
     * receives them in topUp.
     */
    public final Map<String, String> extra = new HashMap<>();
    public final Map<String, Object> loadExtra = new HashMap<>();
    public MCAdListener listener;
    /**
     * Loads started by topUp that have not yet ended; it never goes below 0.
     */
    public int pending;
    public boolean registered;
    public final Runnable refill = new Runnable() {
        @Override
        public void run() {
            // Whatever thread the refresh controller runs this on, fill starts from the main
            // looper.
            main.post(new Runnable() {
                @Override
                public void run() {
                    fill(false);
                }
            });
        }
    };

    public static synchronized MCInterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new MCInterstitialAdManager(MCAdFormat.INTERSTITIAL);
        }
        return instance;
    }

    protected MCInterstitialAdManager(MCAdFormat format) {
        this.format = format;
        this.formatKey = String.valueOf(format.getId());
    }

    public void setListener(MCInterstitialAdManagerListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(Map<String, String> extra) {
        if (extra != null) this.extra.putAll(extra);
    }

    public void setLoadExtraParameter(Map<String, Object> extra) {
        if (extra != null) this.loadExtra.putAll(extra);
    }

    public void load() {
        fill(true);
    }

    public boolean isReady() {
        return readyAd() != null;
    }

    public void show(Activity activity) {
        show(activity, null, null);
    }

    public void show(Activity activity, Map<String, Object> extra) {
        show(activity, null, extra);
    }

    /** Shows the ready ad that pays most, with the custom data of extra (extra_custom_data). */
    protected void show(Activity activity, ViewGroup container, Map<String, Object> extra) {
        MCInterstitialAd ad = readyAd();
        if (ad == null) {
            if (listener != null) {
                MCAdInfo info = new MCAdInfo();
                info.format = format;
                // The MCAdInfo here carries only the format, as no ad was chosen.
                listener.onAdDisplayFailed(info, new MCError(MCError.NOT_READY, "No " + format + " of the smart cache is ready"));
            }
            return;
        }
        // Shows into the given container; the public show overloads here pass null.
        ad.wrapper.showWithContainer(activity, container, extra);
    }

    public synchronized MCInterstitialAd readyAd() {
        MCInterstitialAd best = null;
        for (MCInterstitialAd ad : cache) {
            // Strict greater-than keeps the earlier ad on a tie: ready ads with revenues 0.5, 0.8
            // and 0.8 return the second.
            if (ad.isReady() && (best == null || revenue(ad) > revenue(best))) best = ad;
        }
        return best;
    }

    static double revenue(MCInterstitialAd ad) {
        List<MCAdInfo> infos = ad.checkStatusInfo().getAdInfoList();
        // Only the first MCAdInfo counts; an ad with no info ranks at 0.
        return infos.isEmpty() ? 0 : infos.get(0).getRevenue();
    }

    /** The cached ads that are ready or loading. */
    public synchronized int count() {
        int n = 0;
        for (MCInterstitialAd ad : cache) {
            // Loading ads count too, so a refill does not start new loads for slots that are
            // already being filled.
            if (ad.isReady() || ad.checkStatusInfo().isLoading()) n++;
        }
        return n;
    }

    /** explicit: the app's load(); otherwise a refill, which runs only below the minimum. */
    public final void fill(final boolean explicit) {
        Context context = CoreConfig.getInstance().getContext();
        // Without a context no ad can be created; an app load still gets its failure and finish
        // events.
        if (context == null) {
            finishRound(explicit, "The SDK is not initialized");
            return;
        }
        // Registration waits for the first fill that finds a refresh controller, so a fill made
        // before one exists does not mark it as registered.
        if (!registered && CoreConfig.getInstance().getRefreshController() != null) {
            registered = true;
            CoreConfig.getInstance().getRefreshController().addTarget(refill);
        }
        final StrategyManager manager = StrategyManager.getInstance(context);
        manager.requestStrategyForLoad(CoreConfig.getInstance().getAppStrategy(), null, formatKey, new StrategyManager.StrategyListener() {
            @Override
            public void onStrategyReady(AppStrategy strategy) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cache config is read after the strategy is ready, and both outcomes
                        // continue on the main thread.
                        topUp(manager.getSmartCacheConfig(formatKey), explicit);
                    }
                });
            }

            @Override
            public void onStrategyFailed(final String message) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        finishRound(explicit, message);
                    }
                });
            }
        });
    }

    public final synchronized void topUp(PlacementConfig config, boolean explicit) {
        if (config == null || !config.isEnabled() || config.getPlacementIds().isEmpty()) {
            finishRound(explicit, "The smart cache of format " + formatKey + " is off");
            return;
        }
        // A refill stops while ready plus loading ads meet the minimum; an app load skips this
        // check.
        if (!explicit && count() >= config.getMinCache()) return;
        List<String> placements = new ArrayList<>();
        for (String id : config.getPlacementIds()) {
            // Auto load opt-outs apply only to refills; an app load uses every listed placement.
            if (explicit || !CoreConfig.getInstance().isAutoLoadDisabled(id)) placements.add(id);
        }
        // Example: a maximum of 3 with 1 ad ready gives 2 loads. With placements a and b they go
        // to a then b, and 5 loads would go to a, b, a, b, a.
        int toLoad = placements.isEmpty() ? 0 : config.getMaxCache() - count();
        if (toLoad <= 0) {
            // An app load that needs no new ads still ends its round, but only when no earlier
            // loads are pending, since those will send the finish event through loadEnded.
            if (explicit && pending == 0 && listener instanceof MCAdExListener) ((MCAdExListener) listener).onAdLoadFinished();
            return;
        }
        for (int i = 0; i < toLoad; i++) {
            Forwarder forwarder = new Forwarder();
            MCInterstitialAd ad = createAd(CoreConfig.getInstance().getContext(), placements.get(i % placements.size()), forwarder);
            // Set before loadAd, so events from the load find their ad.
            forwarder.ad = ad;
            ad.setExtraParameter(extra);
            ad.setLoadExtraParameter(loadExtra);
            cache.add(ad);
            // Counted before the load starts, so a load that ends at once still decrements a
            // counted value and can end the round.
            pending++;
            ad.loadAd();
        }
    }

    public final void finishRound(boolean explicit, String message) {
        // Refill failures are silent; only an app load hears why it got nothing.
        if (!explicit || listener == null) return;
        listener.onAdLoadFailed(new MCError(MCError.NO_STRATEGY, message));
        if (listener instanceof MCAdExListener) ((MCAdExListener) listener).onAdLoadFinished();
    }

    /** A new ad of this format for the placement, whose events go to the forwarder. */
    protected MCInterstitialAd createAd(Context context, String placementId, Forwarder forwarder) {
        // Subclasses override createAd to make their own ad type and hang the same forwarder on
        // it.
        MCInterstitialAd ad = new MCInterstitialAd(context, placementId);
        ad.setListener(forwarder);
        ad.setRevenueListener(forwarder);
        return ad;
    }

    public synchronized void loadEnded(boolean failed, MCInterstitialAd ad) {
        // A failed ad is dropped, so count no longer sees it and a later refill can replace it.
        if (failed) cache.remove(ad);
        if (pending > 0 && --pending == 0 && listener instanceof MCAdExListener) {
            ((MCAdExListener) listener).onAdLoadFinished();
        }
    }

    /** Hands one cached ad's events to the manager's listener. */
    public class Forwarder implements MCRewardedAdListener, MCAppOpenAdListener, MCAdRevenueListener {
        /**
         * Implements every listener type the three managers' ads take, so one class serves all
         * subclasses; each event reaches the app only if its listener implements the matching
         * interface.
         */
        public MCInterstitialAd ad;

        @Override
        public void onAdLoaded(MCAdInfo adInfo) {
            if (listener != null) listener.onAdLoaded(adInfo);
            loadEnded(false, ad);
        }

        @Override
        public void onAdLoadFailed(MCError error) {
            if (listener != null) listener.onAdLoadFailed(error);
            loadEnded(true, ad);
        }

        @Override
        public void onAdDisplayed(MCAdInfo adInfo) {
            if (listener != null) listener.onAdDisplayed(adInfo);
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adInfo, MCError error) {
            if (listener != null) listener.onAdDisplayFailed(adInfo, error);
        }

        @Override
        public void onAdClicked(MCAdInfo adInfo) {
            if (listener != null) listener.onAdClicked(adInfo);
        }

        @Override
        public void onAdHidden(MCAdInfo adInfo) {
            // Removed under the manager's lock, because loadEnded and topUp change the same list.
            synchronized (MCInterstitialAdManager.this) {
                cache.remove(ad);
            }
            if (listener != null) listener.onAdHidden(adInfo);
            // The shown ad is gone, so a refill runs and loads again if the pool has dropped below
            // its minimum.
            fill(false);
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adInfo) {
            if (listener instanceof MCAdRevenueListener) ((MCAdRevenueListener) listener).onAdRevenuePaid(adInfo);
        }

        @Override
        public void onUserRewarded(MCAdInfo adInfo, MCReward reward) {
            if (listener instanceof MCRewardedAdListener) ((MCRewardedAdListener) listener).onUserRewarded(adInfo, reward);
        }

        @Override
        public void onUserRewardFailed(MCAdInfo adInfo) {
            if (listener instanceof MCRewardedAdListener) ((MCRewardedAdListener) listener).onUserRewardFailed(adInfo);
        }

        @Override
        public void onRewardedVideoStarted(MCAdInfo adInfo) {
            if (listener instanceof MCRewardedAdListener) ((MCRewardedAdListener) listener).onRewardedVideoStarted(adInfo);
        }

        @Override
        public void onRewardedVideoCompleted(MCAdInfo adInfo) {
            if (listener instanceof MCRewardedAdListener) ((MCRewardedAdListener) listener).onRewardedVideoCompleted(adInfo);
        }

        @Override
        public void onAdLoadTimeout() {
            if (listener instanceof MCAppOpenAdListener) ((MCAppOpenAdListener) listener).onAdLoadTimeout();
        }
    }
}
