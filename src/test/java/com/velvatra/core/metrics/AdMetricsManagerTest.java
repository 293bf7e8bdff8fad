package com.velvatra.core.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.TestSupport;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.storage.AdMetricsStore;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.task.TaskExecutor;

import android.content.ContentValues;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Per-session averages and the first impression's eCPM, kept in ad_metrics across a restart. */
@RunWith(RobolectricTestRunner.class)
public class AdMetricsManagerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        CoreConfig.getInstance().initWithoutStart(RuntimeEnvironment.getApplication(), "a1", "k1");
    }

    @Test
    public void failedPreloadLeavesTheStoredTotalsAlone() throws Exception {
        final AdMetricsStore store = AdMetricsStore.getInstance(VelvatraDatabaseProvider.getInstance(RuntimeEnvironment.getApplication()));
        ContentValues stored = new ContentValues();
        stored.put("imp_cnt_total", 5.0);
        store.insertOrUpdate("app", stored);
        AdMetricsStore.instance = new AdMetricsStore(VelvatraDatabaseProvider.getInstance(RuntimeEnvironment.getApplication())) {
            @Override
            public synchronized Map<String, ContentValues> queryAll() {
                throw new IllegalStateException("database is locked");
            }
        };
        AdMetricsManager.getInstance().recordImpression("p1", 3, 10.0, 0.01);
        final CountDownLatch saved = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        assertEquals(5.0, store.queryAll().get("app").getAsDouble("imp_cnt_total"), 0);
    }

    @Test
    public void averagesAndFirstImpressionEcpmSurviveAPreload() throws Exception {
        AdMetricsManager metrics = AdMetricsManager.getInstance();
        metrics.recordSession(null, -1);
        metrics.recordImpression("p1", 3, 0, 0.005);
        metrics.recordImpression("p1", 3, 10.0, 0.01);
        metrics.recordImpression("p1", 3, 20.0, 0.02);
        metrics.recordSession(null, -1);
        metrics.recordImpression("p1", 3, 30.0, 0.03);
        metrics.recordSession(null, -1);
        final AdMetricsStore store = AdMetricsStore.getInstance(VelvatraDatabaseProvider.getInstance(RuntimeEnvironment.getApplication()));
        assertTrue(TestSupport.waitFor(() -> {
            ContentValues app = store.queryAll().get("app");
            ContentValues pl = store.queryAll().get("placement:p1");
            return app != null && app.getAsDouble("session_cnt_total") == 3
                    && pl != null && pl.getAsDouble("last_session_imp_cnt") == 1;
        }, 5000));

        AdMetricsManager.instance = null;
        AdMetricsManager restarted = AdMetricsManager.getInstance();
        restarted.ensurePreloaded();
        JSONObject pl = restarted.toJson().getJSONObject("pl").getJSONObject("p1");
        assertEquals(4, pl.getDouble("pl_imp_cnt_total"), 0);
        assertEquals(10.0, pl.getDouble("pl_first_imp_ecpm"), 0);
        assertEquals(0, pl.getDouble("pl_imp_cnt_sess"), 0);
        // sessions before the last one: (4 - 1) impressions over 3 - 1 sessions
        assertEquals(1.5, pl.getDouble("pl_imp_cnt_avg_per_sess"), 1e-9);
        assertEquals(0.0175, pl.getDouble("pl_rev_avg_per_sess"), 1e-9);
        assertEquals(16.25, pl.getDouble("pl_ecpm_total"), 1e-9);
    }
}
