/*
 * Callbacks an adapter makes for one unit: the load outcome first, then the shown ad's life. In
 * BaseAdapter a UnitLoad implements them and forwards each to the app's listeners and to tracking.
 */
package com.velvatra.core.api;

/**
 * How a mediation adapter reports one unit's load and show back to the SDK (AdapterContext).
 */
public interface MCAdapterListener {
    /** networkInfo: what the network told of the ad (network, its placement, country, origin_irld). */
    void onAdLoaded(MCAdInfo networkInfo);

    void onAdLoadFailed(MCAdapterError error);

    void onAdDisplayed();

    void onAdDisplayFailed(MCAdapterError error);

    void onAdClicked();

    /** An ad view's page opened over the app, and closed again. */
    void onAdExpanded();

    void onAdCollapsed();

    void onAdHidden();

    void onAdRevenuePaid();

    void onUserRewarded(MCReward reward);
}
