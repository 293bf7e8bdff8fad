/*
 * Stand-in for the AppLovin MAX SDK's settings (see AppLovinSdk).
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {

    private boolean muted;

    public AppLovinSdkSettings(Context context) {
    }

    /**
     * Stored only, so nothing here mutes ads as the MAX SDK does.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
