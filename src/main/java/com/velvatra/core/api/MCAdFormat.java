/*
 * A fixed set of ad formats as shared instances compared by identity. Each carries its strategy
 * id, the label that toString returns, and a size in dp that is 0 by 0 for full-screen and native
 * formats.
 */
package com.velvatra.core.api;

import android.content.Context;

import com.velvatra.banner.api.MCBannerSize;

/**
 * The ad formats, with their format id (the strategy's "format"), label and size in dp.
 */
public class MCAdFormat {

    public static final MCAdFormat REWARDED = new MCAdFormat(1, "REWARDED", 0, 0);
    public static final MCAdFormat BANNER = new MCAdFormat(2, "BANNER", 320, 50);
    public static final MCAdFormat INTERSTITIAL = new MCAdFormat(3, "INTER", 0, 0);
    public static final MCAdFormat APP_OPEN = new MCAdFormat(4, "APPOPEN", 0, 0);
    public static final MCAdFormat NATIVE = new MCAdFormat(5, "NATIVE", 0, 0);
    public static final MCAdFormat MREC = new MCAdFormat(6, "MREC", 300, 250);
    public static final MCAdFormat LEADER = new MCAdFormat(7, "LEADER", 728, 90);
    public static final MCAdFormat CROSS_PROMO = new MCAdFormat(8, "XPROMO", 100, 100);
    public static final MCAdFormat REWARDED_INTERSTITIAL = new MCAdFormat(9, "REWARDED_INTER", 0, 0);

    public final int id;
    public final String label;
    public final MCBannerSize size;

    /**
     * Public, but isAdViewAd, isFullscreenAd and getAdaptiveSize compare with ==, so a new
     * instance matches none of the constants.
     */
    public MCAdFormat(int id, String label, int width, int height) {
        this.id = id;
        this.label = label;
        this.size = new MCBannerSize(width, height);
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public MCBannerSize getSize() {
        return size;
    }

    /**
     * The size of an adaptive banner or leader of this width: 15% of the width, at least the
     * format's own height, at most 90 dp for a banner and 160 dp for a leader.
     */
    public MCBannerSize getAdaptiveSize(int widthDp, Context context) {
        // For a 320 dp banner, 48 rises to the 50 dp minimum; at 400 dp it is 60; a 1200 dp leader
        // gives 180, capped at 160. context is not read.
        int height = Math.round(widthDp * 0.15f);
        height = Math.max(size.getHeight(), Math.min(height, this == LEADER ? 160 : 90));
        return new MCBannerSize(widthDp, height);
    }

    /**
     * NATIVE is neither an ad-view format nor a full-screen format.
     */
    public boolean isAdViewAd() {
        return this == BANNER || this == LEADER || this == MREC || this == CROSS_PROMO;
    }

    public boolean isFullscreenAd() {
        return this == INTERSTITIAL || this == APP_OPEN || this == REWARDED || this == REWARDED_INTERSTITIAL;
    }

    @Override
    public String toString() {
        return label;
    }
}
