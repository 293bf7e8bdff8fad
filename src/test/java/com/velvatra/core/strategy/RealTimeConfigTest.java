/*
 * Pins how RealTimeConfig reads its JSON. fromJson builds a new config with defaults for missing
 * fields and for switch values other than 1. updateFromJson merges onto an existing config,
 * keeping any field whose new value is absent or rejected, and raises a short interval. sameAs
 * compares only the two switches and the TCP address.
 */
package com.velvatra.core.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RealTimeConfigTest {

    @Test
    public void fromJsonDefaultsAndKeepsIntervalAsGiven() throws Exception {
        // A null object yields a null config, not a defaulted one.
        assertNull(RealTimeConfig.fromJson(null));
        // Only the value 1 turns a switch on: both 2 and the string "x" read as off. The missing
        // fields fall back to a 60000 ms interval, a 5000 ms timeout and an empty address.
        RealTimeConfig c = RealTimeConfig.fromJson(new JSONObject("{\"rt_enable\":2,\"tcp_enable\":\"x\"}"));
        assertFalse(c.isRtEnabled());
        assertFalse(c.isTcpEnabled());
        assertEquals(60_000L, c.getIntervalMs());
        assertEquals(5000L, c.getTimeoutMs());
        assertEquals("", c.getTcpAddr());
        // fromJson keeps 10000 as given, whereas the same value through updateFromJson is raised
        // to 30000.
        c = RealTimeConfig.fromJson(new JSONObject("{\"rt_enable\":1,\"tcp_enable\":1,\"interval_ms\":10000}"));
        assertTrue(c.isFullyEnabled());
        assertEquals(10_000L, c.getIntervalMs());
    }

    @Test
    public void updateFromJsonFloorsIntervalAndKeepsMissingOrInvalidFields() throws Exception {
        RealTimeConfig c = RealTimeConfig.fromJson(new JSONObject(
                "{\"rt_enable\":1,\"tcp_enable\":1,\"interval_ms\":90000,\"timeout_ms\":7000,\"tcp_addr\":\"h:1\"}"));
        // Traced: the interval of 10000 is floored to 30000, the timeout of 0 is rejected so 7000
        // stays, the empty address leaves "h:1", and the absent switches stay on.
        c.updateFromJson(new JSONObject("{\"interval_ms\":10000,\"timeout_ms\":0,\"tcp_addr\":\"\"}"));
        assertEquals(30_000L, c.getIntervalMs());
        assertEquals(7000L, c.getTimeoutMs());
        assertEquals("h:1", c.getTcpAddr());
        assertTrue(c.isFullyEnabled());
        // tcp_enable 2 switches TCP off, while rt_enable, which is absent here, keeps its earlier
        // on state.
        c.updateFromJson(new JSONObject("{\"tcp_enable\":2,\"timeout_ms\":3000,\"tcp_addr\":\"h:2\"}"));
        assertTrue(c.isRtEnabled());
        assertFalse(c.isTcpEnabled());
        assertEquals(3000L, c.getTimeoutMs());
        assertEquals("h:2", c.getTcpAddr());
    }

    @Test
    public void sameAsComparesSwitchesAndAddressOnly() throws Exception {
        RealTimeConfig a = RealTimeConfig.fromJson(new JSONObject("{\"rt_enable\":1,\"tcp_enable\":1,\"tcp_addr\":\"h:1\",\"interval_ms\":40000}"));
        RealTimeConfig b = RealTimeConfig.fromJson(new JSONObject("{\"rt_enable\":1,\"tcp_enable\":1,\"tcp_addr\":\"h:1\",\"timeout_ms\":1}"));
        // a and b differ in interval (40000 against the default) and in timeout (the default
        // against 1), yet they still count as the same.
        assertTrue(a.sameAs(b));
        b.setTcpAddr("h:2");
        assertFalse(a.sameAs(b));
        assertFalse(a.sameAs(null));
    }
}
