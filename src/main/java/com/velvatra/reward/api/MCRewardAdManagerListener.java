package com.velvatra.reward.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdRevenueListener;

/**
 * The events of the rewarded smart cache, with the rewards.
 */
public interface MCRewardAdManagerListener extends MCRewardedAdListener, MCAdExListener, MCAdRevenueListener {
}
