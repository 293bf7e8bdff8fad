/*
 * Stand-in for the AppLovin MAX SDK's privacy settings (see AppLovinSdk).
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static Boolean hasUserConsent;
    private static Boolean doNotSell;
    private static Boolean ageRestrictedUser;

    /**
     * Context ignored; value kept only in memory, whereas the SDK stores it via context.
     */
    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        ageRestrictedUser = value;
    }

    public static Boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static Boolean isDoNotSell(Context context) {
        return doNotSell;
    }

    public static Boolean isAgeRestrictedUser(Context context) {
        return ageRestrictedUser;
    }
}
