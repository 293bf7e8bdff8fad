/*
 * Runs one ad unit's load and show. startLoad asks StrategyManager for the strategy, looks up the
 * placement, reports the request, and walks the placement's units through loadUnit. Each unit gets
 * a UnitLoad whose AdapterContext the mediation adapter reports to, so a failure moves on to the
 * next unit and a fill becomes the loaded ad. The shared state is two fields: loading blocks
 * overlapping rounds until a fill or a failure clears it, and loaded is what isReady, show and
 * destroy act on. Subclasses hook onFilled and onLoadFinished.
 */
package com.velvatra.core.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.ad.AdapterContext;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.common.AdResult;
import com.velvatra.core.dispatch.SendDispatcher;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdRequest;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.model.AdapterError;
import com.velvatra.core.model.PlaceUnit;
import com.velvatra.core.model.RewardResult;
import com.velvatra.core.plugin.PluginBridge;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.strategy.PlaceStrategy;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.core.strategy.StrategyParser;
import com.velvatra.core.tracking.AdTrackingManager;
import com.velvatra.core.util.IdGenerator;
import com.velvatra.reward.api.MCRewardedAdListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad engine of one ad unit (a placement of the strategy). A load asks StrategyManager for the
 * placement, then walks its units in order: each unit's mediation adapter loads it and reports
 * through an AdapterContext; the first fill is the loaded ad, and when every unit fails the error
 * carries each unit's error. The app's listeners hear on the main thread.
 */
public class BaseAdapter {

    public static final String TAG = "BaseAdapter";

    /** Tracking types of the ad's life: filled, shown (with its eCPM), clicked, load failed, rewarded, closed. */
    public static final int TK_FILLED = 2;
    public static final int TK_CLICKED = 6;
    public static final int TK_LOAD_FAILED = 12;
    public static final int TK_REWARDED = 25;
    public static final int TK_CLOSED = 30;

    public final Context context;
    public final String adId;
    public final MCAdFormat format;
    /**
     * Main-looper handler used for delayed loads and to post listener calls made from other
     * threads.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Handed out by getLoadConfig; the engine itself never reads it.
     */
    public final MCLoadConfig loadConfig = new MCLoadConfig();
    /**
     * Copied into every tracking info built by newTrackingInfo.
     */
    public int priority;
    public String cacheKey;
    /** The placement (scenario) the app names for its shows. */
    public String placementId;
    public MCAdListener adListener;
    public MCAdExListener exListener;
    public MCAdRevenueListener revenueListener;
    public NetworkAdSourceEventListener networkListener;
    /**
     * The app's extra parameters, merged in by setCustomParams and sent to each unit's network as
     * its extras.
     */
    public Map<String, String> customParams = new HashMap<>();
    public Map<String, Object> extraParams = new HashMap<>();
    /**
     * True from startLoad until a fill or fail clears it; while it is set, startLoad returns at
     * once.
     */
    public volatile boolean loading;
    /** The ready ad, or the banner on show, until it is hidden or replaced. */
    public volatile UnitLoad loaded;

    public BaseAdapter(Context context, String adId, MCAdFormat format) {
        this.context = context;
        this.adId = adId;
        this.format = format;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public MCLoadConfig getLoadConfig() {
        return loadConfig;
    }

    public void setAdListener(MCAdListener listener) {
        this.adListener = listener;
    }

    public void setAdExListener(MCAdExListener listener) {
        this.exListener = listener;
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setNetworkListener(NetworkAdSourceEventListener listener) {
        this.networkListener = listener;
    }

    public void setExtraParams(Map<String, Object> params) {
        // Merges into the existing map; keys are never removed.
        if (params != null) extraParams.putAll(params);
    }

    public void setCustomParams(Map<String, String> params) {
        if (params != null) customParams.putAll(params);
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    // ---------------------------------------------------------------- load

    /** Loads now, or after delayMs; a load already running is not started again. */
    public void load(int delayMs) {
        // Zero or a negative delay loads at once on the calling thread; otherwise the load runs
        // later on the main thread.
        if (delayMs <= 0) {
            startLoad();
            return;
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoad();
            }
        }, delayMs);
    }

    public final void startLoad() {
        if (loading) return;
        // Set before the strategy request, so any load call made during the round is dropped.
        loading = true;
        final StrategyManager manager = StrategyManager.getInstance(context);
        // Both callback branches move to the main thread through onMain before they touch the
        // waterfall.
        manager.requestStrategyForLoad(CoreConfig.getInstance().getAppStrategy(), adId, null, new StrategyManager.StrategyListener() {
            @Override
            public void onStrategyReady(final AppStrategy strategy) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // The real-time placement settings are looked up together with the
                        // strategy's placement map; a null strategy passes no map.
                        PlaceStrategy placement = StrategyParser.lookupByKey(adId, manager.getRtPlaceSettings(),
                                strategy != null ? strategy.getPlaceStrategyMap() : null);
                        if (placement == null) {
                            fail(new MCError(MCError.PLACEMENT_NOT_FOUND, "Placement " + adId + " is not in the app strategy"));
                            return;
                        }
                        // The request report lists every unit before any unit is tried.
                        sendRequest(placement);
                        // Each round starts at unit 0 with a fresh insertion-ordered error map.
                        loadUnit(strategy, placement.getUnits(), 0, new LinkedHashMap<String, MCAdapterError>());
                    }
                });
            }

            @Override
            public void onStrategyFailed(final String message) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        fail(new MCError(MCError.NO_STRATEGY, message));
                    }
                });
            }
        });
    }

    public final void sendRequest(PlaceStrategy placement) {
        AdRequest request = new AdRequest();
        request.placementId = adId;
        request.typeId = "1";
        request.formatId = format.getId();
        StringBuilder units = new StringBuilder();
        for (PlaceUnit unit : placement.getUnits()) {
            // Comma-joined unit ids in waterfall order, e.g. units u1, u2, u3 give "u1,u2,u3".
            units.append(units.length() > 0 ? "," : "").append(unit.getUnitId());
        }
        request.units = units.toString();
        SendDispatcher.getInstance().sendRequest(request);
    }

    /** Tries units[index] once its mediation has started; the next one when it fails. */
    public final void loadUnit(final AppStrategy strategy, final List<PlaceUnit> units, final int index,
                               final Map<String, MCAdapterError> errors) {
        // Past the last unit, or with an empty unit list, the round ends with NO_FILL and the
        // collected errors, one per unit tried.
        if (index >= units.size()) {
            fail(new MCError(MCError.NO_FILL, "No unit of " + adId + " filled", errors));
            return;
        }
        final PlaceUnit unit = units.get(index);
        // The unit waits on its mediation's start through whenDone before any adapter is made for
        // it.
        final CoreConfig.MediationState mediation = CoreConfig.getInstance().startMediation(unit.getMediationId(), strategy);
        mediation.whenDone(new Runnable() {
            @Override
            public void run() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        MCMediationAdapter adapter;
                        try {
                            // A failed start is thrown, so it takes the same path as an adapter
                            // class that cannot be instantiated.
                            if (mediation.error != null) throw new IllegalStateException(mediation.error);
                            // A new instance of the started adapter's class, so each unit load has
                            // its own adapter; the class needs an accessible no-argument
                            // constructor.
                            adapter = mediation.adapter.getClass().newInstance();
                        } catch (Throwable t) {
                            String message = new AdapterError(t).getErrorMessage("No adapter for mediation id " + unit.getMediationId());
                            // The failure is recorded under the unit id and the walk goes on, so a
                            // missing adapter never ends the round by itself.
                            errors.put(unit.getUnitId(), new MCAdapterError(unit.getMediationId(), MCError.NO_ADAPTER, message, 0, "", null));
                            loadUnit(strategy, units, index + 1, errors);
                            return;
                        }
                        // UnitLoad registers itself as the adapter's listener through its
                        // AdapterContext.
                        UnitLoad load = new UnitLoad(strategy, units, index, errors, adapter);
                        // Copies of both parameter maps, so setter calls made later do not change
                        // this load.
                        adapter.loadAd(context, format, unit.getUnitId(), new HashMap<>(customParams),
                                new HashMap<>(extraParams), load.adapterContext);
                    }
                });
            }
        });
    }

    public final void fail(final MCError error) {
        // Cleared first, so a listener may start a new load from its failure callback.
        loading = false;
        Logger.debug(TAG, adId + " load failed: " + error);
        // There is no unit, so the failure tracking carries only the placement, format, priority
        // and reason code.
        AdTrackingInfo info = newTrackingInfo(null);
        info.setReasonCode(error.getCode());
        track(TK_LOAD_FAILED, info);
        // The subclass hook runs before the listeners hear; a banner restarts its refresh timer
        // here.
        onLoadFinished();
        onMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoadFailed(error);
                if (exListener != null) exListener.onAdLoadFinished();
            }
        });
    }

    /** Called once a load round has filled or failed. */
    public void onLoadFinished() {
    }

    /** Called when a unit filled, after the listeners heard of it; old is the ad it replaces. */
    public void onFilled(UnitLoad old, UnitLoad ad) {
        // The identity check keeps the ad just filled from being destroyed; for fullscreen
        // formats, old is the previous ready ad.
        if (old != null && old != ad) old.adapter.destroy();
    }

    // ---------------------------------------------------------------- state and show

    public boolean isReady() {
        UnitLoad ad = loaded;
        // Asks the adapter each time, so readiness follows the adapter's own state rather than
        // only the stored fill.
        return ad != null && ad.adapter.isReady();
    }

    public MCAdStatusInfo getStatus() {
        UnitLoad ad = loaded;
        MCAdStatusInfo status = new MCAdStatusInfo(loading, isReady());
        if (ad != null) status.adInfoList.add(ad.adInfo);
        return status;
    }

    public void show() {
        showWithContainer(null, null, null);
    }

    /**
     * Shows the ready ad with the extras' placement (extra_placement_scenario_id) and custom data
     * (extra_custom_data); when none is ready the listener hears of a display failure.
     */
    public void showWithContainer(Activity activity, ViewGroup root, Map<String, Object> extras) {
        final UnitLoad ad = loaded;
        // No fill, or a fill the adapter no longer calls ready, gets NOT_READY, carrying the
        // stored ad's info when there is one.
        if (ad == null || !ad.adapter.isReady()) {
            final MCAdInfo info = ad != null ? ad.adInfo : newAdInfo(null);
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) adListener.onAdDisplayFailed(info, new MCError(MCError.NOT_READY, "The ad " + adId + " is not ready"));
                }
            });
            return;
        }
        Object scenario = extras != null ? extras.get("extra_placement_scenario_id") : null;
        Object customData = extras != null ? extras.get("extra_custom_data") : null;
        // The show's scenario wins over the engine's placementId and is kept in adInfo, so later
        // callbacks of this ad report it; e.g. extras {extra_placement_scenario_id: "menu"} show
        // under "menu".
        ad.adInfo.scenarioId = scenario != null ? scenario.toString() : placementId;
        // show() passes a null activity and container here.
        ad.adapter.showAd(activity, root, ad.adInfo.scenarioId, customData != null ? customData.toString() : null);
    }

    public void destroy() {
        UnitLoad ad = loaded;
        // Cleared before the adapter is destroyed, so readiness checks see no ad from then on.
        loaded = null;
        if (ad != null) ad.adapter.destroy();
    }

    // ---------------------------------------------------------------- helpers

    public final void onMain(Runnable runnable) {
        // On the main thread the task runs inline, keeping listener calls in order with the
        // caller's; from other threads it is posted to main.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            main.post(runnable);
        }
    }

    public final MCAdInfo newAdInfo(PlaceUnit unit) {
        MCAdInfo info = new MCAdInfo();
        info.format = format;
        info.adUnitId = adId;
        info.scenarioId = placementId;
        if (unit != null) {
            info.mediationId = unit.getMediationId();
            info.mediationPlacementId = unit.getUnitId();
            // eCPM is per thousand shows, so revenue is the value of one show, e.g. an ecpm of 2.5
            // gives 0.0025.
            info.revenue = unit.ecpm / 1000.0;
            info.revenuePrecision = "publisher_defined";
        }
        return info;
    }

    public final AdTrackingInfo newTrackingInfo(PlaceUnit unit) {
        AdTrackingInfo info = new AdTrackingInfo();
        info.setPlacementId(adId);
        info.adPlacementId = adId;
        info.adType = String.valueOf(format.getId());
        // A fresh track id per tracking info, so each unit load and each failed round is tracked
        // separately.
        info.trackId = IdGenerator.create();
        info.setPriority(priority);
        // The load timestamp, which onAdLoaded subtracts to get the load time.
        info.setLoadTs(System.currentTimeMillis());
        if (unit != null) {
            info.mediationId = unit.getMediationId();
            info.mediationPlacementId = unit.getUnitId();
            info.preEcpm = unit.ecpm;
            info.setEcpm(unit.ecpm);
        }
        return info;
    }

    public final void track(int type, AdTrackingInfo info) {
        try {
            // Sends a copy, since the same info keeps being updated by the ad's later events. A
            // failure here is only logged, so tracking never breaks a load or a show.
            AdTrackingManager.getInstance(context).trackEvent(type, info.copy());
        } catch (Throwable t) {
            Logger.warn(TAG, "tracking " + type + " failed: " + t);
        }
    }

    /**
     * One unit's load, and the life of its ad once it filled: the adapter reports here through
     * the AdapterContext.
     */
    public class UnitLoad implements MCAdapterListener {

        public final AppStrategy strategy;
        public final List<PlaceUnit> units;
        /**
         * The unit's position in the waterfall; it is also the rank in tracking and the point the
         * next try starts from.
         */
        public final int index;
        /**
         * The round's shared error map, handed on from unit to unit.
         */
        public final Map<String, MCAdapterError> errors;
        public final MCMediationAdapter adapter;
        public final PlaceUnit unit;
        public final AdapterContext adapterContext = new AdapterContext();
        /**
         * One tracking record for the unit's whole life: fill, show, click, reward and close all
         * update it.
         */
        public final AdTrackingInfo info;
        public MCAdInfo adInfo;

        public UnitLoad(AppStrategy strategy, List<PlaceUnit> units, int index, Map<String, MCAdapterError> errors,
                        MCMediationAdapter adapter) {
            this.strategy = strategy;
            this.units = units;
            this.index = index;
            this.errors = errors;
            this.adapter = adapter;
            this.unit = units.get(index);
            this.info = newTrackingInfo(unit);
            info.setRank(index);
            adapterContext.setAdapterListener(this);
            adapterContext.setTrackingInfo(info);
        }

        @Override
        public void onAdLoaded(MCAdInfo networkInfo) {
            // Built from the unit's own settings, then overlaid with what the network reported.
            adInfo = newAdInfo(unit);
            adInfo.networkFirmName = networkInfo.networkFirmName;
            adInfo.networkPlacementId = networkInfo.networkPlacementId;
            adInfo.country = networkInfo.country;
            adInfo.originIlrd = networkInfo.originIlrd;
            info.networkName = networkInfo.networkFirmName;
            info.setStatus(AdTrackingInfo.STATE_LOADED);
            // Load time in ms since newTrackingInfo's timestamp, e.g. created at 1,000 and filled
            // at 3,400 gives 2,400.
            info.setLoadTime(System.currentTimeMillis() - info.getLoadTs());
            info.markLoaded();
            // The previous ready ad is kept aside so that onFilled can destroy it after the
            // switch.
            UnitLoad old = loaded;
            loaded = this;
            // Cleared before the listeners run, so an app that loads again from onAdLoaded starts
            // a new round.
            loading = false;
            track(TK_FILLED, info);
            // The plug-ins get the fill, with its adapter context and unit id, before the app
            // hears of it.
            PluginBridge.getInstance(context).callFilled(info, new AdResult(adapterContext, unit.getUnitId()), adapter);
            if (adListener != null) adListener.onAdLoaded(adInfo);
            if (exListener != null) exListener.onAdLoadFinished();
            // The order is listeners first, then onFilled (which shows a banner and destroys the
            // old ad), then onLoadFinished.
            onFilled(old, this);
            onLoadFinished();
        }

        @Override
        public void onAdLoadFailed(MCAdapterError error) {
            // Errors are keyed by unit id, so a unit id repeated in the waterfall overwrites its
            // earlier error.
            errors.put(unit.getUnitId(), error);
            adapter.destroy();
            // Recursion moves to the next unit; the chain ends in a fill, or in NO_FILL past the
            // last unit.
            loadUnit(strategy, units, index + 1, errors);
        }

        @Override
        public void onAdDisplayed() {
            info.setImpressionTs(System.currentTimeMillis());
            info.setAdStartTs(info.impressionTs);
            track(AdTrackingManager.AD_SHOW_EVENT, info);
            if (adListener != null) adListener.onAdDisplayed(adInfo);
        }

        @Override
        public void onAdDisplayFailed(MCAdapterError error) {
            // The network's message is kept under the engine's DISPLAY_FAILED code; the network's
            // own code is dropped.
            if (adListener != null) adListener.onAdDisplayFailed(adInfo, new MCError(MCError.DISPLAY_FAILED, error.getMessage()));
        }

        @Override
        public void onAdClicked() {
            track(TK_CLICKED, info);
            if (adListener != null) adListener.onAdClicked(adInfo);
        }

        @Override
        public void onAdExpanded() {
            // Only view listeners hear expand and collapse; other listeners are skipped.
            if (adListener instanceof MCAdViewAdListener) ((MCAdViewAdListener) adListener).onAdExpanded(adInfo);
        }

        @Override
        public void onAdCollapsed() {
            if (adListener instanceof MCAdViewAdListener) ((MCAdViewAdListener) adListener).onAdCollapsed(adInfo);
        }

        @Override
        public void onAdHidden() {
            // Clears loaded only while it is still this ad, so a newer fill is not lost when an
            // older ad closes.
            if (loaded == this) loaded = null;
            info.setAdCloseTs(System.currentTimeMillis());
            track(TK_CLOSED, info);
            if (adListener != null) adListener.onAdHidden(adInfo);
        }

        @Override
        public void onAdRevenuePaid() {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(adInfo);
        }

        @Override
        public void onUserRewarded(MCReward reward) {
            // Stored in tracking before the rewarded event is sent, so the event carries the label
            // and amount.
            info.setRewardResult(new RewardResult(reward.getLabel(), reward.getAmount()));
            track(TK_REWARDED, info);
            // Only rewarded-ad listeners get the reward; other listeners are told nothing.
            if (adListener instanceof MCRewardedAdListener) {
                ((MCRewardedAdListener) adListener).onUserRewarded(adInfo, reward);
            }
        }
    }
}
