/*
 * Contract a network adapter fulfils. BaseAdapter makes a fresh instance per waterfall unit and
 * calls loadAd on it. Later it calls isReady, showAd and destroy on that same instance.
 */
package com.velvatra.core.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.velvatra.core.ad.AdapterContext;

import java.util.Map;

import org.json.JSONObject;

/**
 * A mediation network's adapter. Constants maps a mediation id to its class; CoreConfig makes
 * one per mediation id for its start and its settings.
 */
public interface MCMediationAdapter {

    /**
     * Starts the mediation's SDK with its app config (the strategy's m_a_c entry) and the privacy
     * flags of CoreConfig; the listener gets this mediation's id as a success or a failure.
     */
    void initialize(Context context, JSONObject config, MCInitListener listener);

    /**
     * Loads one unit of a waterfall and reports through the AdapterContext's listener: extras go
     * to the network's ad as its extra parameters, localExtras as its local ones.
     */
    void loadAd(Context context, MCAdFormat format, String unitId, Map<String, String> extras,
                Map<String, Object> localExtras, AdapterContext adapterContext);

    /**
     * Checked before each show; a stored fill that is no longer ready makes BaseAdapter report a
     * not-ready display failure.
     */
    boolean isReady();

    /**
     * Shows the loaded ad: a fullscreen ad over the activity, a banner-type ad into the container
     * (the MCAdView), with the placement and custom data of the show.
     */
    void showAd(Activity activity, ViewGroup container, String placement, String customData);

    /**
     * Called when the unit's load fails, when a newer fill replaces this ad, and when the engine
     * is destroyed.
     */
    void destroy();

    void setMuted(boolean muted);

    void showMediationDebugger(Context context, String adUnitId);
}
