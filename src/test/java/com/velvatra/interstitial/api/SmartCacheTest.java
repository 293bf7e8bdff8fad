/*
 * Drives the interstitial, rewarded and app-open smart cache managers against the test backend,
 * observing them only through the Recorder's event log. setUp resets shared state, starts the
 * server, builds an activity and waits for VELVATRA.init's callback, so each manager starts after
 * init has finished. useConfig then overrides one format's entry in StrategyManager's real-time
 * smart cache map. The keys "3" and "4" are used here for the interstitial and app-open formats.
 * Managers are singletons, so each test sets the shared recorder as listener before loading.
 */
package com.velvatra.interstitial.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.velvatra.TestSupport;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.config.PlacementConfig;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.reward.api.MCRewardAdManager;
import com.velvatra.reward.api.MCRewardAdManagerListener;
import com.velvatra.splash.api.MCSplashAdManager;
import com.velvatra.splash.api.MCSplashAdManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The smart cache managers over the strategy's smart_cache_cfg. */
@RunWith(RobolectricTestRunner.class)
public class SmartCacheTest {

    Activity activity;
    /**
     * Entries read "event mediationPlacementId", or a bare word such as "finished" or "timeout",
     * or "failed " followed by the error message; tests match on these strings exactly.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<MCInitResult> init = new AtomicReference<>();
        VELVATRA.init(activity, "demo-app", "demo-key", init::set);
        assertTrue(TestSupport.waitFor(() -> init.get() != null, 5000));
    }

    /**
     * One recorder serves all three listener interfaces, so every manager writes into the same
     * log.
     */
    class Recorder implements MCInterstitialAdManagerListener, MCRewardAdManagerListener, MCSplashAdManagerListener {
        void add(String name, MCAdInfo info) { events.add(name + " " + info.getMediationPlacementId()); }
        @Override public void onAdLoaded(MCAdInfo info) { add("loaded", info); }
        @Override public void onAdLoadFailed(MCError e) { events.add("failed " + e.getMessage()); }
        @Override public void onAdDisplayed(MCAdInfo info) { add("displayed", info); }
        @Override public void onAdDisplayFailed(MCAdInfo info, MCError e) { events.add("display failed"); }
        @Override public void onAdClicked(MCAdInfo info) { }
        @Override public void onAdHidden(MCAdInfo info) { add("hidden", info); }
        @Override public void onAdRevenuePaid(MCAdInfo info) { add("revenue", info); }
        @Override public void onAdLoadFinished() { events.add("finished"); }
        @Override public void onUserRewarded(MCAdInfo info, MCReward r) { events.add("reward " + r.getAmount()); }
        @Override public void onUserRewardFailed(MCAdInfo info) { }
        @Override public void onRewardedVideoStarted(MCAdInfo info) { }
        @Override public void onRewardedVideoCompleted(MCAdInfo info) { }
        @Override public void onAdLoadTimeout() { events.add("timeout"); }
    }

    /**
     * Counts exact matches, so "loaded max-inter-a" does not match loads from another unit.
     */
    long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    /**
     * Wraps the JSON under its format key, parses it with PlacementConfig.parseMap and puts the
     * result into the live map, replacing any earlier entry for that key.
     */
    void useConfig(String key, String json) throws Exception {
        StrategyManager.getInstance(activity).getRtSmartCacheConfigs()
                .putAll(PlacementConfig.parseMap(new JSONObject("{\"" + key + "\":" + json + "}")));
    }

    @Test
    public void interstitialCacheLoadsShowsAndRefills() throws Exception {
        MCInterstitialAdManager manager = MCInterstitialAdManager.getInstance();
        manager.setListener(recorder);
        manager.load();
        // One load fills the cache with two ads from max-inter-a and then reports "finished" once.
        assertTrue(TestSupport.waitFor(() -> count("finished") == 1, 5000));
        assertEquals(2, count("loaded max-inter-a"));
        assertTrue(manager.isReady());
        // After the first show hides, one ad is left.
        manager.show(activity, Collections.<String, Object>singletonMap("extra_custom_data", "c1"));
        assertTrue(TestSupport.waitFor(() -> count("hidden max-inter-a") == 1, 5000));
        assertEquals(1, manager.count());
        manager.show(activity);
        assertTrue(TestSupport.waitFor(() -> count("hidden max-inter-a") == 2, 5000));
        // After the second show, the loads reach 4 (two initial plus two refills) and the cache is
        // back at 2.
        assertTrue(TestSupport.waitFor(() -> count("loaded max-inter-a") == 4, 5000));
        assertEquals(2, manager.count());
    }

    @Test
    public void rewardedCacheGrantsTheRewardAndRefills() throws Exception {
        MCRewardAdManager manager = MCRewardAdManager.getInstance();
        manager.setListener((MCRewardAdManagerListener) recorder);
        manager.load();
        assertTrue(TestSupport.waitFor(manager::isReady, 5000));
        manager.show(activity);
        assertTrue(TestSupport.waitFor(() -> count("hidden max-reward-a") == 1, 5000));
        // The backend's rewarded unit pays an amount of 10, granted once for the single show.
        assertEquals(1, count("reward 10"));
        assertTrue(TestSupport.waitFor(manager::isReady, 5000));
    }

    @Test
    public void appOpenCacheShowsIntoItsContainerAndRefills() throws Exception {
        MCSplashAdManager manager = MCSplashAdManager.getInstance();
        manager.setListener((MCSplashAdManagerListener) recorder);
        manager.load();
        assertTrue(TestSupport.waitFor(manager::isReady, 5000));
        // An app-open show needs a container view for the ad.
        manager.show(activity, new FrameLayout(activity));
        assertTrue(TestSupport.waitFor(() -> count("hidden max-open-a") == 1, 5000));
        assertTrue(TestSupport.waitFor(manager::isReady, 5000));
    }

    @Test
    public void switchOffAutoLoadDisabledAndFetchTimeout() throws Exception {
        MCInterstitialAdManager inter = MCInterstitialAdManager.getInstance();
        inter.setListener(recorder);
        // With sw 0, load fails at once with a message naming the format and still reports
        // "finished". Because nothing else was logged, events.get(0) is that failure.
        useConfig("3", "{\"sw\":0,\"pl_ids\":[\"inter_main\"]}");
        inter.load();
        assertTrue(TestSupport.waitFor(() -> count("finished") == 1, 2000));
        assertTrue(events.get(0).startsWith("failed The smart cache of format 3 is off"));

        // With min 1 and max 1, the cache holds a single ad. Disabling auto-load for inter_main
        // means the show that empties the cache is not followed by a refill.
        useConfig("3", "{\"sw\":1,\"min\":1,\"max\":1,\"pl_ids\":[\"inter_main\"]}");
        VELVATRA.setAutoLoadDisabled("inter_main", true);
        inter.load();
        assertTrue(TestSupport.waitFor(inter::isReady, 5000));
        inter.show(activity);
        assertTrue(TestSupport.waitFor(() -> count("hidden max-inter-a") == 1, 5000));
        // The condition is never true, so this is a 500 ms pause that gives any refill time to
        // appear before the count is checked.
        TestSupport.waitFor(() -> false, 500);
        assertEquals(0, inter.count());
        assertFalse(inter.isReady());

        MCSplashAdManager splash = MCSplashAdManager.getInstance();
        splash.setListener((MCSplashAdManagerListener) recorder);
        useConfig("4", "{\"sw\":1,\"min\":1,\"max\":1,\"pl_ids\":[\"open_slow\"]}");
        // The fetch timeout is set to 1 for the slow open_slow unit, so the timeout event fires
        // while the cache is still empty.
        splash.setFetchTimeout(1);
        splash.load();
        assertTrue(TestSupport.waitFor(() -> count("timeout") == 1, 5000));
        assertFalse(splash.isReady());
        // The load is not cancelled by the timeout: it still completes later and the cache becomes
        // ready.
        assertTrue(TestSupport.waitFor(splash::isReady, 5000));
    }
}
