/*
 * Keeps the app-level strategy for the SDK. It loads a saved strategy JSON from preferences or
 * builds a built-in local default, decides when that strategy is stale, and fetches a new one over
 * a TCP channel or over HTTPS. A fetched strategy is saved, then committed to the event bus,
 * plugin bridge, ad refresher and core config. Real-time responses (app_st fields, placement
 * settings, smart-cache configs, m_a_c data and tcp_cfg) are held apart from it and merged with
 * the static strategy into rtStrategy, which readers get first. Callers register one-shot
 * StrategyListeners before startRequest, and PreStrategyHandler races a fetch against a timer that
 * can commit a preloaded strategy first.
 */
package com.velvatra.core.strategy;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.ad.AdRefresher;
import com.velvatra.core.api.MCMediationSwitchListener;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.channel.ChannelSelector;
import com.velvatra.core.config.ConfigCenter;
import com.velvatra.core.config.StrategyDefaults;
import com.velvatra.core.config.SyncTask;
import com.velvatra.core.task.TaskExecutor;
import com.velvatra.core.model.ErrorInfo;
import com.velvatra.core.model.PlaceUnit;
import com.velvatra.core.plugin.PluginBridge;
import com.velvatra.core.report.ConfigurableRequest;
import com.velvatra.core.report.RequestListener;
import com.velvatra.core.report.SimpleRequest;
import com.velvatra.core.rpc.ResultCallback;
import com.velvatra.core.config.ConfigManager;
import com.velvatra.core.config.PlacementConfig;
import com.velvatra.core.timer.DelayedTask;
import com.velvatra.core.timer.TimerScheduler;
import com.velvatra.core.tracking.EventTracker;
import com.velvatra.core.util.Events;
import com.velvatra.core.log.Logger;
import com.velvatra.core.util.PrefsUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through getInstance; staticStrategy and staticStrategies are
 * static, so they are shared by every instance built through the public constructor.
 */
public class StrategyManager {

    public static final String TAG = "c";
    /**
     * Set by startRequest just before sending and cleared by the TCP success callback or by any
     * terminal HTTPS callback; while it is true, further startRequest calls return early and new
     * listeners join the request already in flight.
     */
    public boolean loading;
    /**
     * Single-slot memo for loadCachedStrategy; nothing in this class resets it, so the first
     * loaded value is returned on every later call.
     */
    public static volatile AppStrategy[] staticStrategies = null;
    /**
     * Set by clearCachedStrategy and markForceRefresh and reset by the next isTimeToGetAppStrategy
     * call, which then reports that a server request is needed.
     */
    public static volatile boolean forceRefresh = false;
    public Context context;
    /**
     * Pending one-shot listeners, guarded by listenerLock and emptied after every notifyListeners
     * call.
     */
    public List<StrategyListener> listeners;

    public static volatile StrategyManager instance;

    /**
     * The base strategy. getAppStrategy loads it from preferences or the local default,
     * handleAppStrategyResponse replaces it after a successful fetch, and clearCachedStrategy sets
     * it to null.
     */
    public static volatile AppStrategy staticStrategy = null;

    public final StrategyLoader strategyLoader;
    /**
     * Placement settings from the latest real-time "placement" response, keyed by placement id;
     * rebuildRtStrategy puts them into the rebuilt strategy's map, so an entry replaces a static
     * one with the same id. onInitResponse clears it.
     */
    public final ConcurrentHashMap<String, PlaceStrategy> rtPlaceSettings = new ConcurrentHashMap<>();
    /**
     * Smart-cache configs from the latest real-time "smart_cache" response, keyed by format key;
     * they are handled like rtPlaceSettings, overlaid by rebuildRtStrategy and cleared by
     * onInitResponse.
     */
    public final ConcurrentHashMap<String, PlacementConfig> rtSmartCacheConfigs = new ConcurrentHashMap<>();
    /**
     * The static strategy merged with the real-time overlays; when merging is not possible it is
     * the static strategy object itself, and it is null only while there is no static strategy.
     */
    public volatile AppStrategy rtStrategy;
    /**
     * Accumulated real-time app data: app_st sub-fields plus the other top-level fields of
     * real-time responses. onInitResponse sets it to null and rebuildRtStrategy reads it.
     */
    public volatile JSONObject lastAppRtJson;
    /**
     * Seeded from the full strategy's extra JSON in onInitResponse, then merged with each
     * real-time response's m_a_c section.
     */
    public volatile JSONObject macCacheJson;

    /**
     * Receives the outcome of one fetch; for each notifyListeners call a registered listener gets
     * exactly one of these two methods.
     */
    public interface StrategyListener {
        void onStrategyReady(final AppStrategy strategy);
        void onStrategyFailed(final String message);
    }

    /**
     * Init-time callback. changeType uses the codes of checkChangeType, plus "3" when a preloaded
     * strategy is committed because the timer fired or the server failed; onStrategyTimeout
     * carries a server result that arrived after the timer had already fired.
     */
    public interface StrategyCallback {
        void onStrategyResult(String changeType, AppStrategy strategy);
        void onStrategyTimeout(String type, AppStrategy strategy);
        void onRequestError(String message);
    }

    public StrategyManager(Context context) {
        this.context = context;
        this.loading = false;
        // The initial capacity of 3 only sizes the list. Iteration in notifyListeners relies on
        // listenerLock, not on the synchronized wrapper.
        this.listeners = Collections.synchronizedList(new ArrayList<StrategyListener>(3));
        this.strategyLoader = new StrategyLoader();
    }

    /**
     * Double-checked lazy singleton on the volatile field. Once the instance exists, the context
     * passed on later calls is ignored.
     */
    public static StrategyManager getInstance(final Context context) {
        if(instance == null) {
            synchronized (StrategyManager.class){
                if(instance == null) {
                    instance = new StrategyManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Loads staticStrategy only once. It reads the JSON saved under appId, parses it and pushes
     * its custom params into CoreConfig; an empty entry or any parse error falls back to the local
     * default. It then rebuilds rtStrategy so that any overlays already held apply. The appId only
     * matters on that first load, and later calls return the cached value whatever id is passed.
     */
    public AppStrategy getAppStrategy(final String appId) {
        if (staticStrategy == null) {
            synchronized (this) {
                if (staticStrategy == null) {
                    try {
                        if (context == null) {
                            // With no context the preferences can't be read, so the one held by
                            // CoreConfig is used and kept for later calls.
                            context = CoreConfig.getInstance().getContext();
                        }
                        String strategyJson = PrefsUtil.getString(context, "velvatra_strategy", appId, "");
                        if (!TextUtils.isEmpty(strategyJson)) {
                            staticStrategy = AppStrategy.fromJsonString(strategyJson);
                            Logger.debug(TAG, "getAppStrategyByAppId: loaded from SP, isLocal=" + staticStrategy.isLocal() + ", updateTime=" + staticStrategy.getUpdateTime());
                            if (staticStrategy != null) {
                                CoreConfig.getInstance().setCustomParams(staticStrategy.getCustomParams());
                            }
                        } else {
                            Logger.debug(TAG, "getAppStrategyByAppId: SP empty, will use localStrategy");
                        }
                    } catch (Throwable e) {
                    }
                    // Reached after an empty preference entry or a swallowed parse error, so
                    // staticStrategy is never left null on this path.
                    if (staticStrategy == null) {
                        staticStrategy = createLocalStrategy();
                        Logger.debug(TAG, "getAppStrategyByAppId: using localStrategy (fallback)");
                    }
                    // Runs on the first load too, because real-time overlays may already have been
                    // received before any static strategy existed.
                    rebuildRtStrategy();
                }
            }
        }
        return rtStrategy != null ? rtStrategy : staticStrategy;
    }

    /**
     * Built-in default used when nothing is saved. local=true makes shouldRequestStrategy always
     * ask the server and makes requestStrategyForInit look for a preloaded strategy. Fields ending
     * in Ms are milliseconds: 3600000 is one hour of validity, 5000 is five seconds, 15000 is
     * fifteen seconds for each connect and read timeout, and 1800000 is thirty minutes.
     */
    public static AppStrategy createLocalStrategy() {
        AppStrategy local = new AppStrategy();
        local.local = true;
        local.validityMs = 3600000L;
        local.timeoutMs = 5000L;
        local.extra = "";
        local.fillMode = 1;
        local.loadMode = 1;
        local.showMode = 1;
        local.sdkType = 1;
        local.lastUpdate = 0L;
        local.tag = "";
        local.mode = 1;
        local.count = 0L;
        local.label = "";
        local.connectTimeoutMs = 15000L;
        local.readTimeoutMs = 15000L;
        local.retryCount = 0;
        local.ssFilter = "[\"com.mcsdk\"]";
        local.version = 1;
        local.refreshIntervalMs = 1800000L;
        local.enabledFlag = 1;
        local.pullMode = 1;
        local.retryMode = 2;
        local.defaults = StrategyDefaults.createDefaults();
        return local;
    }

    /**
     * Drops the base strategy and flags a forced refresh. The next getAppStrategy call reloads it
     * from preferences and rebuilds rtStrategy, and the next isTimeToGetAppStrategy call returns
     * true. Until then getActiveStrategy can still return the previous rtStrategy.
     */
    public void clearCachedStrategy() {
        Logger.debug(TAG, "clearCachedStrategy: clearing staticAppStrategy (was "
                + (staticStrategy != null ? "non-null" : "null") + ")");
        staticStrategy = null;
        forceRefresh = true;
    }

    /**
     * Forces the next staleness check to ask the server while the current strategy stays readable.
     */
    public void markForceRefresh() {
        forceRefresh = true;
        Logger.debug(TAG, "debugForceRefreshKeepStatic: forceRefresh=true, static="
                + (staticStrategy != null ? "kept (non-null)" : "null"));
    }

    /**
     * A listener added here fires once, on the next notifyListeners, and is then discarded; one
     * added after a result has been delivered waits for the following fetch.
     */
    public void addListener(final StrategyListener listener) {
        synchronized (listenerLock) {
            if(listenerLock != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removal happens under listenerLock, so it can't interleave with delivery and the clear that
     * follows it.
     */
    public void removeListener(final StrategyListener listener) {
        synchronized (listenerLock) {
            if(listener != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Guards add, remove and the deliver-then-clear in notifyListeners as one unit, so a listener
     * can't be added between delivery and clear and then dropped unseen.
     */
    public Object listenerLock = new Object();

    /**
     * A null error means success: each listener gets onStrategyReady with the strategy, which can
     * itself be null when the response did not parse. Otherwise each listener gets
     * onStrategyFailed with the message. Callbacks run on the calling thread while listenerLock is
     * held.
     */
    public final void notifyListeners(final AppStrategy strategy, final String error) {
        synchronized (listenerLock) {
            for (StrategyListener listener : listeners) {
                if(listener != null) {
                    if(error == null) {
                        listener.onStrategyReady(strategy);
                    } else {
                        listener.onStrategyFailed(error);
                    }
                }
            }
            // Clearing after delivery is what makes every registration one-shot.
            listeners.clear();
        }
    }

    /**
     * Only one fetch runs at a time, enforced by synchronized plus the loading flag. For a
     * suspended app the saved strategy is overwritten with an empty string, so a later load falls
     * back to the local default, and waiting listeners get a failure. Otherwise TCP is used when
     * the static strategy's tcp config enables it, and HTTPS when it doesn't or when there is no
     * static strategy yet.
     */
    public synchronized void startRequest(final String appId, final String appKey) {
        if(loading) {
            Logger.debug(TAG, "startRequest: skip, already loading");
            return;
        }
        Logger.debug(TAG, "startRequest: begin network request for appId=" + appId);

        final CoreConfig config = CoreConfig.getInstance();
        if(config.isAppSuspended(appId)) {
            loading = false;
            Logger.warn(TAG, "This App has been suspended or deleted and no longer obtains App strategy");
            PrefsUtil.saveString(context, "velvatra_strategy", appId, "");
            notifyListeners(null, "This App has been suspended or deleted and no longer obtains App strategy");
            return;
        }

        // Every response path clears this flag again: the TCP success callback, and the HTTPS
        // result, error and cancel callbacks.
        loading = true;

        if (shouldUseTcpForAppStrategy()) {
            // Creates and initialises the TCP channel if needed before the request is sent through
            // it.
            ensureChannelSelectorReady();
            Logger.debug(TAG, "startRequest: use TCP channel");
            sendAppStrategyViaTcp(appId, appKey);
        } else {
            Logger.debug(TAG, "startRequest: use HTTPS channel");
            requestStrategyViaHttps(appId, appKey);
        }
    }

    /**
     * Loads through strategyLoader once and memoises the result in staticStrategies; a null result
     * is memoised as well, because the array slot holds it.
     */
    public synchronized AppStrategy loadCachedStrategy(final String appId) {
        if(staticStrategies != null) return staticStrategies[0];
        final AppStrategy strategy = strategyLoader.load(appId);
        staticStrategies = new AppStrategy[]{strategy};
        return  strategy;
    }

    /**
     * Looks up a smart-cache config by format key through StrategyParser.lookupByKey, giving it
     * both the real-time overlay map and the static strategy's map. It reads staticStrategy
     * directly, not rtStrategy, and returns null for a null key; the rest of the method only logs.
     */
    public PlacementConfig getSmartCacheConfig(final String fmtKey) {
        if (fmtKey == null) {
            return null;
        }
        final Map<String, PlacementConfig> map = staticStrategy != null ? staticStrategy.getSmartCacheMap() : null;
        final PlacementConfig config = StrategyParser.lookupByKey(fmtKey, rtSmartCacheConfigs, map);
        Logger.debug(TAG, "getSmartCacheConfigWithRt: fmtKey=" + fmtKey
                + ", fromRt=" + rtSmartCacheConfigs.containsKey(fmtKey)
                + ", found=" + (config != null));
        if (config != null) {
            Logger.debug(TAG, "getSmartCacheConfigWithRt detail: fmt=" + fmtKey
                    + ", sw=" + config.getSwitch()
                    + ", min=" + config.getMinCache()
                    + ", max=" + config.getMaxCache()
                    + ", enabled=" + config.isEnabled()
                    + ", plIds.size=" + (config.getPlacementIds() != null ? config.getPlacementIds().size() : 0)
                    + ", plIds=" + config.getPlacementIds());
        }
        return config;
    }

    /**
     * Returns true when a forced refresh is pending, when no strategy is available, when validity
     * has run out, or when the custom params held by the strategy differ from those now set in
     * CoreConfig.
     */
    public boolean isTimeToGetAppStrategy(final String appId) {
        if (forceRefresh) {
            forceRefresh = false;
            // Loaded here as well, so a strategy cleared by clearCachedStrategy is back for the
            // request that follows.
            getAppStrategy(appId);
            Logger.debug(TAG, "isTimeToGetAppStrategy: forceRefresh=true, must request from server");
            return true;
        }
        // Besides returning the strategy, this call loads staticStrategy on first use, which
        // requestStrategyForInit relies on afterwards.
        final AppStrategy appStrategy = getAppStrategy(appId);
        if(appStrategy == null) {
            Logger.debug(TAG, "app Settings timeout or not exists");
            return true;
        }else {
            final long outTime = appStrategy.getValidityMs();
            final long curTime = System.currentTimeMillis();
            // The strategy expires validityMs after its update time: updateTime 1000000 with
            // validityMs 3600000 gives nextReqTime 4600000.
            final long nextReqTime = appStrategy.getUpdateTime() + outTime;
            // Equal times count as expired: curTime 4600000 against nextReqTime 4600000 gives
            // outdate true.
            final boolean outdate = (nextReqTime > curTime) == false;
            Logger.debug(TAG, "isTimeToGetAppStrategy: isLocal=" + appStrategy.isLocal()
                    + ", updateTime=" + appStrategy.getUpdateTime()
                    + ", outTime=" + outTime + ", nextReqTime=" + nextReqTime
                    + ", curTime=" + curTime + ", outdate=" + outdate);

            final Map<String, Object> cacheCustomParams = appStrategy.getCustomParams();
            final Map<String, Object> currCustomParams = CoreConfig.getInstance().getCustomParams();
            // Null-safe comparison: both null counts as unchanged, and exactly one null counts as
            // changed. saveAppStrategy writes the current params under "custom" before saving, so
            // changing params in CoreConfig leads to a refetch.
            final boolean customParamsChanged = (cacheCustomParams != null)? !cacheCustomParams.equals(currCustomParams) : (currCustomParams != null);

            if (outdate || customParamsChanged) {
                Logger.debug(TAG, "app Settings timeout or not exists");
                return true;
            }

            Logger.debug(TAG, "isTimeToGetAppStrategy: strategy valid, no need to update");
        }

        //do not update config, it's still valid.
        return false;
    }

    public JSONObject getLastAppRtJson() {
        return lastAppRtJson;
    }

    public JSONObject getMacCacheJson() {
        return macCacheJson;
    }

    /**
     * Returns the live map, not a copy, so entries changed through it are seen by lookups and by
     * the next rebuild.
     */
    public ConcurrentHashMap<String, PlaceStrategy> getRtPlaceSettings() {
        return rtPlaceSettings;
    }

    /**
     * Returns the live map, not a copy, as with getRtPlaceSettings.
     */
    public ConcurrentHashMap<String, PlacementConfig> getRtSmartCacheConfigs() {
        return rtSmartCacheConfigs;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Rebuilds the merged view: it deep-copies the static source JSON through a string round-trip,
     * so the overlays never reach the static JSON, then layers the real-time data on top and
     * parses the result. Any failure leaves rtStrategy equal to staticStrategy. Synchronized, so
     * concurrent rebuilds can't interleave their writes to rtStrategy.
     */
    public final synchronized void rebuildRtStrategy() {
        try {
            if (staticStrategy == null) {
                rtStrategy = null;
                return;
            }
            JSONObject staticJson = staticStrategy.getSourceJson();
            if (staticJson == null) {
                Logger.debug(TAG, "rebuildRtst: staticAppStrategy.sourceJSONObject is null, fallback to static");
                rtStrategy = staticStrategy;
                return;
            }
            JSONObject merged = new JSONObject(staticJson.toString());
            // 1) lastAppRtJson 中 app_st 子字段合并到 merged.app_st
            int rtTopFields = 0;
            if (lastAppRtJson != null) {
                JSONObject rtAppSt = lastAppRtJson.optJSONObject("app_st");
                if (rtAppSt != null) {
                    JSONObject mergedAppSt = merged.optJSONObject("app_st");
                    if (mergedAppSt == null) {
                        mergedAppSt = new JSONObject();
                        merged.put("app_st", mergedAppSt);
                    }
                    Iterator<String> keys = rtAppSt.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        // Real-time values overwrite static app_st fields of the same name, and
                        // static fields missing from the real-time object keep their values. For
                        // example static {a:1,b:2} with real-time {b:5} gives {a:1,b:5}.
                        mergedAppSt.put(k, rtAppSt.get(k));
                        rtTopFields++;
                    }
                }
                // 2) 其余顶层字段（非 app_st/pls/smart_cache_cfg/m_a_c/tcp_cfg/custom/update_time）合并到 merged 顶层
                Iterator<String> topKeys = lastAppRtJson.keys();
                while (topKeys.hasNext()) {
                    String k = topKeys.next();
                    // These keys are left out here: app_st was merged above, pls and
                    // smart_cache_cfg are overlaid as parsed maps below, m_a_c lives in
                    // macCacheJson, tcp_cfg is applied through updateRtTcpConfig, and custom and
                    // update_time keep their static values.
                    if (!"app_st".equals(k)
                            && !"pls".equals(k)
                            && !"smart_cache_cfg".equals(k)
                            && !"m_a_c".equals(k)
                            && !"tcp_cfg".equals(k)
                            && !"custom".equals(k)
                            && !"update_time".equals(k)) {
                        merged.put(k, lastAppRtJson.get(k));
                        rtTopFields++;
                    }
                }
            }
            // 3) 用合并后的 JSON 解析出新 RtSt
            AppStrategy built = AppStrategy.fromJsonObject(merged);
            // A strategy that can't be parsed from the merged JSON is not kept; readers fall back
            // to the static strategy.
            if (built == null) {
                Logger.debug(TAG, "rebuildRtst: parseStrategy returned null, fallback to static");
                rtStrategy = staticStrategy;
                return;
            }
            // 4) 把 rtPlaceSettings / rtSmartCacheConfigs 也挂到 RtStrategy 的可见 Map 上
            if (!rtPlaceSettings.isEmpty() && built.getPlaceStrategyMap() != null) {
                // putAll lets real-time entries replace static entries with the same key, while
                // static entries without a real-time counterpart stay.
                built.getPlaceStrategyMap().putAll(rtPlaceSettings);
            }
            if (!rtSmartCacheConfigs.isEmpty() && built.getSmartCacheMap() != null) {
                built.getSmartCacheMap().putAll(rtSmartCacheConfigs);
            }
            rtStrategy = built;
            Logger.debug(TAG, "rebuildRtst: rebuilt, rtTopFields=" + rtTopFields
                    + ", rtPls=" + rtPlaceSettings.size()
                    + ", rtSmart=" + rtSmartCacheConfigs.size());
            // 5) rtstRtDump：合并后的 app_st 全量字段树 + 解析出的子 map 键
            JSONObject rtstJson = built.getSourceJson();
            JSONObject rtstAppSt = (rtstJson != null) ? rtstJson.optJSONObject("app_st") : null;
            Map<String, PlaceStrategy> placeMap = built.getPlaceStrategyMap();
            Map<String, PlacementConfig> scMap = built.getSmartCacheMap();
            Logger.debug(TAG, "rtst.merged" +
                    ": app_st.keys=" + (rtstAppSt != null ? rtstAppSt.names() : "null")
                    + ", ssFilter=" + built.getSsFilter()
                    + ", rtstHash=" + System.identityHashCode(built)
                    + ", placeStrategyMap.size=" + (placeMap != null ? placeMap.size() : -1)
                    + ", placeStrategyMap.keys=" + (placeMap != null ? placeMap.keySet() : "null")
                    + ", smartCacheCfgMap.size=" + (scMap != null ? scMap.size() : -1)
                    + ", smartCacheCfgMap.keys=" + (scMap != null ? scMap.keySet() : "null"));
        } catch (Throwable e) {
            // On any exception the merged view is dropped and readers see the static strategy
            // unchanged.
            rtStrategy = staticStrategy;
        }
    }

    /**
     * The app key as UTF-8 bytes, passed to initTcp together with getHmacSalt; null when no key is
     * set.
     */
    public byte[] getAppKeyBytes() {
        final String appKey = CoreConfig.getInstance().getAppKey();
        if (TextUtils.isEmpty(appKey)) return null;
        try {
            return appKey.getBytes("UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The app id as UTF-8 bytes, passed as the salt argument to initTcp; null when the id is empty
     * or can't be encoded.
     */
    public byte[] getHmacSalt() {
        final String appId = CoreConfig.getInstance().getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.debug(TAG, "resolveHmacSalt: appId is empty, HMAC will be disabled");
            return null;
        }
        try {
            return appId.getBytes("UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True only when the static strategy has a tcp config with rtEnabled set. tcpEnabled is not
     * checked here; shouldUseTcpForAppStrategy checks that flag instead.
     */
    public boolean shouldUseRtChannel() {
        if (staticStrategy == null) {
            Logger.debug(TAG, "shouldUseRtChannel: false (no strategy)");
            return false;
        }
        final RealTimeConfig tcp = staticStrategy.getTcpConfig();
        if (tcp == null) {
            Logger.debug(TAG, "shouldUseRtChannel: false (no TcpConfig)");
            return false;
        }
        if (!tcp.isRtEnabled()) {
            Logger.debug(TAG, "shouldUseRtChannel: false (rtEnable=false)");
            return false;
        }
        return true;
    }

    /**
     * True only when a static strategy exists and its tcp config enables TCP, so a first launch
     * without a saved strategy always uses HTTPS.
     */
    public boolean shouldUseTcpForAppStrategy() {
        if (staticStrategy == null) {
            Logger.debug(TAG, "shouldUseTcpForAppStrategy: false (no static strategy, first launch)");
            return false;
        }
        final RealTimeConfig tcp = staticStrategy.getTcpConfig();
        if (tcp == null) {
            Logger.debug(TAG, "shouldUseTcpForAppStrategy: false (no TcpConfig)");
            return false;
        }
        final boolean shouldUse = tcp.isTcpEnabled();
        Logger.debug(TAG, "shouldUseTcpForAppStrategy: " + shouldUse
                + " (rtEnable=" + tcp.isRtEnabled() + ", tcpEnable=" + tcp.isTcpEnabled() + ")");
        return shouldUse;
    }

    /**
     * Builds the same request body the HTTPS path uses and hands it to the ChannelSelector. If the
     * body can't be built or no selector is registered, it goes straight to HTTPS. The selector
     * also gets a runnable that starts the HTTPS request; onFailure leaves loading set, so it is
     * cleared only by that HTTPS request's callbacks.
     */
    public final void sendAppStrategyViaTcp(final String appId, final String appKey) {
        // Wall time marks when the request started, and elapsedRealtime gives a duration that
        // clock changes can't distort.
        final long startWall = System.currentTimeMillis();
        final long startElapsed = SystemClock.elapsedRealtime();
        final ConfigurableRequest request = new ConfigurableRequest(
                context, appId, appKey,
                (staticStrategy != null ? staticStrategy.getParams() : null), "");
        final JSONObject body = request.buildBody();
        if (body == null) {
            Logger.debug(TAG, "sendAppStrategyViaTcp: build b seg failed, fallback HTTPS");
            requestStrategyViaHttps(appId, appKey);
            return;
        }
        final Runnable httpsFallback = new Runnable() {
            @Override public void run() {
                Logger.debug(TAG, "sendAppStrategyViaTcp: switching to HTTPS via fallback");
                requestStrategyViaHttps(appId, appKey);
            }
        };
        final ChannelSelector selector = RealTimeStrategyManager.getInstance().getRequester();
        if (selector == null) {
            Logger.debug(TAG, "sendAppStrategyViaTcp: no ChannelSelector instance, fallback HTTPS");
            requestStrategyViaHttps(appId, appKey);
            return;
        }
        selector.sendAppStrategyRequest(body, new ResultCallback() {
            @Override public void onSuccess(final JSONObject result) {
                loading = false;
                final CoreConfig cfg = CoreConfig.getInstance();
                // Resets the stored deletion flag to 0 on every successful response, as the HTTPS
                // path does.
                PrefsUtil.saveLong(cfg.getContext(), "velvatra_app_is_delete", "is_delete", 0L);
                EventTracker.trackTiming("app", null, startWall,
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime() - startElapsed,
                        "1", "2", "");
                // Status 0 is passed; handleAppStrategyResponse doesn't read the status and only
                // checks whether the result is a JSONObject.
                handleAppStrategyResponse(context, 0, result, appId);
            }
            @Override public void onFailure(final String error) {
                // onError 回调前 fallback 已触发。无需额外处理；记录日志即可。
                Logger.debug(TAG, "sendAppStrategyViaTcp: onError=" + error + " (fallback already triggered)");
            }
        }, httpsFallback);
    }

    /**
     * Fetches with SimpleRequest and skips startRequest's loading flag and suspension check. It
     * sends the current strategy's params only when that strategy came from the server; the local
     * default sends an empty map. When the context, app id or key is missing it returns without
     * notifying any listener.
     */
    public void refreshAppStrategy() {
        final CoreConfig config = CoreConfig.getInstance();
        final String appId = config.getAppId();
        final String appKey = config.getAppKey();
        final Context context = this.context;
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return;
        }
        final AppStrategy appStrategy =  getAppStrategy(appId);
        Map<String, Object> params = new HashMap<String, Object>();
        if(!appStrategy.local) {
            params = appStrategy.getParams();
        }
        new SimpleRequest(context, appId, appKey,params).load(0, new RequestListener() {
            @Override public void onStatusChanged(int status) {}
            // onProgress is treated as the cancel signal, as in requestStrategyViaHttps, and fails
            // every waiting listener.
            @Override public void onProgress(int progress) {  notifyListeners(null, "Request cancel"); }
            @Override public void onResult(final int status, final Object data) { handleAppStrategyResponse(context, status, data, appId); }
            @Override public void onError(final int status, String error, ErrorInfo errorInfo) { notifyListeners(null, (error == null)? "Request Strategy error." : error); }
        });
    }

    /**
     * Adds the current custom params and the update time to the response JSON, saves it under
     * appId and returns the strategy parsed from it. Before parsing, it passes the JSON to the
     * current strategy's applyServerJson when that strategy came from the server. Parsing happens
     * before update_time is added to the JSON, so the returned strategy gets its time through
     * setUpdateTime instead.
     */
    public AppStrategy saveAppStrategy(Context context, String appId, JSONObject jsonStrategy){
        try {
            final CoreConfig config = CoreConfig.getInstance();
            final Map<String, Object> customParams = config.getCustomParams();
            // Only non-empty params are written; with none set, the JSON keeps whatever custom key
            // the server sent, if any.
            if (jsonStrategy != null && customParams != null && !customParams.isEmpty()) {
                jsonStrategy.put("custom", new JSONObject(customParams));
            }
        } catch (Throwable ignore) {}

        try {
            AppStrategy currentStrategy = StrategyManager.getInstance(context).getAppStrategy(appId);
            if(!currentStrategy.isLocal()) {
               currentStrategy.applyServerJson(jsonStrategy, null);
            }
        } catch (Throwable ignore){}

        AppStrategy strategy = AppStrategy.fromJsonObject(jsonStrategy);
        try {
            jsonStrategy.put(AppStrategy.Keys.UPDATE_TIME, System.currentTimeMillis());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(strategy != null) {
            strategy.setUpdateTime(System.currentTimeMillis());
        }
        // The saved JSON includes custom and update_time, so both are present when getAppStrategy
        // later loads it.
        PrefsUtil.saveString(context,"velvatra_strategy", appId, jsonStrategy.toString());

        return strategy;
    }
    /**
     * Looks up a placement by id through StrategyParser.lookupByKey over the real-time overlay map
     * and the static strategy's map, and returns null for a null id. The rest builds comma-joined
     * id lists for the log: units u1 and u2 log as [u1,u2].
     */
    public PlaceStrategy getPlaceSetting(String placementId) {
        if (placementId == null) {
            return null;
        }
        final Map<String, PlaceStrategy> map = staticStrategy != null ? staticStrategy.getPlaceStrategyMap() : null;
        final PlaceStrategy strategy = StrategyParser.lookupByKey(placementId, rtPlaceSettings, map);
        Logger.debug(TAG, "getPlaceSettingWithRt: plId=" + placementId
                + ", fromRt=" + rtPlaceSettings.containsKey(placementId)
                + ", found=" + (strategy != null) + (strategy != null ? ", source=" + strategy.getSource() : ""));
        if (strategy != null) {
            List<PlaceUnit> units = strategy.getUnits();
            StringBuilder unitIds = new StringBuilder("[");
            StringBuilder mIds = new StringBuilder("[");
            if (units != null) {
                for (int i = 0; i < units.size(); i++) {
                    if (i > 0) {
                        unitIds.append(",");
                        mIds.append(",");
                    }
                    unitIds.append(units.get(i).getUnitId());
                    mIds.append(units.get(i).getMediationId());
                }
            }
            unitIds.append("]");
            mIds.append("]");
            Logger.debug(TAG, "getPlaceSettingWithRt detail: plId=" + placementId
                    + ", format=" + strategy.getFormat()
                    + ", cacheNum=" + strategy.getCacheNum()
                    + ", source=" + strategy.getSource()
                    + ", units.size=" + (units != null ? units.size() : 0)
                    + ", unitIds=" + unitIds.toString()
                    + ", mediationIds=" + mIds.toString());
        }
        return strategy;
    }

    /**
     * True for a missing or local strategy without any time check; otherwise it defers to
     * isTimeToGetAppStrategy, which also consumes a pending forceRefresh.
     */
    public boolean shouldRequestStrategy(final AppStrategy curStrategy) {
        return (curStrategy == null) || curStrategy.isLocal() || StrategyManager.getInstance(context).isTimeToGetAppStrategy(CoreConfig.getInstance().getAppId());
    }

    /**
     * Change codes: "1" means there is no result, or one or both types are -1, or both types
     * match. "2" means the strategy id is the same. "4" means the type differs, which is treated
     * as a mediation switch. A missing curStrategy also gives "1": the caller passes the newly
     * fetched strategy first, and it is null when the response did not parse.
     */
    public final String checkChangeType(final AppStrategy curStrategy, final AppStrategy reqStrategy) {
        String type;
        if(reqStrategy == null || curStrategy == null) {
            type = "1";
        }else if(TextUtils.equals(reqStrategy.getStrategyId(), curStrategy.getStrategyId())) {
            type = "2";
        } else if((reqStrategy.getType() == -1 || curStrategy.getType() == -1) || reqStrategy.getType() == curStrategy.getType()) {
            type = "1";
        }else {
            type = "4";
        }
        return type;
    }

    /**
     * The raw saved JSON for appId, or an empty string when none is saved; it reads preferences
     * directly and leaves staticStrategy untouched.
     */
    public static String getStrategyJson(final Context context, final String appId) {
        return PrefsUtil.getString(context, "velvatra_strategy", appId, "");
    }

    public RealTimeConfig getTcpConfig() {
        if (staticStrategy == null) return null;
        return staticStrategy.getTcpConfig();
    }

    /**
     * Creates and registers a ChannelSelector when the static strategy enables TCP, then
     * initialises its TCP link with the app key bytes and salt. It returns without doing anything
     * when the selector already reports TCP as available, so repeated startRequest calls don't
     * reconnect.
     */
    public final void ensureChannelSelectorReady() {
        if (staticStrategy == null) return;
        final RealTimeConfig tcp = staticStrategy.getTcpConfig();
        if (tcp == null || !tcp.isTcpEnabled()) return;
        final RealTimeStrategyManager mgr = RealTimeStrategyManager.getInstance();
        ChannelSelector selector = mgr.getRequester();
        if (selector != null && selector.isTcpAvailable()) return;
        if (selector == null) {
            selector = new ChannelSelector();
            mgr.setRequester(selector);
            Logger.debug(TAG, "ensureChannelSelectorReady: created new ChannelSelector early (from SP static)");
        }
        selector.initTcp(tcp, getAppKeyBytes(), getHmacSalt());
        Logger.debug(TAG, "ensureChannelSelectorReady: initTcp called, addr=" + tcp.getTcpAddr());
    }

    /**
     * Only delegates to strategyLoader.cancel; the loading flag and the registered listeners are
     * left as they are.
     */
    public void failPendingRequest(String message) {
        strategyLoader.cancel(message);
    }

    /**
     * Same preference order as getAppStrategy, but it never triggers a load, so it returns null
     * while nothing has been loaded.
     */
    public AppStrategy getActiveStrategy() {
        if (rtStrategy != null) return rtStrategy;
        return staticStrategy;
    }
    
    /**
     * Init path. With a valid saved strategy it commits it as temporary and reports "2" at once.
     * Otherwise it arms a PreStrategyHandler: when the current strategy is the local default, the
     * strategy cached by strategyLoader races the server for the given timeout. It then registers
     * a listener that feeds the handler and starts the fetch.
     */
    public void requestStrategyForInit(final String appId, final String appKey, final long timeout, final StrategyCallback callback) {
        Logger.debug(TAG, "requestStrategyForInit enter, staticAppStrategy="
                + (staticStrategy == null ? "null" : ("isLocal=" + staticStrategy.isLocal() + ",updateTime=" + staticStrategy.getUpdateTime())));
        if (!isTimeToGetAppStrategy(appId)){
            // saved=false makes CoreConfig record it as the temp strategy instead of the active
            // one.
            commitStrategy(staticStrategy, false);
            Logger.debug(TAG, "has valid local cache strategy, no need to request server strategy");
            if (callback != null){
                callback.onStrategyResult("2", staticStrategy);
            }
            return;
        }

        Logger.debug(TAG, "requestStrategyForInit: strategy invalid, will request from server");

        final PreStrategyHandler handler = new PreStrategyHandler(callback);
        handler.setLocalStrategy(staticStrategy);
        // isTimeToGetAppStrategy has just loaded staticStrategy through getAppStrategy, so it is
        // set here; only a local default looks for a preloaded strategy.
        final AppStrategy pre = staticStrategy.local ? loadCachedStrategy(appId) : null;
        // startTimeout arms nothing when the held strategy came from the server or when pre is
        // null; in that case only the server result or the failure reaches the callback.
        handler.startTimeout(pre, timeout);
        // Registered before startRequest so the one-shot delivery can't happen before the listener
        // exists; if a fetch is already running, this listener receives that fetch's result.
        addListener(new StrategyListener() {
            @Override
            public void onStrategyReady(AppStrategy strategy) {
                handler.onServerStrategy(strategy);
            }

            @Override
            public void onStrategyFailed(String reason) {
                handler.onServerFailed("Failed to request config: " + reason);
            }
        });
        startRequest(appId, appKey);
    }

    /**
     * When the real-time channel is on and the main strategy is still valid, it asks
     * RealTimeStrategyManager for just the placement or smart-cache part and gives the listener
     * the current strategy whatever the outcome, so loading is never blocked by a real-time
     * failure. A placement id takes precedence over fmtKey, and with neither the type is "none".
     * When the channel is off it uses requestStrategy.
     */
    public void requestStrategyForLoad(final AppStrategy currentStrategy, final String placementId, final String fmtKey, final StrategyListener listener) {
        final boolean rtMode = shouldUseRtChannel();
        Logger.debug(TAG, "requestStrategyForLoadAuto: plId=" + placementId
                + ", fmtKey=" + fmtKey + ", useRt=" + rtMode);
        if (rtMode) {
            // An expired strategy or changed custom params needs a full fetch; a real-time partial
            // update would leave the base strategy stale.
            if (isTimeToGetAppStrategy(CoreConfig.getInstance().getAppId())) {
                Logger.debug(TAG, "requestStrategyForLoadAuto: 主策略过期/custom变更 → 全量重拉（非仅 RT）");
                requestStrategy(currentStrategy, listener);
                return;
            }
            final AppStrategy curStrategy = (currentStrategy != null) ? currentStrategy : staticStrategy;
            if (curStrategy == null) {
                if (listener != null) listener.onStrategyFailed("No strategy available");
                return;
            }
            final String type = placementId != null ? "placement"
                    : (fmtKey != null ? "smart_cache" : "none");
            RealTimeStrategyManager.getInstance().requestOnDemand(
                    type, placementId, fmtKey,
                    new RealTimeStrategyManager.Callback() {
                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onStrategyReady(curStrategy);
                            }
                        }

                        @Override
                        public void onError(String reason) {
                            Logger.debug(TAG, "requestStrategyForLoadAuto: RT failed, fallback with current strategy: " + reason);
                            if (listener != null) {
                                listener.onStrategyReady(curStrategy);
                            }
                        }

                        @Override
                        public void onSkipped() {
                            if (listener != null) {
                                listener.onStrategyReady(curStrategy);
                            }
                        }
                    });
        } else {
            requestStrategy(currentStrategy, listener);
        }
    }

    /**
     * Gives the listener the original strategy at once when there is one, and a background fetch
     * may still follow; it then only persists the new strategy and reports a switch. Without an
     * original strategy the listener waits for the fetch result or failure. A fetch starts only
     * when none is running; otherwise the new listener joins the one in flight.
     */
    public void requestStrategy(final AppStrategy originalStrategy, final StrategyListener listener) {
        final AtomicBoolean listenerNotified = new AtomicBoolean(false);
        if (originalStrategy != null) {
            listenerNotified.set(true);
            if (listener != null) {
                listener.onStrategyReady(originalStrategy);
            }
        }
        if (shouldRequestStrategy(originalStrategy)) {
            addListener(new StrategyManager.StrategyListener() {
                @Override
                public void onStrategyReady(AppStrategy newStrategy) {
                    // Argument order matters: the new strategy comes first and the original
                    // second; a null original gives change code "1", so no switch is reported.
                    final boolean changed = checkToCallbackSwitch(newStrategy, originalStrategy);
                    final CoreConfig cc = CoreConfig.getInstance();
                    cc.persistStrategy(newStrategy);
                    if (changed) {
                        cc.notifyStrategyChange("4", newStrategy, null);
                    }
                    if (!listenerNotified.get() && listener != null) {
                        listener.onStrategyReady(newStrategy);
                    }
                }

                @Override
                public void onStrategyFailed(String reason) {
                    if (!listenerNotified.get() && listener != null) {
                        listener.onStrategyFailed(reason);
                    }
                }
            });
            if (!isLoading()) {
                final CoreConfig cc = CoreConfig.getInstance();
                startRequest(cc.getAppId(), cc.getAppKey());
            }
        }
    }

    /**
     * Returns true when checkChangeType reports "4". The app's mediation switch listener, if one
     * is set, is called on the main thread with the second argument's mediation JSON and then the
     * first's, and only when both JSONs exist. The return value is true even when no listener is
     * called.
     */
    public final boolean checkToCallbackSwitch(final AppStrategy curStrategy, final AppStrategy reqStrategy) {
        Logger.debug(TAG, "checkToCallbackSwitch");
        boolean hasChanged = false;
        if (TextUtils.equals(checkChangeType(curStrategy, reqStrategy), "4")) {
            final MCMediationSwitchListener switchListener = CoreConfig.getInstance().getMediationSwitchListener();
            if (switchListener != null) {
                final JSONObject reqJson = reqStrategy.getMediationJson();
                final JSONObject curJson = curStrategy.getMediationJson();
                if (reqJson != null && curJson != null) {
                    // Converted to strings before posting, so the listener gets the JSON as it was
                    // at this point.
                    final String reqStr = reqJson.toString();
                    final String curStr = curJson.toString();
                    CoreConfig.getInstance().postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (switchListener != null) {
                                switchListener.onMediationSwitch(reqStr, curStr);
                            }
                        }
                    });
                }
            }
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Called with a fully parsed strategy, it drops every real-time overlay and reseeds
     * macCacheJson from the strategy's extra JSON, or an empty object when there is none. It
     * clears the channel's session disable and rebuilds or shuts the TCP link according to the new
     * tcp config, then rebuilds rtStrategy. A null argument does nothing.
     */
    public void onInitResponse(final AppStrategy fullParsed) {
        if (fullParsed == null) return;
        lastAppRtJson = null;
        rtPlaceSettings.clear();
        rtSmartCacheConfigs.clear();
        final JSONObject ext = fullParsed.getExtraJson();
        macCacheJson = (ext != null) ? ext : new JSONObject();
        final ChannelSelector ch = RealTimeStrategyManager.getInstance().getRequester();
        if (ch != null) {
            // Runs before the TCP decision below, so a previous session-level disable doesn't
            // outlive the full refresh.
            ch.resetSessionDisabled();
            final RealTimeConfig tcp = fullParsed.getTcpConfig();
            if (tcp != null && tcp.isTcpEnabled()) {
                ch.initTcp(tcp, getAppKeyBytes(), getHmacSalt());
                Logger.debug(TAG, "onInitResponse: TCP rebuilt after full refresh");
            } else {
                ch.shutdownTcp();
                Logger.debug(TAG, "onInitResponse: TCP shutdown (tcp_enable=false)");
            }
        }
        rebuildRtStrategy();
        Logger.debug(TAG, "onInitResponse: RT overlays cleared, macCache refreshed, rtst rebuilt");
    }

    /**
     * Applies one real-time response. The type block handles one overlay: "app" replaces
     * lastAppRtJson with the whole response, "placement" replaces the placement map, "smart_cache"
     * replaces the smart-cache map, and "none" merges app_st fields into the existing ones. An
     * empty section keeps the previous overlay. Every type, unknown ones included, then merges
     * m_a_c, applies tcp_cfg, copies the remaining top-level fields, rebuilds rtStrategy and
     * syncs; any exception is swallowed.
     */
    public void onRtResponse(final org.json.JSONObject serverData, final String reqType) {
        if (serverData == null || reqType == null) return;
        try {
            final String rawBody = serverData.toString();
            final int rawLen = rawBody.length();
            // Affects only the log: a body over 800 characters is cut, so 1200 characters log the
            // first 800 plus total=1200B.
            final String truncated = (rawLen > 800) ? (rawBody.substring(0, 800) + "...(truncated, total=" + rawLen + "B)") : rawBody;
            Logger.debug(TAG, "onRtResponse RAW: type=" + reqType + ", body=" + truncated);
            switch (reqType) {
                case "app": {
                    final JSONObject rtApp = serverData.optJSONObject("app_st");
                    if (rtApp != null && rtApp.length() > 0) {
                        // The whole response is stored, so app_st fields merged earlier by "none"
                        // responses and not repeated here are lost.
                        lastAppRtJson = serverData;
                        Logger.debug(TAG, "onRtResponse: type=app, lastAppRtJson REPLACED (newAppSt.size=" + rtApp.length() + ")");
                    } else {
                        Logger.debug(TAG, "onRtResponse: type=app, empty app_st, lastAppRtJson KEPT");
                    }
                    JSONObject curAppSt  = (lastAppRtJson != null) ? lastAppRtJson.optJSONObject("app_st") : null;
                    Logger.debug(TAG, "type=app after: lastAppRtJson.keys="
                            + (lastAppRtJson != null ? lastAppRtJson.names() : "null")
                            + ", app_st.keys=" + (curAppSt != null ? curAppSt.names() : "null"));
                    break;
                }
                case "placement": {
                    final JSONArray rtPls = serverData.optJSONArray("pls");
                    if (rtPls != null && rtPls.length() > 0) {
                        // Clearing before loading means placements missing from the new array stop
                        // overriding the static ones.
                        rtPlaceSettings.clear();
                        StrategyParser.loadPlacementsArray(rtPlaceSettings, rtPls);
                        Logger.debug(TAG, "onRtResponse: rtPls replaced, size=" + rtPlaceSettings.size() + ", arr=" + rtPls.length());
                    } else {
                        Logger.debug(TAG, "onRtResponse: type=placement, empty pls, rtPls KEPT (size=" + rtPlaceSettings.size() + ")");
                    }

                    Logger.debug(TAG, "type=placement after: rtPls.keys=" + ((AbstractMap<String, PlaceStrategy>) rtPlaceSettings).keySet());
                    break;
                }
                case "smart_cache": {
                    final JSONObject rtAppSt  = serverData.optJSONObject("app_st");
                    final JSONObject rtSC     = (rtAppSt != null) ? rtAppSt.optJSONObject("smart_cache_cfg") : null;
                    if (rtSC != null && rtSC.length() > 0) {
                        // Cleared first, so format keys missing from the new config fall back to
                        // the static map.
                        rtSmartCacheConfigs.clear();
                        StrategyParser.loadSmartCacheConfigs(rtSmartCacheConfigs, rtSC);
                        Logger.debug(TAG, "onRtResponse: rtSmartCacheCfg replaced, size=" + rtSmartCacheConfigs.size()
                                + ", appSt=" + (rtAppSt != null) + ", smartCacheCfg=" + true);
                    } else {
                        Logger.debug(TAG, "onRtResponse: type=smart_cache, empty smart_cache_cfg, rtSmartCacheCfg KEPT (size="
                                + rtSmartCacheConfigs.size() + ", appSt=" + (rtAppSt != null) + ", scJson=" + (rtSC != null) + ")");
                    }
                    Logger.debug(TAG, "type=smart_cache after: rtSmartCacheCfg.keys=" + ((AbstractMap<String, PlacementConfig>) rtSmartCacheConfigs).keySet() + ", scJson=" + (rtSC != null ? rtSC.toString() : "null"));
                    break;
                }
                case "none": {
                    final JSONObject rtAppSt = serverData.optJSONObject("app_st");
                    if (rtAppSt != null && rtAppSt.length() > 0) {
                        // Unlike "app", this merges field by field: existing app_st entries absent
                        // from the response are kept, and entries with the same name are
                        // overwritten.
                        if (lastAppRtJson == null) lastAppRtJson = new JSONObject();
                        JSONObject target = lastAppRtJson.optJSONObject("app_st");
                        if (target == null) {
                            target = new JSONObject();
                            lastAppRtJson.put("app_st", target);
                        }
                        Iterator<String> it = rtAppSt.keys();
                        while (it.hasNext()) {
                            String k = it.next();
                            target.put(k, rtAppSt.get(k));
                        }
                        Logger.debug(TAG, "onRtResponse: type=none, app_st merged " + rtAppSt.length() + " subfields");
                    } else {
                        Logger.debug(TAG, "onRtResponse: type=none, lastAppRtJson.app_st KEPT (no app_st in response)");
                    }
                    JSONObject curAppSt = (lastAppRtJson != null) ? lastAppRtJson.optJSONObject("app_st") : null;
                    Logger.debug(TAG, "type=none after: lastAppRtJson.keys="
                            + (lastAppRtJson != null ? lastAppRtJson.names() : "null")
                            + ", app_st.keys=" + (curAppSt != null ? curAppSt.names() : "null"));
                    break;
                }
            }
            final JSONObject rtMac = serverData.optJSONObject("m_a_c");
            // The response's m_a_c may be null; the current macCacheJson is passed along with it
            // either way.
            macCacheJson = StrategyParser.mergeJson(macCacheJson, rtMac);
            updateRtTcpConfig(serverData);
            // When lastAppRtJson is null, a fresh object collects the fields, and it is stored
            // only if at least one field was copied.
            JSONObject target = (lastAppRtJson != null) ? lastAppRtJson : new JSONObject();
            boolean merged = false;
            Iterator<String> topIt = serverData.keys();
            while (topIt.hasNext()) {
                String k = topIt.next();
                // Same exclusion list as the top-level merge in rebuildRtStrategy, so this loop
                // never copies those sections into lastAppRtJson.
                if ("app_st".equals(k) || "pls".equals(k) || "smart_cache_cfg".equals(k)
                        || "m_a_c".equals(k) || "tcp_cfg".equals(k) || "custom".equals(k)
                        || "update_time".equals(k)) {
                    continue;
                }
                target.put(k, serverData.get(k));
                merged = true;
            }
            if (merged) {
                lastAppRtJson = target;
                Logger.debug(TAG, "onRtResponse: top-level fields merged into lastAppRtJson (type=" + reqType + ", keys=" + serverData.names() + ")");
            }
            // Runs after every overlay has been updated, so the merged view reflects this whole
            // response.
            rebuildRtStrategy();
            ConfigManager.getInstance().sync(false);
            // Only app-level responses update CoreConfig's active strategy; placement and
            // smart-cache data reach callers through lookups and the rebuilt view.
            if ("app".equals(reqType) || "none".equals(reqType)) {
                AppStrategy newSt = getAppStrategy(CoreConfig.getInstance().getAppId());
                if (newSt != null) {
                    CoreConfig.getInstance().setActiveStrategy(newSt);
                    ConfigCenter.getInstance().sync();
                }
            }
        } catch (Throwable t) {}
    }

    /**
     * Applies a tcp_cfg section to the static strategy's tcp config and acts on the before/after
     * change: TCP turned off shuts the channel, turned on initialises it, and an address change
     * while it stays on rebuilds it. The polling interval is always reset, and real-time turning
     * off stops polling but keeps the TCP channel. Without tcp_cfg, a static strategy or a tcp
     * config it does nothing.
     */
    public final void updateRtTcpConfig(final org.json.JSONObject newData) {
        final org.json.JSONObject rtTcp = newData.optJSONObject("tcp_cfg");
        if (rtTcp == null) return;
        if (staticStrategy == null) return;
        final RealTimeConfig tcp = staticStrategy.getTcpConfig();
        if (tcp == null) return;

        // Old values must be read before updateFromJson, which changes the same object that is
        // read again below.
        final boolean oldRt = tcp.isRtEnabled();
        final boolean oldTcp = tcp.isTcpEnabled();
        final String oldAddr = tcp.getTcpAddr();
        tcp.updateFromJson(rtTcp);
        final boolean newRt = tcp.isRtEnabled();
        final boolean newTcp = tcp.isTcpEnabled();
        final String newAddr = tcp.getTcpAddr();
        Logger.debug(TAG, "updateRtTcpConfig: rt=" + oldRt + "→" + newRt
                + ", tcp=" + oldTcp + "→" + newTcp + ", addr=" + oldAddr + "→" + newAddr);
        final RealTimeStrategyManager mgr = RealTimeStrategyManager.getInstance();
        mgr.setIntervalMs(tcp.getIntervalMs());
        final ChannelSelector ch = mgr.getRequester();
        if (ch != null) {
            if (oldTcp && !newTcp) {
                ch.shutdownTcp();
                Logger.debug(TAG, "updateRtTcpConfig: TCP channel disabled (tcp_enable off)");
            } else if (!oldTcp && newTcp) {
                ch.initTcp(tcp, getAppKeyBytes(), getHmacSalt());
                Logger.debug(TAG, "updateRtTcpConfig: TCP channel enabled (tcp_enable on)");
            } else if (newTcp && !TextUtils.equals(oldAddr, newAddr)) {
                ch.shutdownTcp();
                ch.initTcp(tcp, getAppKeyBytes(), getHmacSalt());
                Logger.debug(TAG, "updateRtTcpConfig: tcp_addr changed, TCP rebuilt with new host");
            }
        }
        if (oldRt && !newRt) {
            mgr.stopPolling();
            Logger.debug(TAG, "updateRtTcpConfig: RT polling stopped (rt_enable off), TCP channel kept");
        }
    }

    /**
     * Races the server fetch against a timer. If the timer fires first, the preloaded strategy is
     * committed and reported with "3", and a later server result comes through onStrategyTimeout
     * instead of onStrategyResult. A server answer cancels an armed timer. serverResponded,
     * timerFired and timerArmed record which side has happened so far.
     */
    public class PreStrategyHandler {
        public AppStrategy preStrategy;
        public AppStrategy localStrategy;
        /**
         * Baseline for switch detection: it starts as the local strategy and becomes the preloaded
         * strategy once the timer fires.
         */
        public AppStrategy fallbackStrategy;
        public AtomicBoolean serverResponded;
        public AtomicBoolean timerFired;
        public AtomicBoolean timerArmed;
        public DelayedTask timerTask;
        public String logTag = "velvatra_" + PreStrategyHandler.class.getSimpleName();
        public StrategyCallback callback;

        public PreStrategyHandler(StrategyCallback callback) {
            this.serverResponded = new AtomicBoolean(false);
            this.timerFired = new AtomicBoolean(false);
            this.timerArmed = new AtomicBoolean(false);
            this.callback = callback;
        }

        /**
         * A zero or negative interval commits the preloaded strategy at once on the calling
         * thread; in requestStrategyForInit that happens before the request is started.
         */
        public void startTimeout(final AppStrategy appStrategy, final long timerInterval) {
            if (localStrategy != null && !localStrategy.isLocal()) {
                Logger.warn(logTag, "checkToStartTimeout, has local cache strategy, no need to start timer for pre strategy");
                return;
            }else if (appStrategy == null) {
                Logger.warn(logTag, "checkToStartTimeout, not found pre strategy, no need to start timer for pre strategy");
                return;
            }

            timerArmed.set(true);
            preStrategy = appStrategy;
            Logger.warn(logTag, "checkToStartTimeout, found pre strategy, need to start timer for pre strategy");

            timerTask = new DelayedTask() {
                @Override
                public void run() {
                    commitStrategy(appStrategy, false);
                    onTimerFired("3", appStrategy);
                }
            };

            if (timerInterval <= 0) {
                timerTask.run();
            } else {
                TimerScheduler.getInstance().schedule(timerTask, timerInterval, false);
            }

        }

        public void setLocalStrategy(final AppStrategy appStrategy) {
            this.localStrategy = appStrategy;
            this.fallbackStrategy = appStrategy;
        }

        /**
         * After a server response it only records that the timer fired; before one, it reports the
         * strategy and makes it the baseline that later server results are compared against.
         */
        public synchronized void onTimerFired(final String changeType, final AppStrategy strategy) {
            Logger.debug(logTag, "pre strategy timer up");
            timerFired.set(true);
            timerArmed.set(false);

            if (serverResponded.get()) return;
            fallbackStrategy = strategy;

            if(callback != null) {
                callback.onStrategyResult(changeType, strategy);
            }
        }

        /**
         * A null strategy counts as a failure. Otherwise a switch relative to fallbackStrategy is
         * reported as "4", and anything else as "1".
         */
        public synchronized void onServerStrategy(final AppStrategy newStrategy) {
            if (timerArmed.get()) TimerScheduler.getInstance().cancel(timerTask);

            if(newStrategy == null) {
                onServerFailed("Failed to request config: return empty");
                return;
            }

            boolean changed = checkToCallbackSwitch(newStrategy, fallbackStrategy);
            if(changed) {
                deliverResult("4", newStrategy);
                return;
            }

            deliverResult("1", newStrategy);
        }

        /**
         * Marks the server as answered, so a timer firing later reports nothing, and routes the
         * result by whether the timer had already fired.
         */
        public synchronized void deliverResult(final String changeType, final AppStrategy strategy) {
            serverResponded.set(true);
            if(callback != null) {
                if (timerFired.get()) {
                    callback.onStrategyTimeout(changeType, strategy);
                }else {
                    callback.onStrategyResult(changeType, strategy);
                }
            }

        }

        /**
         * getAndSet reports a failure at most once and marks the server as answered. With a
         * preloaded strategy and the timer not yet fired, that strategy is committed and reported
         * as "3" so init can go on; otherwise the callback gets onRequestError. When the timer has
         * already fired, the preloaded strategy was committed at that point and only the error is
         * reported.
         */
        public synchronized void onServerFailed(final String reason) {
            if (timerArmed.get()) TimerScheduler.getInstance().cancel(timerTask);

            if (serverResponded.getAndSet(true)) return;

            if (preStrategy != null && !timerFired.get()) {
                Logger.debug(logTag, "failed to get server strategy, use pre strategy");
                commitStrategy(preStrategy, false);
                if (callback != null) {
                    callback.onStrategyResult("3", preStrategy);
                }
            } else if (callback != null) {
                callback.onRequestError(reason);
            }
        }
    }

    /**
     * A JSONObject is saved and parsed; a parsed strategy replaces staticStrategy and is committed
     * as saved, and listeners are notified with the parsed strategy even when it is null. Any
     * other data only logs, so the listeners stay registered for the next result.
     */
    public final void handleAppStrategyResponse(final Context context, final int status, final Object data, final String appId) {
        if (data instanceof JSONObject) {
            final AppStrategy curStrategy = saveAppStrategy(context, appId, (JSONObject) data);
            if (curStrategy != null) {
                staticStrategy = curStrategy;
                commitStrategy(curStrategy, true);
            }
            notifyListeners(curStrategy, null);
        } else {
            Logger.warn(TAG, "get app Strategy error");
        }

    }

    /**
     * Publishes a strategy: it posts an event, re-inits plugins, restarts ad refreshes with its
     * refresh config when refresh is on, records it in CoreConfig as active (saved) or temp, then
     * enqueues its config task. Used for fetched strategies and for preloaded or cached ones
     * alike.
     */
    public final void commitStrategy(AppStrategy strategy, boolean saved) {
        TaskExecutor.getInstance().post(new Events.AppStrategyEvent(strategy));
        PluginBridge.getInstance(context).callInit(strategy);
        final CoreConfig coreConfig = CoreConfig.getInstance();
        if (coreConfig.isRefreshEnabled()) {
            final AdRefresher controller = coreConfig.getRefreshController();
            if (controller != null) {
                controller.startRefreshes(strategy.getRefreshConfig());
            }
        }

        if (saved) {
            coreConfig.setActiveStrategy(strategy);
        } else {
            coreConfig.setTempStrategy(strategy);
        }

        publishStrategyToSdk(strategy);
    }

    /**
     * Does nothing for a null strategy or one without a config task; errors from enqueueing or
     * syncing are swallowed.
     */
    public final void publishStrategyToSdk(final AppStrategy strategy) {
        if (strategy != null) {
            try {
                final SyncTask task = strategy.getConfigTask();
                if (task != null) {
                    TaskExecutor.getInstance().enqueue(task);
                    ConfigCenter.getInstance().sync();
                }
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Builds the request with the static strategy's params, which are null on a first launch
     * without a saved strategy.
     */
    public final void requestStrategyViaHttps(String appId, String appKey) {
        final ConfigurableRequest request = new ConfigurableRequest(context, appId, appKey,
                (staticStrategy != null ? staticStrategy.getParams() : null), "");

        // One-element arrays, because the anonymous listener can't assign to captured local
        // variables.
        final long[] startedAt = new long[1];
        final long[] startedElapsed = new long[1];

        request.load(0, new RequestListener() {
            @Override
            public void onStatusChanged(int status) {
                startedAt[0] = System.currentTimeMillis();
                startedElapsed[0] = SystemClock.elapsedRealtime();
            }

            // onProgress is treated as cancellation: it clears loading and fails every waiting
            // listener.
            @Override
            public void onProgress(int progress) {
                loading = false;
                notifyListeners(null, "Request cancel");
            }

            @Override
            public void onResult(final int status, final Object result) {
                loading = false;
                final CoreConfig config = CoreConfig.getInstance();
                // Clears the stored deletion flag on every successful response, as the TCP path
                // does.
                PrefsUtil.saveLong(config.getContext(),"velvatra_app_is_delete", "is_delete", 0L);
                handleAppStrategyResponse(context, status, result, appId);
            }


            @Override
            public void onError(int status, String errMsg, ErrorInfo info) {
                // Each terminal callback clears loading so that the next startRequest can run; a
                // null message becomes a generic one for the listeners.
                loading = false;
                Logger.warn(TAG, "app strg failed: " + errMsg);
                notifyListeners(null, errMsg == null ? "Request Strategy error." : errMsg);
            }
        });
    }
}
