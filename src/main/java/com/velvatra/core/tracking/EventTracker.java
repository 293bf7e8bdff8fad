/*
 * Formats each request outcome as one debug line under the EventTracker tag; these methods neither
 * store nor send anything.
 */
package com.velvatra.core.tracking;

import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdTrackingInfo;

/**
 * Records how the SDK's own requests went (timings, errors, domain switches, plug-in prices) in
 * the SDK log, one line each.
 */
public class EventTracker {

    public static final String TAG = "EventTracker";

    /** A request that ended: result 1 or 2 ok, channel 1 HTTPS or 2 TCP, source its origin. */
    public static void trackTiming(String biz, String trackId, long start, long end, long durationMs,
                                   String result, String channel, String source) {
        // durationMs is logged exactly as given and is not derived from start and end, so it can
        // differ from end minus start.
        Logger.debug(TAG, "timing biz=" + biz + ", track=" + trackId + ", start=" + start + ", end=" + end
                + ", dur=" + durationMs + "ms, result=" + result + ", channel=" + channel + ", source=" + source);
    }

    public static void trackError(String biz, String code, String msg, String url, String trackId,
                                  String extra1, String extra2, String result, String channel, String source) {
        // All arguments are joined as strings, so a null argument appears as the word null.
        Logger.debug(TAG, "error biz=" + biz + ", code=" + code + ", msg=" + msg + ", url=" + url
                + ", track=" + trackId + ", result=" + result + ", channel=" + channel + ", source=" + source);
    }

    public static void trackPrice(AdTrackingInfo info, String result, long start, long end, double price) {
        // Here the duration is computed as end minus start; for example, start 1000 and end 1250
        // log dur=250ms. info must not be null.
        Logger.debug(TAG, "price pl=" + info.getPlacementId() + ", result=" + result + ", price=" + price
                + ", dur=" + (end - start) + "ms");
    }

    public static void trackDomainSwitch(String firstDomain, String domain, String url, String cdnRequestTime,
                                         String code, String msg, String oldDomain) {
        // The old domain and the new domain are printed as an arrow from the former to the latter,
        // with the first domain and the CDN request time alongside.
        Logger.debug(TAG, "domain switch " + oldDomain + " -> " + domain + " (first " + firstDomain + "), url=" + url
                + ", code=" + code + ", msg=" + msg + ", cdnTime=" + cdnRequestTime);
    }
}
