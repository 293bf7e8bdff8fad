/*
 * Extends BaseAdapter with four slots for a native ad: the listener, the ad, its view and the
 * clickable views. Each setter only stores its argument and replaces whatever an earlier call
 * stored.
 */
package com.velvatra.core.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.nativead.api.MCNativeAdListener;

import java.util.List;

/**
 * The engine of a native ad: it loads like any other; binding keeps what the app hands over, as
 * no adapter of this build renders native ads.
 */
public class NativeAdapter extends BaseAdapter {

    public MCNativeAdListener nativeAdListener;
    public MCNativeAd nativeAd;
    public MCNativeAdView nativeAdView;
    public List<View> clickableViews;

    public NativeAdapter(Context context, String adId, MCAdFormat format) {
        super(context, adId, format);
    }

    public void setNativeAdListener(MCNativeAdListener listener) {
        this.nativeAdListener = listener;
    }

    public void bindNativeAd(MCNativeAd ad) {
        this.nativeAd = ad;
    }

    /**
     * Only the view is kept; adInfo and attach are not read here.
     */
    public void bindNativeView(MCNativeAdView view, MCAdInfo adInfo, boolean attach) {
        this.nativeAdView = view;
    }

    /**
     * Only the list is kept; root and adInfo are not read here.
     */
    public void registerNativeViews(List<View> views, ViewGroup root, MCAdInfo adInfo) {
        this.clickableViews = views;
    }
}
