package com.velvatra.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvatra.TestSupport;
import com.velvatra.core.ad.AdapterContext;
import com.velvatra.core.common.AdResult;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.ctv.MHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events reach a registered plug-in, and its price answer reaches the filled ad. */
@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {

    Context app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        CoreConfig.getInstance().initWithoutStart(app, "a1", "k1");
    }

    @Test
    public void registeredPluginGetsTheEventsAndAnswersWithAPrice() {
        final List<Integer> types = new ArrayList<>();
        final List<Map<String, Object>> received = new ArrayList<>();
        MHandler.setPluginListener((type, params) -> {
            types.add(type);
            received.add(params);
        });
        PluginBridge bridge = PluginBridge.getInstance(app);
        bridge.callInit(AppStrategy.fromJsonString("{\"app_st\":{\"tc\":\"t\",\"p_k\":\"pk\"}}"));
        assertEquals("pk", received.get(0).get("p_k"));
        assertNotNull(MHandler.getCoreCallback());

        AdTrackingInfo info = new AdTrackingInfo();
        info.setRequestId("r1");
        AdapterContext ad = new AdapterContext();
        ad.setTrackingInfo(info);
        bridge.callFilled(info, new AdResult(ad, "u1"), null);
        assertEquals(Arrays.asList(0, 1), types);
        String tid = (String) received.get(1).get("m_t_d");
        assertTrue(tid.startsWith("r1_0_"));

        Map<String, Object> answer = new HashMap<>();
        answer.put("m_t_d", tid);
        answer.put("prc", 3.5);
        MHandler.getCoreCallback().onEvent(0, answer);
        assertEquals(3.5, info.getEcpm(), 0);
    }
}
