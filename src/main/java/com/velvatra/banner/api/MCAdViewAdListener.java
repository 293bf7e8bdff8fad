/*
 * Adds expand and collapse events to MCAdListener's load and show events for banner-type views.
 */
package com.velvatra.banner.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;

/**
 * A banner-type ad view's events.
 */
public interface MCAdViewAdListener extends MCAdListener {
    void onAdExpanded(MCAdInfo adInfo);

    void onAdCollapsed(MCAdInfo adInfo);
}
