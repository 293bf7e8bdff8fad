/*
 * Stand-in for the AppLovin MAX SDK (an ad service that cannot be had here): only the members
 * that the project's MAX adapter and Unity bridge call. A plain ad network with no network access.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {

    /** How long the stand-in takes to start, to load an ad, and between a show's callbacks. */
    public static final long DELAY_MS = 100;

    private static AppLovinSdk instance;

    private final String sdkKey;
    private final AppLovinSdkSettings settings;
    private final Context context;
    private AppLovinSdkConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings, Context context) {
        this.sdkKey = sdkKey;
        this.settings = settings;
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        if (instance == null || !instance.sdkKey.equals(sdkKey)) {
            instance = new AppLovinSdk(sdkKey, settings, context);
        }
        return instance;
    }

    /**
     * Always succeeds after DELAY_MS without network access, while the MAX SDK fetches its
     * configuration from AppLovin's servers.
     */
    public void initializeSdk(final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                configuration = new AppLovinSdkConfiguration(context);
                if (listener != null) listener.onSdkInitialized(configuration);
            }
        }, DELAY_MS);
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /**
     * Only prints here, while the MAX SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        System.out.println("[max] mediation debugger shown, sdk key " + sdkKey);
    }
}
