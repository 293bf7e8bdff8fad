/*
 * Lazy singleton holding the strategy whose tracking settings are in force. sync copies in either
 * CoreConfig's strategy or StrategyManager's active one. getConfig falls back to a built-in local
 * strategy when neither exists. Tracked events are stamped with their type and handed to
 * SendDispatcher under their format id, and SyncTask calls sync(true) whenever a strategy is
 * published.
 */
package com.velvatra.core.config;

import com.velvatra.core.dispatch.SendDispatcher;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdEvent;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.strategy.StrategyManager;

/**
 * The tracking settings in force (the filter and immediate maps, the send switches), taken from
 * the strategy, and the entry of tracked events into the send pipeline.
 */
public class ConfigManager {

    public static final String TAG = "ConfigManager";
    public static volatile ConfigManager instance;

    /**
     * Volatile, so a strategy set by sync on one thread is seen by readers on another.
     */
    public volatile AppStrategy config;

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * full: the strategy CoreConfig holds in force; otherwise the real-time strategy that
     * StrategyManager has just rebuilt.
     */
    public void sync(boolean full) {
        CoreConfig core = CoreConfig.getInstance();
        AppStrategy strategy = full ? core.getAppStrategy()
                : StrategyManager.getInstance(core.getContext()).getActiveStrategy();
        // A null strategy keeps the one already in force rather than clearing it.
        if (strategy != null) {
            config = strategy;
        }
    }

    public AppStrategy getConfig() {
        if (config == null) {
            sync(true);
        }
        // Read once into a local so a concurrent sync cannot swap it between the check and the
        // return. The fallback local strategy is not stored, so the next call tries sync again.
        AppStrategy current = config;
        return current != null ? current : StrategyManager.createLocalStrategy();
    }

    public boolean isEventSendDisabled() {
        return getConfig().eventSendDisabled;
    }

    public boolean isRequestSendDisabled() {
        return getConfig().requestSendDisabled;
    }

    /** The event goes to the send pipeline under its format id (-1 when it has none). */
    public void handleTrackingEvent(int eventType, AdEvent event) {
        event.typeId = String.valueOf(eventType);
        int formatId = -1;
        // A missing or non-numeric ad type leaves the format at -1.
        try {
            formatId = Integer.parseInt(event.getAdType());
        } catch (Exception ignored) {
        }
        Logger.debug(TAG, "tracking event " + eventType + ", format " + formatId);
        SendDispatcher.getInstance().sendEvent(formatId, event);
    }
}
