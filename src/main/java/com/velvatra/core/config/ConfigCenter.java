/*
 * Lazy singleton whose sync hands CoreConfig's strategy to initMediations with no listener. It
 * does nothing until both a context and a strategy are set.
 */
package com.velvatra.core.config;

import com.velvatra.core.sdk.CoreConfig;

/**
 * Brings the mediation side in line with the strategy in force: every mediation it names that
 * has not been started is started.
 */
public class ConfigCenter {

    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built instance.
     */
    public static volatile ConfigCenter instance;

    public static ConfigCenter getInstance() {
        if (instance == null) {
            synchronized (ConfigCenter.class) {
                if (instance == null) {
                    instance = new ConfigCenter();
                }
            }
        }
        return instance;
    }

    public void sync() {
        CoreConfig config = CoreConfig.getInstance();
        if (config.getContext() != null && config.getAppStrategy() != null) {
            config.initMediations(config.getAppStrategy(), null);
        }
    }
}
