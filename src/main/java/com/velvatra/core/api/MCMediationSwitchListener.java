/*
 * Callback for a mediation-type switch, giving the configuration before and after so the app can
 * compare them.
 */
package com.velvatra.core.api;

/**
 * Told on the main thread when a new strategy switches the mediation type; both arguments are the
 * mediation configuration grouped by placement, as JSON text.
 */
public interface MCMediationSwitchListener {
    void onMediationSwitch(String mediationConfigBeforeSwitch, String mediationConfigAfterSwitch);
}
