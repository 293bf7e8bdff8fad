/*
 * Lets Robolectric tests start from a fresh SDK and a shared backend server. reset nulls every
 * singleton the SDK keeps, server starts the backend once per JVM, and waitFor pumps the paused
 * main looper while background threads work in real time.
 */
package com.velvatra;

import android.os.Looper;

import com.velvatra.adapter.max.MaxConst;
import com.velvatra.core.config.ConfigCenter;
import com.velvatra.core.config.ConfigManager;
import com.velvatra.core.dispatch.SendDispatcher;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.plugin.PluginBridge;
import com.velvatra.core.report.BaseRequest;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.storage.AdMetricsStore;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.core.tracking.AdTrackingManager;
import com.velvatra.ctv.MHandler;
import com.velvatra.interstitial.api.MCInterstitialAdManager;
import com.velvatra.reward.api.MCRewardAdManager;
import com.velvatra.splash.api.MCSplashAdManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the Robolectric tests: the stand-in backend and a clean SDK for each test. */
public class TestSupport {

    public static final File STRATEGIES = new File("example/strategies");
    /**
     * Shared by all test classes in the run until stopServer is called.
     */
    private static BackendServer server;

    /** The stand-in backend on this machine, started once, answering from example/strategies. */
    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = BackendServer.start(STRATEGIES, true);
        }
        // Set on every call, so a test that pointed the server at another folder does not carry it
        // into the next test.
        server.setFolder(STRATEGIES);
        return server;
    }

    /** Stops the stand-in backend; the next server() starts it again. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Drops the SDK's singletons, so that each test starts as a fresh app process. */
    public static void reset() {
        // The real-time poller and its TCP link are stopped first, so an earlier test's polling
        // and connection end rather than outliving the dropped instance.
        RealTimeStrategyManager rt = RealTimeStrategyManager.INSTANCE;
        if (rt != null) {
            rt.stopPolling();
            if (rt.requester != null) rt.requester.shutdownTcp();
        }
        RealTimeStrategyManager.INSTANCE = null;
        // Nulling these makes the next getInstance or init build new objects, as in a new process.
        CoreConfig.instance = null;
        StrategyManager.instance = null;
        StrategyManager.staticStrategy = null;
        StrategyManager.staticStrategies = null;
        StrategyManager.forceRefresh = false;
        ConfigManager.instance = null;
        ConfigCenter.instance = null;
        AdMetricsManager.instance = null;
        AdMetricsStore.instance = null;
        VelvatraDatabaseProvider.instance = null;
        SendDispatcher.instance = null;
        AdTrackingManager.sInstance = null;
        PluginBridge.instance = null;
        // Emptied so that nothing cached by an earlier test is used again.
        BaseRequest.CACHE.clear();
        MaxConst.sdk = null;
        MHandler.pluginListener = null;
        MCInterstitialAdManager.instance = null;
        MCRewardAdManager.instance = null;
        MCSplashAdManager.instance = null;
    }

    /** Runs the main looper until the condition holds, for at most ms of real time. */
    public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Advances the paused main looper by 10 ms, running posts that are due, such as the
            // SDK's main-handler callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return true;
            // A real sleep gives background threads, such as network calls, time to progress.
            Thread.sleep(10);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.call();
    }
}
