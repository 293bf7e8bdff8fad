/*
 * Holds the adapter listener, the ad-source event listener and the tracking info for one adapter,
 * set and read through plain accessors with no checks or synchronization.
 */
package com.velvatra.core.ad;

import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.event.AdSourceEventAdapterListener;
import com.velvatra.core.model.AdTrackingInfo;

public class AdapterContext {

    public MCAdapterListener adapterListener;
    /**
     * Only a setter is shown; being protected, it is read directly by subclasses and classes in
     * this package.
     */
    protected AdSourceEventAdapterListener adSourceEventAdapterListener;
    public AdTrackingInfo trackingInfo;

    public final MCAdapterListener getAdapterListener() {
        return adapterListener;
    }

    public AdTrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public final void setAdSourceEventAdapterListener(AdSourceEventAdapterListener adSourceEventAdapterListener) {
        this.adSourceEventAdapterListener = adSourceEventAdapterListener;
    }

    public final void setAdapterListener(MCAdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public void setTrackingInfo(AdTrackingInfo trackingInfo) {
        this.trackingInfo = trackingInfo;
    }
}
