/*
 * Holds the SDK's process-wide state in one lazily created instance and drives startup.
 * initWithoutStart records the app context, ids and first-launch flag, and sets up the refresher
 * and the lifecycle tracker. start then asks StrategyManager for a strategy and hands it to
 * initMediations, which starts one adapter per mediation id through startMediation. Each start is
 * tracked by a MediationState in the mediations map, whose waiters let initMediations collect
 * every outcome before report delivers one MCInitResult on the main thread. The strategy getters
 * prefer the active strategy over the temporary one, and the setters store privacy, debug and
 * placement settings that other classes read.
 */
package com.velvatra.core.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velvatra.core.ad.ActivityLifecycleTracker;
import com.velvatra.core.ad.AdRefresher;
import com.velvatra.core.ad.Constants;
import com.velvatra.core.api.AdFilterConfig;
import com.velvatra.core.api.MCDebuggerConfig;
import com.velvatra.core.api.MCDevPrivacyConfig;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationCustomHandler;
import com.velvatra.core.api.MCMediationSwitchListener;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.config.ConfigCenter;
import com.velvatra.core.domain.DomainManager;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdapterError;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.core.util.IdGenerator;
import com.velvatra.core.util.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's state: the app's identity and settings, the strategy in force and the mediation
 * adapters it started.
 */
public class CoreConfig {

    public static final String TAG = "CoreConfig";
    /** How long init waits for the server before it uses the pre-strategy, when the app set none. */
    public static final long DEFAULT_WAITING_SETTING_MS = 5000L;

    /**
     * Created once by getInstance. It is volatile so that a thread passing the unlocked null check
     * sees the fully built object.
     */
    public static volatile CoreConfig instance;
    /**
     * Set by each initWithoutStart from the first_launch_ts preference, and null until then.
     */
    public static volatile String firstLaunchReq;

    public volatile Context context;
    public volatile String appId;
    public volatile String appKey;
    public volatile String requestId;
    public volatile String userId;
    public volatile String channel;
    public volatile String subChannel;
    public volatile String syId;
    public volatile String bkId;
    public volatile Map<String, Object> customParams;
    public volatile boolean logDebug;
    public volatile Boolean muted;
    public volatile Boolean hasUserConsent;
    public volatile Boolean doNotSell;
    public volatile Boolean ageRestrictedUser;
    /**
     * Stays VELVATRA.UNKNOWN until setPersonalizedAdState is called.
     */
    public volatile int personalizedAdState = VELVATRA.UNKNOWN;
    public volatile boolean privacySettingEnable;
    public volatile MCDevPrivacyConfig devPrivacyConfig;
    public volatile String[] deniedDeviceInfo;
    /**
     * -1 means unset, and start then waits DEFAULT_WAITING_SETTING_MS. Any value from 0 up is
     * passed as given.
     */
    public volatile long timeoutForWaitingSetting = -1;
    public volatile String localStrategyAssetPath;
    public volatile MCMediationSwitchListener mediationSwitchListener;
    public volatile MCMediationCustomHandler mediationObjectCustomHandler;
    public volatile AdFilterConfig adFilterConfig;
    public volatile MCDebuggerConfig debuggerConfig;
    /**
     * Keyed by placement id. A placement with no entry reads as not disabled in
     * isAutoLoadDisabled.
     */
    public final Map<String, Boolean> autoLoadDisabled = new ConcurrentHashMap<>();
    public volatile AppStrategy activeStrategy;
    /**
     * Read by getAppStrategy only while activeStrategy is null.
     */
    public volatile AppStrategy tempStrategy;
    public volatile AdRefresher refreshController;
    public volatile ActivityLifecycleTracker lifecycleTracker;
    /** One entry per mediation id that a strategy named, with its adapter and how its start ended. */
    public final ConcurrentHashMap<Integer, MediationState> mediations = new ConcurrentHashMap<>();

    public static CoreConfig getInstance() {
        if (instance == null) {
            synchronized (CoreConfig.class) {
                if (instance == null) {
                    instance = new CoreConfig();
                }
            }
        }
        return instance;
    }

    // ---------------------------------------------------------------- start

    public void init(Context context, String appId, String appKey, MCInitListener listener) {
        initWithoutStart(context, appId, appKey);
        start(listener);
    }

    public void initWithoutStart(Context context, String appId, String appKey) {
        // The application context is kept when there is one, so the held instance does not pin the
        // caller's activity. The context passed in must not be null, since getApplicationContext
        // is called on it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
        this.appKey = appKey;
        // Every init call makes a new request id, even on the same instance.
        this.requestId = IdGenerator.create();
        // A stored first_launch_ts of 0, which is also what a missing value reads as, marks the
        // first launch. The current time is then saved, so every later init reads a nonzero value
        // and gets "2".
        boolean first = PrefsUtil.getLong(this.context, "velvatra_sdk", "first_launch_ts", 0L) == 0L;
        if (first) {
            PrefsUtil.saveLong(this.context, "velvatra_sdk", "first_launch_ts", System.currentTimeMillis());
        }
        firstLaunchReq = first ? "1" : "2";
        StrategyManager.getInstance(this.context).setContext(this.context);
        // Created only once, so a repeated init keeps the same refresher. isRefreshEnabled is true
        // from here on.
        if (refreshController == null) {
            refreshController = new AdRefresher();
        }
        DomainManager.getInstance().initDomain(this.context);
        // Registered only when the stored context is the Application, and only while no tracker
        // exists, so a repeated init does not add a second set of callbacks.
        if (this.context instanceof Application && lifecycleTracker == null) {
            // Called from an activity, the app is in the foreground, so its session starts now.
            lifecycleTracker = new ActivityLifecycleTracker(context instanceof Activity);
            ((Application) this.context).registerActivityLifecycleCallbacks(lifecycleTracker);
        }
    }

    /**
     * Gets the app strategy (persisted, from the server, or the pre-strategy) and starts the
     * mediations it names; the listener hears once, on the main thread.
     */
    public void start(final MCInitListener listener) {
        // The context is null when initWithoutStart has not run. The listener then gets an error
        // result and no strategy is requested.
        if (context == null) {
            report(listener, MCInitResult.create("init, context = null"));
            return;
        }
        // Shared by the three callbacks so that the listener is reported at most once. Whichever
        // of a result or an error comes first wins, and a later one is dropped.
        final AtomicBoolean reported = new AtomicBoolean(false);
        // Example: unset (-1) gives 5000 ms, 2000 gives 2000 ms and 0 gives 0 ms. Any negative
        // value falls back to the default.
        long timeout = timeoutForWaitingSetting >= 0 ? timeoutForWaitingSetting : DEFAULT_WAITING_SETTING_MS;
        StrategyManager.getInstance(context).requestStrategyForInit(appId, appKey, timeout, new StrategyManager.StrategyCallback() {
            @Override
            public void onStrategyResult(String changeType, AppStrategy strategy) {
                Logger.debug(TAG, "init strategy result, changeType=" + changeType);
                if (!reported.getAndSet(true)) {
                    initMediations(strategy, listener);
                }
            }

            @Override
            public void onStrategyTimeout(String type, AppStrategy strategy) {
                // A strategy that arrives after init already went ahead with the pre-strategy is
                // only logged here.
                Logger.debug(TAG, "server strategy arrived after the pre strategy, changeType=" + type);
            }

            @Override
            public void onRequestError(String message) {
                Logger.warn(TAG, "init failed: " + message);
                if (!reported.getAndSet(true)) {
                    report(listener, MCInitResult.create(message));
                }
            }
        });
    }

    /**
     * Starts every mediation the strategy names that has not been started yet; the listener, if
     * any, gets all of them once each has ended.
     */
    public void initMediations(AppStrategy strategy, final MCInitListener listener) {
        // A null strategy is treated as naming no mediation.
        final List<Integer> ids = strategy != null ? strategy.getMediationIds() : new ArrayList<Integer>();
        // One result object is filled by every mediation's callback and reported once.
        final MCInitResult result = new MCInitResult();
        if (ids.isEmpty()) {
            result.errorMsg = "The strategy names no mediation";
            report(listener, result);
            return;
        }
        // Counts the mediations still running.
        final AtomicInteger left = new AtomicInteger(ids.size());
        for (final Integer id : ids) {
            // startMediation may return the state of an id that was already started. If that start
            // has ended, whenDone runs the callback at once on this thread.
            final MediationState state = startMediation(id, strategy);
            state.whenDone(new Runnable() {
                @Override
                public void run() {
                    // Adapters can finish on different threads, so the two result collections are
                    // filled under the result's lock.
                    synchronized (result) {
                        if (state.error == null) {
                            result.successMediationIdList.add(id);
                        } else {
                            result.failedMediationIdMap.put(id, state.error);
                        }
                    }
                    // Only the callback that brings the count to 0 reports. With ids [1, 3], the
                    // first finish leaves 1, and the second leaves 0 and sends the result.
                    if (left.decrementAndGet() == 0) {
                        report(listener, result);
                    }
                }
            });
        }
    }

    public final MediationState startMediation(final int id, AppStrategy strategy) {
        final MediationState state = new MediationState();
        // putIfAbsent keeps one state per id, so a second caller, even a concurrent one, gets the
        // first state and no second adapter is made. A failed state stays in the map, so later
        // calls return it instead of trying again.
        MediationState existing = mediations.putIfAbsent(id, state);
        if (existing != null) {
            return existing;
        }
        try {
            // The adapter class is named by Constants for the id and is built by reflection
            // through its no-argument constructor.
            state.adapter = (MCMediationAdapter) Class.forName(Constants.getAdapterClassName(id)).newInstance();
        } catch (Throwable t) {
            // Any throwable, including a missing class, ends the start with an error message and
            // runs the waiters at once. The adapter field stays null.
            state.finish(new AdapterError(t).getErrorMessage("No adapter for mediation id " + id));
            return state;
        }
        // The strategy must not be null here. initMediations only calls this with ids taken from a
        // non-null strategy.
        state.adapter.initialize(context, strategy.getMediationConfig(id), new MCInitListener() {
            @Override
            public void onMediationInitFinished(MCInitResult initResult) {
                // An entry for this id in the failed map decides the outcome. If the id is neither
                // failed nor listed as a success, the overall errorMsg is used, and a null
                // errorMsg counts as a successful start.
                String error = initResult.getFailedMediationIdMap().get(id);
                if (error == null && !initResult.getSuccessMediationIdList().contains(id)) {
                    error = initResult.getErrorMsg();
                }
                state.finish(error);
            }
        });
        return state;
    }

    /** The started adapter of a mediation id, or null. */
    public MCMediationAdapter getMediationAdapter(int mediationId) {
        MediationState state = mediations.get(mediationId);
        // An adapter whose start is still running or has failed is not returned. It is handed out
        // only once done with no error.
        return state != null && state.done && state.error == null ? state.adapter : null;
    }

    public final void report(final MCInitListener listener, final MCInitResult result) {
        if (listener == null) return;
        // The result is posted even when the caller is already on the main thread, so the listener
        // always runs later and never inside the caller.
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onMediationInitFinished(result);
            }
        });
    }

    public void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A mediation's start: its adapter, and once done, null or its error message. */
    public static class MediationState {
        /**
         * Set before initialize is called. It stays null when the class could not be loaded.
         */
        public MCMediationAdapter adapter;
        public volatile boolean done;
        public volatile String error;
        /**
         * Guarded by the state's own lock in whenDone and finish.
         */
        public final List<Runnable> waiters = new ArrayList<>();

        public void whenDone(Runnable r) {
            // The check and the add happen under the same lock that finish takes. A runnable is
            // therefore either queued before finish copies the list, or sees done and runs itself,
            // so none is lost.
            synchronized (this) {
                if (!done) {
                    waiters.add(r);
                    return;
                }
            }
            // Runs outside the lock, on the caller's thread.
            r.run();
        }

        public void finish(String error) {
            List<Runnable> toRun;
            synchronized (this) {
                this.error = error;
                this.done = true;
                // The waiters are copied and cleared under the lock, then run outside it, so a
                // waiter that calls back into whenDone does not block.
                toRun = new ArrayList<>(waiters);
                waiters.clear();
            }
            for (Runnable r : toRun) r.run();
        }
    }

    // ---------------------------------------------------------------- strategy

    public AppStrategy getAppStrategy() {
        // The field is read once into a local, so the null check and the returned value see the
        // same strategy.
        AppStrategy active = activeStrategy;
        return active != null ? active : tempStrategy;
    }

    public void setActiveStrategy(AppStrategy strategy) {
        this.activeStrategy = strategy;
    }

    public void setTempStrategy(AppStrategy strategy) {
        this.tempStrategy = strategy;
    }

    public void persistStrategy(AppStrategy strategy) {
        // A null strategy is ignored, and the current active strategy stays.
        if (strategy != null) {
            setActiveStrategy(strategy);
        }
    }

    /** Change type "4" is a mediation switch: the new strategy's mediations are started. */
    public void notifyStrategyChange(String changeType, AppStrategy strategy, String message) {
        Logger.debug(TAG, "strategy change " + changeType + (message != null ? ": " + message : ""));
        // Only change type "4" triggers a ConfigCenter sync. Every other type is only logged.
        if ("4".equals(changeType)) {
            ConfigCenter.getInstance().sync();
        }
    }

    public boolean isAppSuspended(String appId) {
        // Reads is_delete from the velvatra_app_is_delete preferences. Only 1 means suspended, and
        // a missing value reads as 0.
        return PrefsUtil.getLong(context, "velvatra_app_is_delete", "is_delete", 0L) == 1L;
    }

    /** The mediation configuration of the strategy in force, grouped by placement. */
    public String getMediationConfig() {
        AppStrategy strategy = getAppStrategy();
        // Returns "{}" while no strategy is in force.
        return strategy != null ? strategy.getMediationJson().toString() : "{}";
    }

    public boolean isRefreshEnabled() {
        return refreshController != null;
    }

    public AdRefresher getRefreshController() {
        return refreshController;
    }

    // ---------------------------------------------------------------- settings

    public void setCustomRule(Map<String, Object> data) {
        // A copy is stored, so later changes to the caller's map do not alter the kept rule. The
        // equality test compares contents.
        Map<String, Object> rule = data != null ? new HashMap<>(data) : null;
        // Example: passing a map with the same contents twice makes the second call return here
        // without scheduling anything. A null after a null returns too.
        if (rule == null ? customParams == null : rule.equals(customParams)) {
            return;
        }
        customParams = rule;
        // Only a changed rule schedules a custom real-time strategy request.
        RealTimeStrategyManager.getInstance().scheduleCustomRt();
    }

    public void setCustomParams(Map<String, Object> params) {
        // Unlike setCustomRule, this stores the caller's map itself and schedules nothing.
        this.customParams = params;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // The value reaches only the adapters whose start ended without error. It is also kept in
        // muted for later readers.
        for (MediationState state : mediations.values()) {
            if (state.adapter != null && state.done && state.error == null) {
                state.adapter.setMuted(muted);
            }
        }
    }

    public void showMediationDebugger(int mediationId, String adUnitId) {
        MCMediationAdapter adapter = getMediationAdapter(mediationId);
        // The adapter is null until its mediation has finished starting without error.
        if (adapter == null) {
            Logger.warn(TAG, "showMediationDebugger: mediation " + mediationId + " is not started");
            return;
        }
        adapter.showMediationDebugger(context, adUnitId);
    }

    public void setLocalStrategyAssetPath(Context context, String path) {
        // The context is filled in only when none is set yet, so a later init still replaces it.
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
        this.localStrategyAssetPath = path;
    }

    public void setHasUserConsent(Context context, boolean hasUserConsent) {
        this.hasUserConsent = hasUserConsent;
    }

    public void setDoNotSell(Context context, boolean doNotSell) {
        this.doNotSell = doNotSell;
    }

    public void setIsAgeRestrictedUser(boolean ageRestrictedUser) {
        this.ageRestrictedUser = ageRestrictedUser;
    }

    public void setPersonalizedAdState(int state) {
        this.personalizedAdState = state;
    }

    public void setPrivacySettingEnable(boolean enabled) {
        this.privacySettingEnable = enabled;
    }

    public void setDevPrivacyConfig(MCDevPrivacyConfig config) {
        this.devPrivacyConfig = config;
    }

    public void setDeniedUploadDeviceInfo(String[] denied) {
        this.deniedDeviceInfo = denied;
    }

    public String[] getDenyConfig() {
        return deniedDeviceInfo;
    }

    public void setAutoLoadDisabled(String placementId, boolean disabled) {
        if (placementId != null) {
            autoLoadDisabled.put(placementId, disabled);
        }
    }

    public boolean isAutoLoadDisabled(String placementId) {
        // A null placement id or a missing entry reads as false.
        return placementId != null && Boolean.TRUE.equals(autoLoadDisabled.get(placementId));
    }

    public void setTimeoutForWaitingSetting(long millis) {
        this.timeoutForWaitingSetting = millis;
    }

    public void setLogDebug(boolean logDebug) {
        this.logDebug = logDebug;
    }

    public boolean isLogDebug() {
        return logDebug;
    }

    /**
     * Returns null until setMuted has been called.
     */
    public Boolean isMuted() {
        return muted;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }

    public String getChannel() {
        return channel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public void setMediationSwitchListener(MCMediationSwitchListener listener) {
        this.mediationSwitchListener = listener;
    }

    public MCMediationSwitchListener getMediationSwitchListener() {
        return mediationSwitchListener;
    }

    public void setMediationObjectCustomHandler(MCMediationCustomHandler handler) {
        this.mediationObjectCustomHandler = handler;
    }

    public MCMediationCustomHandler getMediationObjectCustomHandler() {
        return mediationObjectCustomHandler;
    }

    public void setAdFilterConfig(AdFilterConfig config) {
        this.adFilterConfig = config;
    }

    public void setDebuggerConfig(MCDebuggerConfig config) {
        this.debuggerConfig = config;
    }

    // ---------------------------------------------------------------- identity

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    /** The app key, which the request classes send as their unit id. */
    public String getUnitId() {
        return appKey;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSyId() {
        return syId;
    }

    public String getBkId() {
        return bkId;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    /** "1" when this process made the app's first launch, "2" after that. */
    public static String getFirstLaunchReq() {
        return firstLaunchReq;
    }

    public boolean isCnSDK() {
        // Always false, so isOverseas always returns true.
        return false;
    }

    public boolean isOverseas() {
        return !isCnSDK();
    }
}
