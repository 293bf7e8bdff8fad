/*
 * One callback per paid impression, carrying that ad's info.
 */
package com.velvatra.core.api;

/**
 * An ad's paid impression, on the main thread.
 */
public interface MCAdRevenueListener {
    void onAdRevenuePaid(MCAdInfo adInfo);
}
