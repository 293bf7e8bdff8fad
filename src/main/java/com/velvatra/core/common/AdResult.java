/*
 * Immutable pair passed to PluginBridge.callFilled when a unit fills. BaseAdapter sets source to
 * the filled unit's id.
 */
package com.velvatra.core.common;

import com.velvatra.core.ad.AdapterContext;

/**
 * A filled ad waiting for the plug-in's price: the ad and the source it was filled from.
 */
public class AdResult {

    public final AdapterContext ad;
    public final String source;

    public AdResult(AdapterContext ad, String source) {
        this.ad = ad;
        this.source = source;
    }

    public AdapterContext getAd() {
        return ad;
    }

    public String getSource() {
        return source;
    }
}
