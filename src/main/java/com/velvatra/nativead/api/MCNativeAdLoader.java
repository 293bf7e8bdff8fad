/*
 * Creates an AdWrapper of format NATIVE for the ad unit and only passes it extra parameters; no
 * call here loads or shows an ad.
 */
package com.velvatra.nativead.api;

import android.content.Context;

import com.velvatra.core.ad.AdWrapper;
import com.velvatra.core.api.MCAdFormat;

import java.util.Map;

/**
 * The loader of a native ad unit; native ads are not rendered by this build.
 */
public class MCNativeAdLoader {

    public final AdWrapper wrapper;

    public MCNativeAdLoader(Context context, String adUnitId) {
        this.wrapper = new AdWrapper(context, adUnitId, MCAdFormat.NATIVE);
    }

    /**
     * String values go to custom params; the Object map goes to extra params.
     */
    public void setExtraParameter(Map<String, String> extra) {
        wrapper.setCustomParams(extra);
    }

    public void setLoadExtraParameter(Map<String, Object> extra) {
        wrapper.setExtraParams(extra);
    }
}
