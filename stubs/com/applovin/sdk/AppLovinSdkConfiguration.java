/*
 * Stand-in for the AppLovin MAX SDK's configuration (see AppLovinSdk): the country is the
 * device's.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.Locale;

public class AppLovinSdkConfiguration {

    private final String countryCode;

    AppLovinSdkConfiguration(Context context) {
        // The MAX SDK takes the country from its servers, not from the device locale.
        this.countryCode = Locale.getDefault().getCountry();
    }

    public String getCountryCode() {
        return countryCode;
    }
}
