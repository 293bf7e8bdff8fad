/*
 * Extends the waterfall engine for banner formats. A fill is shown into the view at once, then
 * BaseAdapter.onFilled destroys the ad it replaced. Each finished round restarts the refresh
 * timer, whose tick calls load(0), and the paused flag gates both the timer start and the refresh
 * load.
 */
package com.velvatra.core.impl;

import android.content.Context;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.banner.BannerRefresher;

/**
 * The engine of a banner-type ad (banner, leader, MREC, cross promo): each fill is shown in the
 * MCAdView at once, replacing the one before, and the placement's refresh time (BannerRefresher)
 * loads the next one while the view is not paused.
 */
public class BannerAdapter extends BaseAdapter implements BannerRefresher.RefreshListener {

    public final MCAdView adView;
    public final BannerRefresher refresher = new BannerRefresher(this);
    public MCBannerSize bannerSize;
    public volatile boolean paused;

    public BannerAdapter(Context context, String adId, MCAdFormat format, MCAdView adView) {
        super(context, adId, format);
        this.adView = adView;
        // The refresher is keyed by the ad unit id, not by the show placement.
        refresher.setPlacementId(adId);
    }

    public void setBannerSize(MCBannerSize size) {
        this.bannerSize = size;
    }

    @Override
    public void onFilled(UnitLoad old, UnitLoad ad) {
        if (adView != null) {
            // Shown before super.onFilled destroys the replaced ad, so the new ad goes in before
            // the old one is torn down.
            ad.adapter.showAd(null, adView, placementId, adView.customData);
        }
        super.onFilled(old, ad);
    }

    @Override
    public void onLoadFinished() {
        // A failed round also lands here; it restarts the timer while an earlier banner is still
        // shown, and starts none when nothing ever filled.
        if (!paused && loaded != null) {
            refresher.startRefreshTimer();
        }
    }

    @Override
    public void onRefresh() {
        if (!paused) {
            load(0);
        }
    }

    /** Stops refreshing, at once. */
    public void pause() {
        paused = true;
        refresher.cancelTimer();
    }

    public void resume() {
        paused = false;
        // The idle check stops a resume from starting a second timer over one already running.
        if (loaded != null && refresher.isTimerIdle()) {
            refresher.startRefreshTimer();
        }
    }

    @Override
    public void destroy() {
        pause();
        super.destroy();
    }
}
