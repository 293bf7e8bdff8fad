package com.velvatra.core.api;

import android.content.Context;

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

    void setMuted(boolean muted);

    void showMediationDebugger(Context context, String adUnitId);
}
