/*
 * Stores one price on the tracking info twice, once as a number and once as text (1.5 becomes
 * "1.5"), and stores the source as its tracking note.
 */
package com.velvatra.core.util;

import com.velvatra.core.model.AdTrackingInfo;

/**
 * Applies a price returned for a filled ad to its tracking info.
 */
public class PriceUtil {

    public static void applyPrice(AdTrackingInfo info, String source, double price) {
        info.setEcpm(price);
        info.setSdkApiPrice(String.valueOf(price));
        info.setTrackingNote(source);
    }
}
