/*
 * Exercises StrategyManager's rules for when to fetch the app strategy, how it codes the change
 * between two strategies, and the init request after the cache is cleared. persist() writes a
 * strategy JSON into the "velvatra_strategy" prefs under the app id. isTimeToGetAppStrategy weighs
 * that strategy's update_time plus valid_ms against the clock, a one-shot force flag and the
 * current custom rule. setUp resets shared state through TestSupport and initializes CoreConfig
 * for "a1" before taking the singleton manager, so each test starts from the same state.
 */
package com.velvatra.core.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velvatra.TestSupport;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.util.PrefsUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** The rules of the app strategy's reuse and change detection. */
@RunWith(RobolectricTestRunner.class)
public class StrategyManagerTest {

    Context app;
    StrategyManager manager;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        CoreConfig.getInstance().initWithoutStart(app, "a1", "k1");
        manager = StrategyManager.getInstance(app);
    }

    /**
     * valid_ms of 3600000 is one hour. The custom rule is written only when it is given.
     */
    void persist(long updateTime, String custom) {
        PrefsUtil.saveString(app, "velvatra_strategy", "a1", "{\"app_st\":{\"st_id\":\"s\",\"valid_ms\":3600000},"
                + "\"update_time\":" + updateTime + (custom != null ? ",\"custom\":" + custom : "") + "}");
    }

    @Test
    public void persistedStrategyExpiresAfterItsValidity() {
        // Saved 3599000 ms ago, the strategy has 1000 ms of validity left, so no fetch is due.
        persist(System.currentTimeMillis() - 3_599_000L, null);
        assertFalse(manager.isTimeToGetAppStrategy("a1"));
        // The force flag makes exactly one check true: the check right after it is false again, so
        // the flag is used up.
        manager.markForceRefresh();
        assertTrue(manager.isTimeToGetAppStrategy("a1"));
        assertFalse(manager.isTimeToGetAppStrategy("a1"));

        // Clearing the cache makes the manager reread prefs; otherwise the earlier copy would
        // still be judged.
        manager.clearCachedStrategy();
        // Saved 3600001 ms ago, the strategy is 1 ms past its hour.
        persist(System.currentTimeMillis() - 3_600_001L, null);
        // Clearing the static flag ensures that expiry alone decides the next answer.
        StrategyManager.forceRefresh = false;
        assertTrue(manager.isTimeToGetAppStrategy("a1"));
    }

    @Test
    public void changedCustomRuleAsksForANewStrategy() {
        // The saved strategy carries custom level 3. With no rule set in CoreConfig, the check is
        // still false, so a missing current rule does not count as a change.
        persist(System.currentTimeMillis(), "{\"level\":3}");
        assertFalse(manager.isTimeToGetAppStrategy("a1"));
        CoreConfig.getInstance().setCustomRule(Collections.<String, Object>singletonMap("level", 3));
        assertFalse(manager.isTimeToGetAppStrategy("a1"));
        // A rule with the same content leaves the answer false, while level 4 differs from the
        // saved 3 and asks for a fetch.
        CoreConfig.getInstance().setCustomRule(Collections.<String, Object>singletonMap("level", 4));
        assertTrue(manager.isTimeToGetAppStrategy("a1"));
    }

    @Test
    public void checkChangeTypeCodes() {
        AppStrategy cur = AppStrategy.fromJsonString("{\"app_st\":{\"st_id\":\"s1\",\"type\":1}}");
        assertEquals("1", manager.checkChangeType(cur, null));
        assertEquals("2", manager.checkChangeType(cur, AppStrategy.fromJsonString("{\"app_st\":{\"st_id\":\"s1\",\"type\":2}}")));
        assertEquals("1", manager.checkChangeType(cur, AppStrategy.fromJsonString("{\"app_st\":{\"st_id\":\"s2\",\"type\":1}}")));
        assertEquals("1", manager.checkChangeType(cur, AppStrategy.fromJsonString("{\"app_st\":{\"st_id\":\"s2\"}}")));
        assertEquals("4", manager.checkChangeType(cur, AppStrategy.fromJsonString("{\"app_st\":{\"st_id\":\"s2\",\"type\":2}}")));
        assertEquals("1", manager.checkChangeType(null, cur));
    }

    @Test
    public void clearedStrategyIsReloadedForTheInitRequest() throws Exception {
        final BackendServer server = TestSupport.server();
        manager.clearCachedStrategy();
        final List<String> errors = new CopyOnWriteArrayList<>();
        // Only the error callback records anything, and the test waits for it before checking the
        // server log.
        manager.requestStrategyForInit("a1", "k1", 5000, new StrategyManager.StrategyCallback() {
            @Override public void onStrategyResult(String changeType, AppStrategy strategy) { }
            @Override public void onStrategyTimeout(String type, AppStrategy strategy) { }
            @Override public void onRequestError(String message) { errors.add(message); }
        });
        // The 8000 ms wait outlasts the 5000 ms timeout passed to the request.
        assertTrue(TestSupport.waitFor(() -> !errors.isEmpty(), 8000));
        // The backend logs each app strategy request as "[app] https app_id=...", which shows the
        // request went out even though the cache had been cleared.
        assertTrue(server.lines.stream().anyMatch(l -> l.startsWith("[app] https app_id=a1")));
    }
}
