/*
 * Connects the SDK's mediation interface to AppLovin MAX. initialize copies the app's privacy and
 * mute choices from CoreConfig into AppLovin and starts the SDK with the key from its config. Once
 * MAX reports success, it publishes the instance in MaxConst.sdk, which every later load and
 * setting call depends on. loadAd keeps the AdapterContext and creates either an ad view or a
 * full-screen ad, both wired to one Listener that forwards MAX's callbacks to the context's
 * adapter listener. isReady, showAd and destroy then act on whichever of the two loadAd created.
 */
package com.velvatra.adapter.max;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.velvatra.core.ad.AdapterContext;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.log.Logger;
import com.velvatra.core.sdk.CoreConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * The MAX mediation adapter over the AppLovin SDK: its start and settings, and the load and show
 * of one unit of every format but native.
 */
public class MaxMediationAdapter implements MCMediationAdapter {

    public static final String TAG = "MaxAdapter";

    /**
     * Starts MAX with the sdk_key of its m_a_c entry, after handing it the privacy flags and the
     * muted state that the app set.
     */
    @Override
    public void initialize(Context context, JSONObject config, final MCInitListener listener) {
        // A null config or a missing or empty sdk_key fails at once: the failure goes to the
        // listener synchronously and AppLovin is not touched.
        String sdkKey = config != null ? config.optString("sdk_key", "") : "";
        if (TextUtils.isEmpty(sdkKey)) {
            MCInitResult result = new MCInitResult();
            result.failedMediationIdMap.put(MaxConst.MEDIATION_ID, "MAX: sdk_key missing in m_a_c");
            listener.onMediationInitFinished(result);
            return;
        }
        CoreConfig core = CoreConfig.getInstance();
        // An explicit consent flag wins. Otherwise a known personalized-ad state gives consent
        // only for PERSONALIZED, and UNKNOWN leaves AppLovin's setting as it is.
        if (core.hasUserConsent != null) {
            AppLovinPrivacySettings.setHasUserConsent(core.hasUserConsent, context);
        } else if (core.personalizedAdState != VELVATRA.UNKNOWN) {
            AppLovinPrivacySettings.setHasUserConsent(core.personalizedAdState == VELVATRA.PERSONALIZED, context);
        }
        // A null flag means the app never set it, so nothing is handed on.
        if (core.doNotSell != null) {
            AppLovinPrivacySettings.setDoNotSell(core.doNotSell, context);
        }
        if (core.ageRestrictedUser != null) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(core.ageRestrictedUser, context);
        }
        AppLovinSdkSettings settings = new AppLovinSdkSettings(context);
        // Muting is applied only when the app chose it; null leaves AppLovin's default.
        if (core.isMuted() != null) {
            settings.setMuted(core.isMuted());
        }
        final AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, context);
        sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                // Published before success is reported, so a loadAd made in reaction to the result
                // finds the started SDK.
                MaxConst.sdk = sdk;
                Logger.debug(TAG, "MAX started, country " + configuration.getCountryCode());
                MCInitResult result = new MCInitResult();
                result.successMediationIdList.add(MaxConst.MEDIATION_ID);
                listener.onMediationInitFinished(result);
            }
        });
    }

    // ---------------------------------------------------------------- load and show

    public AdapterContext adapterContext;
    public MCAdFormat format;
    public MaxInterstitialAd fullscreenAd;
    public MaxAdView adView;
    public boolean filled;

    /** Loads the unit as the MAX ad of its format; MAX calls back on the main thread. */
    @Override
    public void loadAd(Context context, MCAdFormat format, String unitId, Map<String, String> extras,
                      Map<String, Object> localExtras, AdapterContext adapterContext) {
        // Kept before any early return, because the failure paths below and every Listener
        // callback report through this context.
        this.adapterContext = adapterContext;
        this.format = format;
        // If MAX has not started, the load fails synchronously with NO_ADAPTER.
        if (MaxConst.sdk == null) {
            adapterContext.getAdapterListener().onAdLoadFailed(error(MCError.NO_ADAPTER, "MAX is not started", null));
            return;
        }
        // One Listener serves both the view and the full-screen ad; its callbacks read this
        // instance's adapterContext and set its filled flag.
        Listener listener = new Listener();
        if (format.isAdViewAd()) {
            // Banner, leader, MREC and cross promo units load as a MaxAdView. maxFormat turns
            // leader and MREC into their MAX formats and everything else, cross promo included,
            // into BANNER.
            adView = new MaxAdView(unitId, maxFormat(format), context);
            adView.setListener(listener);
            adView.setRevenueListener(listener);
            // String extras become extra parameters and object extras become local extra
            // parameters, both set before loadAd.
            for (Map.Entry<String, String> e : extras.entrySet()) adView.setExtraParameter(e.getKey(), e.getValue());
            for (Map.Entry<String, Object> e : localExtras.entrySet()) adView.setLocalExtraParameter(e.getKey(), e.getValue());
            adView.loadAd();
            return;
        }
        if (format == MCAdFormat.INTERSTITIAL) {
            fullscreenAd = new MaxInterstitialAd(unitId, context);
        } else if (format == MCAdFormat.APP_OPEN) {
            fullscreenAd = new MaxAppOpenAd(unitId, context);
        } else if (format == MCAdFormat.REWARDED || format == MCAdFormat.REWARDED_INTERSTITIAL) {
            // Rewarded and rewarded interstitial units both load through MaxRewardedAd.
            fullscreenAd = MaxRewardedAd.getInstance(unitId, context);
        } else {
            // Native and any other format reach this branch and fail without a load.
            adapterContext.getAdapterListener().onAdLoadFailed(error(MCError.NO_ADAPTER, "MAX cannot load " + format + " ads", null));
            return;
        }
        fullscreenAd.setListener(listener);
        fullscreenAd.setRevenueListener(listener);
        for (Map.Entry<String, String> e : extras.entrySet()) fullscreenAd.setExtraParameter(e.getKey(), e.getValue());
        for (Map.Entry<String, Object> e : localExtras.entrySet()) fullscreenAd.setLocalExtraParameter(e.getKey(), e.getValue());
        fullscreenAd.loadAd();
    }

    @Override
    public boolean isReady() {
        // An ad view counts as ready once onAdLoaded has set filled, and a full-screen ad asks
        // MAX. Before any load both fields are null and the answer is false.
        return adView != null ? filled : fullscreenAd != null && fullscreenAd.isReady();
    }

    @Override
    public void showAd(Activity activity, ViewGroup container, String placement, String customData) {
        if (adView != null) {
            adView.setPlacement(placement);
            adView.setCustomData(customData);
            // A view can have only one parent, so it is detached from its old parent before being
            // added to the container, which it fills; if it already sits in the container it stays
            // where it is.
            if (adView.getParent() != container) {
                if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
                container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Placing the view in the container is its display, so the SDK is told here.
            adapterContext.getAdapterListener().onAdDisplayed();
        } else if (fullscreenAd != null) {
            // Full-screen ads show through MAX with the placement and custom data, and the
            // Listener then reports the display.
            fullscreenAd.showAd(placement, customData);
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            // Detached before destroy, so no container keeps the destroyed view.
            if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
        }
        if (fullscreenAd != null) fullscreenAd.destroy();
    }

    /**
     * Only leader and MREC have their own MAX format; BANNER is the fallback for every other
     * format.
     */
    public static MaxAdFormat maxFormat(MCAdFormat format) {
        if (format == MCAdFormat.LEADER) return MaxAdFormat.LEADER;
        if (format == MCAdFormat.MREC) return MaxAdFormat.MREC;
        return MaxAdFormat.BANNER;
    }

    /**
     * Without a MAX error, the network code is 0 and the message is empty. With one, the network's
     * own code and message are copied and the MaxError is kept as originError.
     */
    public static MCAdapterError error(int code, String message, MaxError origin) {
        return new MCAdapterError(MaxConst.MEDIATION_ID, code, message,
                origin != null ? origin.getMediatedNetworkErrorCode() : 0,
                origin != null ? origin.getMediatedNetworkErrorMessage() : "", origin);
    }

    /** MAX's callbacks, handed on to the SDK through the AdapterContext. */
    public class Listener implements MaxRewardedAdListener, MaxAdViewAdListener, MaxAdRevenueListener {

        @Override
        public void onAdLoaded(MaxAd ad) {
            // isReady reports this flag for ad views.
            filled = true;
            MCAdInfo info = new MCAdInfo();
            info.networkFirmName = ad.getNetworkName();
            info.networkPlacementId = ad.getNetworkPlacement();
            // The country is empty while MaxConst.sdk is not set.
            info.country = MaxConst.getCountryCode();
            try {
                // originIlrd becomes {"creativeId":...,"dspName":...}, with the network name
                // doubling as the DSP name; if building it throws, the field keeps its empty
                // default.
                info.originIlrd = new JSONObject().put("creativeId", ad.getCreativeId()).put("dspName", ad.getNetworkName()).toString();
            } catch (Exception ignored) {
            }
            adapterContext.getAdapterListener().onAdLoaded(info);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // MAX's own error code is used as the adapter code.
            adapterContext.getAdapterListener().onAdLoadFailed(error(error.getCode(), error.getMessage(), error));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            adapterContext.getAdapterListener().onAdDisplayed();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            adapterContext.getAdapterListener().onAdHidden();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            adapterContext.getAdapterListener().onAdClicked();
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            adapterContext.getAdapterListener().onAdDisplayFailed(error(error.getCode(), error.getMessage(), error));
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // The reward keeps MAX's label and amount.
            adapterContext.getAdapterListener().onUserRewarded(new MCReward(reward.getLabel(), reward.getAmount()));
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            // Only the event is passed on; no revenue figure is taken from MAX's ad here.
            adapterContext.getAdapterListener().onAdRevenuePaid();
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            adapterContext.getAdapterListener().onAdExpanded();
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            adapterContext.getAdapterListener().onAdCollapsed();
        }
    }

    @Override
    public void setMuted(boolean muted) {
        // Before MAX has started the call does nothing; the start itself takes its mute state from
        // CoreConfig.
        if (MaxConst.sdk != null) {
            MaxConst.sdk.getSettings().setMuted(muted);
        }
    }

    @Override
    public void showMediationDebugger(Context context, String adUnitId) {
        // The ad unit is only logged, and MAX's debugger opens only once the SDK has started.
        Logger.debug(TAG, "showMediationDebugger, ad unit " + adUnitId);
        if (MaxConst.sdk != null) {
            MaxConst.sdk.showMediationDebugger();
        }
    }
}
