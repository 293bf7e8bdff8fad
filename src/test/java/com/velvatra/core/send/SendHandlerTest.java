package com.velvatra.core.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvatra.TestSupport;
import com.velvatra.core.config.ConfigManager;
import com.velvatra.core.model.AdRequest;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.storage.EventWriter;
import com.velvatra.core.storage.RequestWriter;
import com.velvatra.core.strategy.AppStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The strategy's filter and immediate maps and send switches, as both send handlers apply them. */
@RunWith(RobolectricTestRunner.class)
public class SendHandlerTest {

    Context app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        CoreConfig.getInstance().initWithoutStart(app, "a1", "k1");
    }

    void useStrategy(String appSt) {
        ConfigManager.getInstance().config = AppStrategy.fromJsonString("{\"app_st\":" + appSt + "}");
    }

    AdTrackingInfo event(String type) {
        AdTrackingInfo info = new AdTrackingInfo();
        info.typeId = type;
        return info;
    }

    AdRequest request(String placement, String type) {
        AdRequest request = new AdRequest();
        request.placementId = placement;
        request.typeId = type;
        return request;
    }

    @Test
    public void eventMapsAreKeyedByTheHandlersFormatAndListEventTypes() {
        useStrategy("{\"tk_filter\":{\"3\":[6]},\"tk_imm\":{\"3\":[4]}}");
        EventSendHandler handler = new EventSendHandler();
        handler.setFormatId(3);
        assertTrue(handler.isFilterNoSend(event("6")));
        assertFalse(handler.isFilterNoSend(event("4")));
        assertTrue(handler.needSendImmediately(event("4")));
        assertFalse(handler.needSendImmediately(event("6")));
        assertFalse(handler.needSendImmediately(event("x")));
        handler.setFormatId(2);
        assertFalse(handler.isFilterNoSend(event("6")));
        assertFalse(handler.needSendImmediately(event("4")));
    }

    @Test
    public void requestMapsAreKeyedByPlacementAndListRequestTypes() {
        useStrategy("{\"req_filter\":{\"p1\":[2]},\"req_imm\":{\"p1\":[1]}}");
        RequestSendHandler handler = new RequestSendHandler();
        assertTrue(handler.isFilterNoSend(request("p1", "2")));
        assertFalse(handler.isFilterNoSend(request("p1", "1")));
        assertTrue(handler.needSendImmediately(request("p1", "1")));
        assertFalse(handler.needSendImmediately(request("p2", "1")));
        assertFalse(handler.needSendImmediately(request("p1", "x")));
        assertFalse(handler.isFilterNoSend(request("p2", "2")));
    }

    @Test
    public void filteredOrSwitchedOffRecordsAreNotStored() {
        EventWriter events = EventWriter.getInstance(VelvatraDatabaseProvider.getInstance(app));
        RequestWriter requests = RequestWriter.getInstance(VelvatraDatabaseProvider.getInstance(app));
        useStrategy("{\"tk_filter\":{\"3\":[6]}}");
        EventSendHandler handler = new EventSendHandler();
        handler.setFormatId(3);
        handler.handle(event("6"));
        handler.handle(event("2"));
        new RequestSendHandler().handle(request("p1", "1"));
        assertEquals(1, events.query(10).size());
        assertEquals(1, requests.query(10).size());

        useStrategy("{\"tk_off\":1,\"req_off\":1}");
        handler.handle(event("2"));
        new RequestSendHandler().handle(request("p1", "1"));
        assertEquals(1, events.query(10).size());
        assertEquals(1, requests.query(10).size());
    }
}
