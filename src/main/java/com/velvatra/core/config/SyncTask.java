/*
 * Runnable that refreshes ConfigManager from the strategy CoreConfig holds in force at the moment
 * it runs.
 */
package com.velvatra.core.config;

import com.velvatra.core.strategy.AppStrategy;

/**
 * Run on the serial thread when a strategy is published: the tracking settings follow it.
 */
public class SyncTask implements Runnable {

    public final AppStrategy strategy;

    public SyncTask(AppStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void run() {
        ConfigManager.getInstance().sync(true);
    }
}
