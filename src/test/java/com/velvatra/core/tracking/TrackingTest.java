/*
 * Follows tracked events through the counters, velvatra.db and the upload. Purchases reported
 * through VELVATRA reach the test backend with running app totals. An ad-show event passes through
 * AdTrackingManager into AdMetricsManager and is stored by EventWriter. EventUploader removes
 * stored records only after the endpoint takes them. Each test starts from TestSupport.reset
 * because these managers are shared singletons.
 */
package com.velvatra.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvatra.TestSupport;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.record.EventRecord;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.storage.EventWriter;
import com.velvatra.core.upload.EventUploader;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Tracked events are counted, stored in velvatra.db and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    Context app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The backend logs every tracking upload as "[tk] type=N {json}", and type 28 marks purchases.
     */
    List<String> purchaseLines(BackendServer server) {
        return server.lines.stream().filter(l -> l.startsWith("[tk] type=28")).collect(Collectors.toList());
    }

    @Test
    public void purchasesReachTheBackendWithTheAppTotals() throws Exception {
        BackendServer server = TestSupport.server();
        // Counting first keeps lines already on the shared server from affecting the later size
        // check and index.
        int before = purchaseLines(server).size();
        VELVATRA.init(app, "demo-app", "demo-key", null);
        // The result is not asserted; the wait only gives init time to bring in an active strategy
        // before the purchases.
        TestSupport.waitFor(() -> CoreConfig.getInstance().activeStrategy != null, 5000);
        // Worked totals: this call adds 2 orders worth 9.99 and the next adds 1 worth 0.5, so the
        // second upload carries order_cnt_cur 1, order_cnt_total 3 and order_amt_total 10.49.
        VELVATRA.reportPurchaseEvent(2, 9.99);
        VELVATRA.reportPurchaseEvent(0.5);
        assertTrue(TestSupport.waitFor(() -> purchaseLines(server).size() == before + 2, 5000));
        String last = purchaseLines(server).get(before + 1);
        // The logged JSON starts at the first brace, after the "[tk] type=28 " prefix.
        JSONObject event = new JSONObject(last.substring(last.indexOf('{')));
        assertEquals("1", event.getString("order_cnt_cur"));
        assertEquals("3", event.getString("order_cnt_total"));
        assertEquals(10.49, event.getDouble("order_amt_total"), 1e-9);
    }

    @Test
    public void shownAdCountsAnImpressionWithItsRevenueAndIsStored() throws Exception {
        CoreConfig.getInstance().initWithoutStart(app, "demo-app", "demo-key");
        AdTrackingInfo info = new AdTrackingInfo();
        info.setPlacementId("inter_main");
        info.adPlacementId = "inter_main";
        info.adType = "3";
        info.preEcpm = 12.5;
        // A show with preEcpm 12.5 adds one impression. Its revenue is 12.5 / 1000 = 0.0125, and
        // 12.5 is added to ecpmTotal.
        AdTrackingManager.getInstance(app).trackEvent(AdTrackingManager.AD_SHOW_EVENT, info);

        // Placement metrics are keyed "placement:" plus the placement id.
        AdMetricsManager.MetricsSnapshot placement = AdMetricsManager.getInstance().getMetrics("placement:inter_main");
        assertEquals(1, placement.impressionCount, 0);
        assertEquals(0.0125, placement.revenue, 1e-12);
        assertEquals(12.5, placement.ecpmTotal, 1e-9);
        // The single show left exactly one stored record. Its content has tk_type 4, format_id 3
        // taken from adType "3", and the placement impression total of 1.
        List<EventRecord> stored = EventWriter.getInstance(VelvatraDatabaseProvider.getInstance(app)).query(10);
        assertEquals(1, stored.size());
        JSONObject event = new JSONObject(stored.get(0).content);
        assertEquals(4, event.getInt("tk_type"));
        assertEquals(3, event.getInt("format_id"));
        assertEquals(1, event.getDouble("pl_imp_cnt_total"), 0);
    }

    @Test
    public void uploadKeepsWhatFailedAndRemovesWhatTheEndpointAccepted() throws Exception {
        CoreConfig.getInstance().initWithoutStart(app, "demo-app", "demo-key");
        final EventWriter writer = EventWriter.getInstance(VelvatraDatabaseProvider.getInstance(app));
        // Two records of tk_type 30 are stored, distinguished by n = 0 and n = 1.
        for (int i = 0; i < 2; i++) {
            EventRecord record = new EventRecord();
            record.content = "{\"tk_type\":30,\"n\":" + i + "}";
            writer.insert(record);
        }
        // With the server stopped, the first upload cannot reach the endpoint.
        TestSupport.stopServer();
        EventUploader failed = new EventUploader();
        failed.upload(false);
        // records becomes non-null once the uploader has taken its batch. The extra 500 ms lets
        // the failed send finish before the test checks that both rows survived.
        assertTrue(TestSupport.waitFor(() -> failed.records != null, 5000));
        Thread.sleep(500);
        assertEquals(2, writer.query(10).size());

        // With a fresh server and a new uploader, both rows are sent and deleted. The log line
        // shows the stored content is sent unchanged.
        BackendServer server = TestSupport.server();
        new EventUploader().upload(false);
        assertTrue(TestSupport.waitFor(() -> writer.query(10).isEmpty(), 5000));
        assertTrue(server.lines.contains("[tk] type=30 {\"tk_type\":30,\"n\":1}"));
    }
}
