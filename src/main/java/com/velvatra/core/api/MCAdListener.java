/*
 * Callbacks for an ad's load, display, click and hide, each with its ad info or error.
 */
package com.velvatra.core.api;

/**
 * An ad's load and show, on the main thread.
 */
public interface MCAdListener {
    void onAdLoaded(MCAdInfo adInfo);

    void onAdLoadFailed(MCError error);

    void onAdDisplayed(MCAdInfo adInfo);

    void onAdDisplayFailed(MCAdInfo adInfo, MCError error);

    void onAdClicked(MCAdInfo adInfo);

    void onAdHidden(MCAdInfo adInfo);
}
