/*
 * Checks VELVATRA.init end to end against the local backend server. Each test waits for the init
 * listener, then compares the result with the request lines the server logged. Strategies saved in
 * preferences set up the cases of a fresh copy and a strategy of another type, and a local asset
 * covers an app id the server does not know.
 */
package com.velvatra.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.velvatra.TestSupport;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.util.PrefsUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** VELVATRA.init against the stand-in backend, and the branches the start rests on. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    BackendServer server;
    Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs init and blocks the test thread, pumping the main looper, until the listener fires.
     */
    MCInitResult init(String appId, String appKey) throws Exception {
        final AtomicReference<MCInitResult> result = new AtomicReference<>();
        VELVATRA.init(app, appId, appKey, new MCInitListener() {
            @Override
            public void onMediationInitFinished(MCInitResult initResult) {
                result.set(initResult);
            }
        });
        // If no result arrives within 8 seconds this returns null, and the caller's assertions
        // fail.
        TestSupport.waitFor(() -> result.get() != null, 8000);
        return result.get();
    }

    long appRequests() {
        // Each line the server logs for an app strategy request starts with [app].
        return server.lines.stream().filter(l -> l.startsWith("[app]")).count();
    }

    @Test
    public void initGetsTheStrategyAndStartsMax() throws Exception {
        long before = appRequests();
        MCInitResult result = init("demo-app", "demo-key");
        // A successful start lists mediation id 1 and an empty error message.
        assertEquals(Collections.singletonList(1), result.getSuccessMediationIdList());
        assertEquals("", result.getErrorMsg());
        // Exactly one strategy request is made during init.
        assertEquals(before + 1, appRequests());
        assertTrue(VELVATRA.getMediationConfig().contains("max-inter-a"));
    }

    @Test
    public void unknownAppIdReportsTheServersMessage() throws Exception {
        MCInitResult result = init("no-such-app", "k");
        assertTrue(result.getSuccessMediationIdList().isEmpty());
        // The server's message is passed on after the SDK's own prefix.
        assertEquals("Failed to request config: unknown app id: no-such-app", result.getErrorMsg());
    }

    @Test
    public void validPersistedStrategyIsUsedWithoutARequest() throws Exception {
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(Paths.get("example/strategies/demo-app.json"))));
        // Stamping the saved copy with the current time makes it fresh, so init must not ask the
        // server.
        saved.put(AppStrategy.Keys.UPDATE_TIME, System.currentTimeMillis());
        PrefsUtil.saveString(app, "velvatra_strategy", "demo-app", saved.toString());
        long before = appRequests();
        MCInitResult result = init("demo-app", "demo-key");
        assertEquals(Collections.singletonList(1), result.getSuccessMediationIdList());
        assertEquals(before, appRequests());
    }

    @Test
    public void privacyFlagsReachMaxAtItsStart() throws Exception {
        // The flags are set before init, and the asserts read them back from the AppLovin privacy
        // settings.
        VELVATRA.setHasUserConsent(app, false);
        VELVATRA.setDoNotSell(app, true);
        VELVATRA.setIsAgeRestrictedUser(true);
        init("demo-app", "demo-key");
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.hasUserConsent(app));
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.isDoNotSell(app));
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.isAgeRestrictedUser(app));
    }

    @Test
    public void newStrategyOfAnotherTypeIsAMediationSwitch() throws Exception {
        // An older strategy of type 2 with placement p, holding unit u of mediation 7.
        PrefsUtil.saveString(app, "velvatra_strategy", "demo-app",
                "{\"app_st\":{\"st_id\":\"old\",\"type\":2},\"pls\":[{\"pl_id\":\"p\",\"units\":[{\"unit_id\":\"u\",\"mediation_id\":7}]}],\"update_time\":1}");
        final AtomicReference<String> switched = new AtomicReference<>();
        VELVATRA.setMediationSwitchListener((before, after) -> switched.set(before + " -> " + after));
        init("demo-app", "demo-key");
        assertTrue(TestSupport.waitFor(() -> switched.get() != null, 2000));
        // The switch listener gets the old placement-to-units map and the new one, whose first
        // placement is banner_main.
        assertTrue(switched.get().startsWith("{\"p\":[{\"unit_id\":\"u\",\"mediation_id\":7}]} -> {\"banner_main\""));
    }

    @Test
    public void preStrategyIsUsedWhenTheServerFails() throws Exception {
        // The server does not know this app id, so the strategy comes from the asset, whose
        // strategy id is local-1.
        VELVATRA.setLocalStrategyAssetPath(app, "local_strategy.json");
        MCInitResult result = init("not-on-server", "k");
        assertEquals(Collections.singletonList(1), result.getSuccessMediationIdList());
        assertEquals("local-1", com.velvatra.core.sdk.CoreConfig.getInstance().getAppStrategy().getStrategyId());
    }
}
