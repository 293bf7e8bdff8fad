/*
 * Wraps one ad unit's banner-type ad in a FrameLayout. The constructor creates an AdWrapper for
 * the unit and format, with this view as host. The listener, parameter and placement setters and
 * loadAd all forward to that wrapper, setVisibility pauses or resumes it, and destroy tears down
 * its adapter and the hosted views.
 */
package com.velvatra.banner.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.velvatra.core.ad.AdWrapper;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdRevenueListener;

import java.util.Map;

/**
 * The view of a banner-type ad unit (banner, leader, MREC, cross promo): it hosts the network's
 * view of each ad, which refreshes while the view is visible.
 */
public class MCAdView extends FrameLayout {

    public final AdWrapper wrapper;
    /**
     * Only stored on the view; nothing here hands it to the wrapper.
     */
    public String customData;

    public MCAdView(String adUnitId, MCAdFormat format, Context context) {
        super(context);
        this.wrapper = new AdWrapper(context, adUnitId, format, this);
    }

    public void setListener(MCAdViewAdListener listener) {
        wrapper.setAdListener(listener);
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        wrapper.setRevenueListener(listener);
    }

    public void setAdExListener(MCAdExListener listener) {
        wrapper.setAdExListener(listener);
    }

    /**
     * The string map goes to the wrapper's custom params, and the object map below goes to its
     * extra params.
     */
    public void setExtraParameter(Map<String, String> extra) {
        wrapper.setCustomParams(extra);
    }

    public void setLoadExtraParameter(Map<String, Object> extra) {
        wrapper.setExtraParams(extra);
    }

    public void setPlacement(String placement) {
        wrapper.setPlacementId(placement);
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void loadAd() {
        wrapper.load();
    }

    /** A hidden view stops refreshing; a shown one refreshes again. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // wrapper is still null if a superclass constructor calls this method before the field is
        // assigned.
        if (wrapper == null) return;
        // Only VISIBLE resumes the wrapper; INVISIBLE and GONE both pause it.
        if (visibility == View.VISIBLE) {
            wrapper.resume();
        } else {
            wrapper.pause();
        }
    }

    public void destroy() {
        // The adapter is destroyed before its views are removed from this layout.
        wrapper.adapter.destroy();
        removeAllViews();
    }
}
