/*
 * Adds only the load timeout callback that MCAppOpenAd fires.
 */
package com.velvatra.splash.api;

import com.velvatra.core.api.MCAdListener;

/**
 * An app open ad's events; onAdLoadTimeout when its load outlasts the ad's timeout.
 */
public interface MCAppOpenAdListener extends MCAdListener {
    void onAdLoadTimeout();
}
