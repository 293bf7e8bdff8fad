package com.velvatra.interstitial.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;

/**
 * The events of the interstitial smart cache.
 */
public interface MCInterstitialAdManagerListener extends MCAdListener, MCAdExListener, MCAdRevenueListener {
}
