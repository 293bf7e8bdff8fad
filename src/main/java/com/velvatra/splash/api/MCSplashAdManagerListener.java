package com.velvatra.splash.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdRevenueListener;

/**
 * The events of the app open smart cache, with its fetch timeouts.
 */
public interface MCSplashAdManagerListener extends MCAppOpenAdListener, MCAdExListener, MCAdRevenueListener {
}
