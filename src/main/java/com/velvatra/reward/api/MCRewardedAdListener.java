/*
 * Adds four reward callbacks to the common ad listener; the smart cache passes them on only to an
 * app listener of this type.
 */
package com.velvatra.reward.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCReward;

/**
 * A rewarded ad's events, with its reward.
 */
public interface MCRewardedAdListener extends MCAdListener {
    void onUserRewarded(MCAdInfo adInfo, MCReward reward);

    void onUserRewardFailed(MCAdInfo adInfo);

    void onRewardedVideoStarted(MCAdInfo adInfo);

    void onRewardedVideoCompleted(MCAdInfo adInfo);
}
