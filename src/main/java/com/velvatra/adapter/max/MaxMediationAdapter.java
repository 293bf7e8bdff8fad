package com.velvatra.adapter.max;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.log.Logger;
import com.velvatra.core.sdk.CoreConfig;

import org.json.JSONObject;

/**
 * The MAX mediation adapter over the AppLovin SDK.
 */
public class MaxMediationAdapter implements MCMediationAdapter {

    public static final String TAG = "MaxAdapter";

    /**
     * Starts MAX with the sdk_key of its m_a_c entry, after handing it the privacy flags and the
     * muted state that the app set.
     */
    @Override
    public void initialize(Context context, JSONObject config, final MCInitListener listener) {
        String sdkKey = config != null ? config.optString("sdk_key", "") : "";
        if (TextUtils.isEmpty(sdkKey)) {
            MCInitResult result = new MCInitResult();
            result.failedMediationIdMap.put(MaxConst.MEDIATION_ID, "MAX: sdk_key missing in m_a_c");
            listener.onMediationInitFinished(result);
            return;
        }
        CoreConfig core = CoreConfig.getInstance();
        if (core.hasUserConsent != null) {
            AppLovinPrivacySettings.setHasUserConsent(core.hasUserConsent, context);
        } else if (core.personalizedAdState != VELVATRA.UNKNOWN) {
            AppLovinPrivacySettings.setHasUserConsent(core.personalizedAdState == VELVATRA.PERSONALIZED, context);
        }
        if (core.doNotSell != null) {
            AppLovinPrivacySettings.setDoNotSell(core.doNotSell, context);
        }
        if (core.ageRestrictedUser != null) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(core.ageRestrictedUser, context);
        }
        AppLovinSdkSettings settings = new AppLovinSdkSettings(context);
        if (core.isMuted() != null) {
            settings.setMuted(core.isMuted());
        }
        final AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, context);
        sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                MaxConst.sdk = sdk;
                Logger.debug(TAG, "MAX started, country " + configuration.getCountryCode());
                MCInitResult result = new MCInitResult();
                result.successMediationIdList.add(MaxConst.MEDIATION_ID);
                listener.onMediationInitFinished(result);
            }
        });
    }

    @Override
    public void setMuted(boolean muted) {
        if (MaxConst.sdk != null) {
            MaxConst.sdk.getSettings().setMuted(muted);
        }
    }

    @Override
    public void showMediationDebugger(Context context, String adUnitId) {
        Logger.debug(TAG, "showMediationDebugger, ad unit " + adUnitId);
        if (MaxConst.sdk != null) {
            MaxConst.sdk.showMediationDebugger();
        }
    }
}
