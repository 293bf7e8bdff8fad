/*
 * Stand-in for the AppLovin MAX SDK (see com.applovin.sdk.AppLovinSdk): a banner-type ad view.
 * A filled ad is a plain solid view with its ad unit id written on it; each load is an
 * impression, paid just after it fills. A tap on a filled ad opens its page over the app (clicked,
 * expanded), which closes again after AppLovinSdk.DELAY_MS (collapsed).
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {

    private final StandInAd ad;
    private String customData;
    private int loads;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.ad = new StandInAd(adUnitId, format);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getChildCount() == 0 || ad.listener == null) return;
                ad.listener.onAdClicked(ad);
                ((MaxAdViewAdListener) ad.listener).onAdExpanded(ad);
                ad.main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ad.listener != null) ((MaxAdViewAdListener) ad.listener).onAdCollapsed(ad);
                    }
                }, AppLovinSdk.DELAY_MS);
            }
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        ad.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        ad.revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        ad.extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        ad.localExtras.put(key, value);
    }

    /**
     * Ignored here, while the MAX SDK attaches the placement to the ad's events.
     */
    public void setPlacement(String placement) {
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * One fill per call with no automatic refresh here, unlike MAX SDK ad views, which refresh on
     * their own by default.
     */
    public void loadAd() {
        ad.load(new Runnable() {
            @Override
            public void run() {
                loads++;
                TextView label = new TextView(getContext());
                label.setText(ad.getAdUnitId() + " #" + loads);
                label.setTextColor(Color.WHITE);
                label.setGravity(Gravity.CENTER);
                label.setBackgroundColor(ad.getFormat() == MaxAdFormat.MREC ? Color.rgb(46, 125, 50) : Color.rgb(21, 101, 192));
                removeAllViews();
                addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                ad.main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ad.revenueListener != null) ad.revenueListener.onAdRevenuePaid(ad);
                    }
                }, AppLovinSdk.DELAY_MS);
            }
        });
    }

    public void destroy() {
        removeAllViews();
        ad.listener = null;
        ad.revenueListener = null;
    }
}
