/*
 * Exercises the real-time strategy path: init with the real-time app id, placement loads that pull
 * real-time data over the signed TCP channel, and HTTPS failover when the MAC check fails. The
 * poller's pause and debounce rules are driven directly, without the server. Server-side results
 * are read from the lines the backend logs.
 */
package com.velvatra.core.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvatra.TestSupport;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.rpc.RpcRequest;
import com.velvatra.core.rpc.TcpRpcDispatcher;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.signing.HmacSigner;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.core.strategy.StrategyManager;
import com.velvatra.core.tcp.TcpConnection;
import com.velvatra.core.util.PrefsUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The real-time strategy and its signed TCP channel, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {

    Context app;
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * True once any logged line begins with the given prefix.
     */
    boolean printed(String line) {
        return server.lines.stream().anyMatch(l -> l.startsWith(line));
    }

    void init(String appKey) throws Exception {
        final AtomicReference<MCInitResult> result = new AtomicReference<>();
        VELVATRA.init(app, "demo-rt-app", appKey, result::set);
        // Waits for both the init result and active polling, so tests start only once the
        // real-time manager runs.
        assertTrue(TestSupport.waitFor(() -> result.get() != null && RealTimeStrategyManager.getInstance().isPollingActive(), 8000));
    }

    void loadPlacement(String placement) throws Exception {
        final AtomicReference<AppStrategy> ready = new AtomicReference<>();
        // A placement id with a null format key asks for that placement's strategy rather than a
        // smart cache config.
        StrategyManager.getInstance(app).requestStrategyForLoad(CoreConfig.getInstance().getAppStrategy(), placement, null,
                new StrategyManager.StrategyListener() {
                    @Override public void onStrategyReady(AppStrategy strategy) { ready.set(strategy); }
                    @Override public void onStrategyFailed(String message) { }
                });
        assertTrue(TestSupport.waitFor(() -> ready.get() != null, 8000));
    }

    @Test
    public void savedTcpStrategyIsRefreshedOverTcp() throws Exception {
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(Paths.get("example/strategies/demo-rt-app.json"))));
        // An update time of 1 marks the saved copy as stale, so init refreshes it, and the refresh
        // must go over TCP.
        saved.put(AppStrategy.Keys.UPDATE_TIME, 1L);
        PrefsUtil.saveString(app, "velvatra_strategy", "demo-rt-app", saved.toString());
        // Lines logged before init are left out of the HTTPS check below.
        int before = server.lines.size();
        init("demo-rt-key");
        assertTrue(TestSupport.waitFor(() -> printed("[tcp] app_strategy app_id=demo-rt-app"), 5000));
        assertFalse(server.lines.subList(before, server.lines.size()).stream().anyMatch(l -> l.startsWith("[app] https")));
    }

    @Test
    public void placementLoadAsksForItsRealTimeData() throws Exception {
        init("demo-rt-key");
        loadPlacement("inter_main");
        // Loading a placement triggers a real-time request over TCP, and the resulting settings
        // are kept under the placement id.
        assertTrue(printed("[tcp] rt type=placement app_id=demo-rt-app"));
        assertTrue(StrategyManager.getInstance(app).getRtPlaceSettings().containsKey("inter_main"));
    }

    @Test
    public void badMacFailsOverToHttps() throws Exception {
        // With a wrong app key the server logs a bad MAC, and the real-time request for
        // reward_main is then sent over HTTPS.
        init("not-the-key");
        loadPlacement("reward_main");
        assertTrue(TestSupport.waitFor(() -> printed("[rt] https type=placement app_id=demo-rt-app placement_ids=reward_main"), 8000));
        assertTrue(printed("[tcp] bad mac app_id=demo-rt-app"));

        // The client side of the same check: a response whose mac field does not match the
        // signer's goes to onFailure with HMAC verify failed, and never to onSuccess.
        ChannelSelector selector = new ChannelSelector();
        selector.hmacSigner = new HmacSigner("k".getBytes(StandardCharsets.UTF_8), "a".getBytes(StandardCharsets.UTF_8));
        final List<String> failures = new ArrayList<>();
        selector.handleTcpResponse(new JSONObject("{\"h\":{},\"code\":0,\"data\":{\"pls\":[]},\"mac\":\"00\"}"),
                ChannelSelector.BIZ_RT, new com.velvatra.core.rpc.ResultCallback() {
                    @Override public void onSuccess(JSONObject response) { failures.add("success"); }
                    @Override public void onFailure(String errorMessage) { failures.add(errorMessage); }
                });
        assertEquals(List.of("HMAC verify failed"), failures);
    }

    @Test
    public void dispatcherRefusesRequestsWhenNotRunning() {
        // No server is needed here: submit is refused both before start and after stop.
        TcpRpcDispatcher dispatcher = new TcpRpcDispatcher(new TcpConnection("127.0.0.1:9"));
        RpcRequest request = new RpcRequest("t1", new JSONObject(), null);
        assertFalse(dispatcher.submit(request));
        dispatcher.start();
        dispatcher.stop();
        assertFalse(dispatcher.submit(request));
    }

    void rtStrategy() {
        // Sets the app id and key without starting the SDK; a static strategy with rt_enable 1
        // lets the real-time manager be driven by hand.
        CoreConfig.getInstance().initWithoutStart(app, "demo-rt-app", "demo-rt-key");
        StrategyManager.staticStrategy = AppStrategy.fromJsonString("{\"tcp_cfg\":{\"rt_enable\":1}}");
    }

    @Test
    public void pollingPausesFiveCyclesAfterThreeFailures() {
        rtStrategy();
        RealTimeStrategyManager rt = RealTimeStrategyManager.getInstance();
        // Starting at MAX_FAILURES puts the poller into its pause.
        rt.failureCount.set(RealTimeStrategyManager.MAX_FAILURES);
        // Each of the first MAX_PAUSED_CYCLES - 1 ticks only counts a paused cycle and sends
        // nothing, so no time is recorded under the none key.
        for (int i = 1; i < RealTimeStrategyManager.MAX_PAUSED_CYCLES; i++) {
            rt.pollTick();
            assertEquals(i, rt.pausedCycles);
            assertFalse(rt.lastRequestTimes.containsKey("none"));
        }
        // The tick that reaches MAX_PAUSED_CYCLES clears both counters and makes a request again,
        // recorded under none.
        rt.pollTick();
        assertEquals(0, rt.pausedCycles);
        assertEquals(0, rt.failureCount.get());
        assertTrue(rt.lastRequestTimes.containsKey("none"));
    }

    @Test
    public void onDemandRequestsAreDebouncedPerKey() {
        rtStrategy();
        RealTimeStrategyManager rt = RealTimeStrategyManager.getInstance();
        final List<String> outcomes = new ArrayList<>();
        RealTimeStrategyManager.Callback skipped = new RealTimeStrategyManager.Callback() {
            @Override public void onSuccess() { }
            @Override public void onError(String reason) { }
            @Override public void onSkipped() { outcomes.add("skipped"); }
        };
        rt.requestOnDemand("placement", "b,a", null, skipped);
        // The same placements in another order: exactly one of the two calls reports onSkipped.
        rt.requestOnDemand("placement", "a,b", null, skipped);
        assertEquals(List.of("skipped"), outcomes);
        rt.requestOnDemand("smart_cache", null, "3,1", skipped);
        // The two smart_cache calls add no skip to the list.
        rt.requestOnDemand("smart_cache", null, "1,3", skipped);
        assertEquals(List.of("skipped"), outcomes);
        // bypassOnce lets the next repeated request through and is then cleared.
        rt.bypassOnce = true;
        rt.requestOnDemand("placement", "a,b", null, skipped);
        assertEquals(1, outcomes.size());
        assertFalse(rt.bypassOnce);
    }
}
