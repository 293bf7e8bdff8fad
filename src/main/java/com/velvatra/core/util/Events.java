/*
 * Holds the runnables the SDK posts to the main thread. AppStrategyEvent hands a committed
 * strategy to the strategy manager and the real-time manager.
 */
package com.velvatra.core.util;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.core.strategy.StrategyManager;

/**
 * Events the SDK posts to the main thread.
 */
public class Events {

    /**
     * A strategy was committed: the real-time layer follows it. The TCP channel is readied and
     * rebuilt for its tcp_cfg, and polling starts when rt_enable is on.
     */
    public static class AppStrategyEvent implements Runnable {

        public final AppStrategy strategy;

        public AppStrategyEvent(AppStrategy strategy) {
            this.strategy = strategy;
        }

        @Override
        public void run() {
            // A null strategy is ignored, and no manager is touched.
            if (strategy == null) return;
            StrategyManager manager = StrategyManager.getInstance(CoreConfig.getInstance().getContext());
            // On every commit, the selector is readied before onInitResponse, and polling starts
            // before the pending custom real-time work is flushed.
            manager.ensureChannelSelectorReady();
            manager.onInitResponse(strategy);
            RealTimeStrategyManager.getInstance().startPolling(strategy.getTcpConfig());
            RealTimeStrategyManager.getInstance().flushPendingCustomRt();
        }
    }
}
