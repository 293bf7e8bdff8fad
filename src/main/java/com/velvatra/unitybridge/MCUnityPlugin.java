/*
 * Exposes the native ad SDK to a Unity C# plugin through static methods, which fall into two
 * groups. Global settings and queries (channel, consent, muting, logging, custom rules) go
 * straight to the VELVATRA static API. Per-ad-unit calls for banners, MRECs, cross promo ads,
 * interstitials, app open ads, rewarded ads and their smart variants go to one shared
 * MCUnityAdManager, after the ad unit id is trimmed. initializeSdk must run first: it creates that
 * manager, applies pending values and starts SDK initialization. Ad calls made before then only
 * log an error and return "", false or "{}".
 */
package com.velvatra.unitybridge;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.velvatra.core.api.JsonUtils;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.api.VELVATRAUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A central static class to enable interaction with a Unity C# plugin.
 */
public class MCUnityPlugin {
    /**
     * Log tag that logUninitializedAccessError writes under.
     */
    public static final String SDK_TAG = "velvatra_unity";

    private static final String TAG = "MCUnityPlugin";

    private static final Map<String, String> sExtraParametersToSet = new HashMap<>();
    @Nullable
    private static List<String> sTestDeviceAdvertisingIds;
    @Nullable
    private static MCUnityAdManager sAdManager;
    /**
     * Set to true once maybeInitializePlugin has created sAdManager and never reset. It is the
     * only condition the ad-format methods check before using the manager.
     */
    private static boolean sIsPluginInitialized;
    /**
     * Becomes true only when the manager's completion listener fires. getSdkConfiguration and
     * isInitialized read it, but the ad calls do not.
     */
    private static boolean sIsSdkInitialized;
    private static final Object sExtraParametersToSetLock = new Object();
    // Used when SetX API is called before SDK initialization
    @Nullable
    private static String sUserIdToSet;
    /**
     * Null means nothing is pending. A non-null value is applied to the SDK and cleared on the
     * next initializeSdk call.
     */
    @Nullable
    private static Boolean sVerboseLogging;
    @Nullable
    private static Integer sTargetingYearOfBirth;
    @Nullable
    private static Integer sTargetingMaximumAdContentRating;
    @Nullable
    private static String sTargetingGender;
    @Nullable
    private static List<String> sTargetingKeywords;
    @Nullable
    private static List<String> sTargetingInterests;
    @Nullable
    private static Boolean sExceptionHandlerEnabled;
    @Nullable
    private static Boolean sCreativeDebuggerEnabled;

    @Nullable
    private static Boolean sLocationCollectionEnabled;

    @Nullable
    private static String sTargetingEmail;
    @Nullable
    private static String sTargetingPhoneNumber;
    @Nullable
    private static String sUserSegmentNameToSet;


    /**
     * Holds no instance state; every member is static and shared by every caller.
     */
    public MCUnityPlugin() {
        //Empty implementation
    }

    //
    // Plugin
    //
    private static boolean isPluginInitialized() {
        // False until the first initializeSdk call.
        return sIsPluginInitialized;
    }

    /**
     * Only checks the plugin flag, not SDK completion. Ad calls therefore reach the manager as
     * soon as initializeSdk has started, even while SDK initialization is still running.
     */
    private static boolean isReadyToInteractWithSdk() {
        return isPluginInitialized();
    }

    private static void maybeInitializePlugin() {
        // The guard makes repeat calls keep the existing manager rather than replacing it, so
        // every caller keeps working with the same manager object.
        if (!isPluginInitialized()) {
            sAdManager = new MCUnityAdManager();
            sIsPluginInitialized = true;
        }
    }

    public static void setCustomRule(String customRule) {
        // A null or empty string returns at once, without touching the SDK.
        if (TextUtils.isEmpty(customRule)) {
            return;
        }

        try {
            // Parses the JSON text into a key/value map. A null result is skipped, so the SDK
            // receives only a parsed map.
            Map<String, Object> customRuleMap = JsonUtils.toStringObjectMap(customRule);
            if (customRuleMap != null) {
                VELVATRA.setCustomRule(customRuleMap);
            }
        } catch (Throwable throwable) {
            // Any parse or SDK failure is printed and swallowed, so bad JSON never throws back
            // into the caller.
            throwable.printStackTrace();
        }
    }

    public static void setSdkKey(String sdkKey) {

    }

    public static void setChannel(String channel) {
        VELVATRA.setChannel(channel);
    }

    public static void setSubChannel(String subChannel) {
        VELVATRA.setSubChannel(subChannel);
    }

    public static void setPrivacySettingEnable(boolean privacySettingEnable) {
        VELVATRA.setPrivacySettingEnable(privacySettingEnable);
    }

    public static String getMediationConfig() {
        return VELVATRA.getMediationConfig();
    }

    public static void setTimeoutForWaitingSetting(long second) {
        VELVATRA.setTimeoutForWaitingSetting(second);
    }

    public static void setLocalStrategyAssetPath(String assetPath) {
        // Passes the current activity along with the asset path, so an activity is needed at the
        // time of the call.
        VELVATRA.setLocalStrategyAssetPath(Utils.getCurrentActivity(), assetPath);
    }

    public static void initializeSdk(final String extraParameterString, final String version, MCUnityAdManager.BackgroundCallback callback) {
        // Must come first: it guarantees sAdManager is non-null before the call to
        // initializeSdkWithCompletionHandler below.
        maybeInitializePlugin();

        // Pending settings are pushed to the SDK before initialization starts. Each is set back to
        // null so a second initializeSdk call does not apply it again.
        if (sVerboseLogging != null) {
            VELVATRA.setLogDebug(sVerboseLogging);
            sVerboseLogging = null;
        }
        // An empty user id counts as not set and is left pending rather than sent.
        if (!TextUtils.isEmpty(sUserIdToSet)) {
            VELVATRA.setUserId(sUserIdToSet);
            sUserIdToSet = null;
        }


        // The caller's callback is passed through unchanged. The extra listener only records
        // completion, flipping sIsSdkInitialized once the manager reports that the SDK finished.
        sAdManager.initializeSdkWithCompletionHandler(extraParameterString, version, callback, new MCUnityAdManager.Listener() {
            @Override
            public void onSdkInitializationComplete() {
                sIsSdkInitialized = true;
            }
        });
    }

    public static boolean isInitialized() {
        // Needs both flags. For example, it is false right after initializeSdk returns and until
        // the completion listener fires.
        return sIsPluginInitialized && sIsSdkInitialized;
    }

    public static void setUserId(String userId) {
        VELVATRA.setUserId(userId);
    }

    public static void showMediationDebugger(int mediationNetworkId) {
        VELVATRA.showMediationDebugger(mediationNetworkId);
    }

    public static void showMediationDebugger(int mediationNetworkId, String adUnitId) {
        VELVATRA.showMediationDebugger(mediationNetworkId, adUnitId);
    }


    public static String getSdkConfiguration() {
        // Only return config once SDK has been initialized.
        if (sIsSdkInitialized && sAdManager != null && sAdManager.mSdkConfigurationJSONObject != null) {
            // Returns the stored configuration serialized to JSON text.
            return sAdManager.mSdkConfigurationJSONObject.toString();
        }

        Log.e("[MaxUnityPlugin]", "Failed to get SDK configuration - please ensure the VELVATRA Unity Plugin has been initialized by calling 'VelvaTra.InitializeSdk();'!");

        // The empty string tells the C# side that no configuration is available yet.
        return "";
    }

    public static void setHasUserConsent(boolean hasUserConsent) {

        // Consent is recorded against the current activity.
        VELVATRA.setHasUserConsent(Utils.getCurrentActivity(), hasUserConsent);
    }

    public static void setDoNotSell(boolean doNotSell) {

        // Like consent, the do-not-sell flag is set against the current activity.
        VELVATRA.setDoNotSell(Utils.getCurrentActivity(), doNotSell);
    }

    //
    // Banners
    //

    public static void createBanner(String adUnitId, String bannerPosition) {
        // Like every per-unit method below, this trims the ad unit id before use (" abc " becomes
        // "abc"), so ids with stray whitespace match. The id must be non-null once the plugin is
        // ready, because trim() is called on it.
        if (isReadyToInteractWithSdk()) {
            sAdManager.createBanner(adUnitId.trim(), bannerPosition);
        } else {
            logUninitializedAccessError("CreateBanner");
        }
    }

    public static void createBanner(String adUnitId, float x, float y) {
        if (isReadyToInteractWithSdk()) {
            // Positions the banner by x/y coordinates instead of by a named position string.
            sAdManager.createBanner(adUnitId.trim(), x, y);
        } else {
            logUninitializedAccessError("CreateBannerXY");
        }
    }

    public static void loadBanner(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.loadBanner(adUnitId.trim());
        } else {
            logUninitializedAccessError("LoadBanner");
        }
    }

    public static void setBannerExtraParameter(String adUnitId, String key, @Nullable String value) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setBannerExtraParameter(adUnitId.trim(), key, value);
        } else {
            logUninitializedAccessError("SetBannerExtraParameter");
        }
    }

    public static void setBannerLocalExtraParameter(String adUnitId, String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setBannerLocalExtraParameter(adUnitId.trim(), key, extraValue);
        } else {
            logUninitializedAccessError("setBannerLocalExtraParameter");
        }
    }

    public static void setBannerCustomData(String adUnitId, String customData) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setBannerCustomData(adUnitId.trim(), customData);
        } else {
            logUninitializedAccessError("setBannerCustomData");
        }
    }

    public static void setBannerPlacement(final String adUnitId, final String placement) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setBannerPlacement(adUnitId.trim(), placement);
        } else {
            logUninitializedAccessError("SetBannerPlacement");
        }
    }

    public static void setBannerWidth(String adUnitId, float widthDp) {
        if (isReadyToInteractWithSdk()) {
            // The cast truncates toward zero, so 320.9 dp becomes 320 dp.
            sAdManager.setBannerWidth(adUnitId.trim(), (int) widthDp);
        } else {
            logUninitializedAccessError("SetBannerWidth");
        }
    }

    public static void updateBannerPosition(String adUnitId, String bannerPosition) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.updateBannerPosition(adUnitId.trim(), bannerPosition);
        } else {
            logUninitializedAccessError("UpdateBannerPosition");
        }
    }

    public static void updateBannerPosition(String adUnitId, float x, float y) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.updateBannerPosition(adUnitId.trim(), x, y);
        } else {
            logUninitializedAccessError("UpdateBannerPositionXY");
        }
    }

    public static void showBanner(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.showBanner(adUnitId.trim());
        } else {
            logUninitializedAccessError("ShowBanner");
        }
    }

    public static void destroyBanner(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.destroyBanner(adUnitId.trim());
        } else {
            logUninitializedAccessError("DestroyBanner");
        }
    }

    public static void hideBanner(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.hideBanner(adUnitId.trim());
        } else {
            logUninitializedAccessError("HideBanner");
        }
    }

    public static String getBannerLayout(final String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            // Returns whatever layout string the manager produces for this unit.
            return sAdManager.getBannerLayout(adUnitId.trim());
        }

        logUninitializedAccessError("GetBannerLayout");
        // Returns "" when not ready, so the C# side always receives a string.
        return "";
    }

    public static void setBannerBackgroundColor(String adUnitId, final String hexColorCode) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setBannerBackgroundColor(adUnitId.trim(), hexColorCode);
        } else {
            logUninitializedAccessError("SetBannerBackgroundColor");
        }
    }

    //
    // MRECs
    //

    public static void createMRec(String adUnitId, String mrecPosition) {
        if (isReadyToInteractWithSdk()) {
            // Same flow as the banner methods, but routed to the manager's MREC handlers.
            sAdManager.createMRec(adUnitId.trim(), mrecPosition);
        } else {
            logUninitializedAccessError("CreateMRec");
        }
    }

    public static void createMRec(String adUnitId, float x, float y) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.createMRec(adUnitId.trim(), x, y);
        } else {
            logUninitializedAccessError("CreateMRecXY");
        }
    }

    public static void loadMRec(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.loadMRec(adUnitId.trim());
        } else {
            logUninitializedAccessError("LoadMRec");
        }
    }

    public static void setMRecPlacement(String adUnitId, final String placement) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setMRecPlacement(adUnitId.trim(), placement);
        } else {
            logUninitializedAccessError("SetMRecPlacement");
        }
    }

    public static void updateMRecPosition(String adUnitId, String mrecPosition) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.updateMRecPosition(adUnitId.trim(), mrecPosition);
        } else {
            logUninitializedAccessError("UpdateMRecPosition");
        }
    }

    public static void updateMRecPosition(String adUnitId, float x, float y) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.updateMRecPosition(adUnitId.trim(), x, y);
        } else {
            logUninitializedAccessError("UpdateMRecPositionXY");
        }
    }

    public static void showMRec(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.showMRec(adUnitId.trim());
        } else {
            logUninitializedAccessError("ShowMRec");
        }
    }

    public static void destroyMRec(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.destroyMRec(adUnitId.trim());
        } else {
            logUninitializedAccessError("DestroyMRec");
        }
    }

    public static void hideMRec(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.hideMRec(adUnitId.trim());
        } else {
            logUninitializedAccessError("HideMRec");
        }
    }

    public static void setMRecExtraParameter(String adUnitId, String key, @Nullable String value) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setMRecExtraParameter(adUnitId.trim(), key, value);
        } else {
            logUninitializedAccessError("SetMRecExtraParameter");
        }
    }
    
    public static void setMRecLocalExtraParameter(String adUnitId, String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setMRecLocalExtraParameter(adUnitId.trim(), key, extraValue);
        } else {
            logUninitializedAccessError("setMRecLocalExtraParameter");
        }
    }

    public static void setMRecCustomData(String adUnitId, String customData) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setMRecCustomData(adUnitId.trim(), customData);
        } else {
            logUninitializedAccessError("setMRecCustomData");
        }
    }

    public static String getMRecLayout(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            // Returns "" when the plugin is not ready, as with the banner layout.
            return sAdManager.getMRecLayout(adUnitId.trim());
        }

        logUninitializedAccessError("GetMRecLayout");
        return "";
    }

    //
    // Cross Promo Ads
    //

    public static void createCrossPromoAd(String adUnitId,
                                          float offsetX, float offsetY, float width, float height, float rotation) {
        if (isReadyToInteractWithSdk()) {
            // Offsets stay floats, but width, height and rotation are cast to int and truncated
            // toward zero. For example, 99.7 becomes 99 and -45.5 becomes -45.
            sAdManager.createCrossPromoAd(adUnitId.trim(), offsetX, offsetY, (int) width, (int) height, (int) rotation);
        } else {
            logUninitializedAccessError("CreateCrossPromoAd");
        }
    }

    public static void setCrossPromoAdPlacement(String adUnitId, final String placement) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setCrossPromoAdPlacement(adUnitId.trim(), placement);
        } else {
            logUninitializedAccessError("SetCrossPromoAdPlacement");
        }
    }

    public static void updateCrossPromoAdPosition(String adUnitId,
                                                  float offsetX, float offsetY, float width, float height, float rotation) {
        if (isReadyToInteractWithSdk()) {
            // Uses the same truncation as createCrossPromoAd, so passing identical floats to
            // create and update gives identical int sizes.
            sAdManager.updateCrossPromoAdPosition(adUnitId.trim(), offsetX, offsetY, (int) width, (int) height, (int) rotation);
        } else {
            logUninitializedAccessError("UpdateCrossPromoAdPosition");
        }
    }

    public static void showCrossPromoAd(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.showCrossPromoAd(adUnitId.trim());
        } else {
            logUninitializedAccessError("ShowCrossPromoAd");
        }
    }

    public static void destroyCrossPromoAd(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.destroyCrossPromoAd(adUnitId.trim());
        } else {
            logUninitializedAccessError("DestroyCrossPromoAd");
        }
    }

    public static void hideCrossPromoAd(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.hideCrossPromoAd(adUnitId.trim());
        } else {
            logUninitializedAccessError("HideCrossPromoAd");
        }
    }

    public static String getCrossPromoAdLayout(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.getCrossPromoAdLayout(adUnitId.trim());
        }

        logUninitializedAccessError("GetCrossPromoAdLayout");
        return "";
    }

    //
    // Interstitials
    //
    public static void loadInterstitial(String adUnitId) {
        // Starts a load for this unit. Readiness is queried afterwards through isInterstitialReady
        // or checkInterstitialAdStatus.
        if (isReadyToInteractWithSdk()) {
            sAdManager.loadInterstitial(adUnitId.trim());
        } else {
            logUninitializedAccessError("LoadInterstitial");
        }
    }

    public static boolean isInterstitialReady(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.isInterstitialReady(adUnitId.trim());
        }

        logUninitializedAccessError("IsInterstitialReady");
        // Returns false when not ready, so a caller that checks readiness before showing never
        // shows an ad.
        return false;
    }


    public static String checkInterstitialAdStatus(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            // The status comes back from the manager as a string.
            return sAdManager.checkInterstitialAdStatus(adUnitId.trim());
        }

        logUninitializedAccessError("checkInterstitialAdStatus");
        // Returns "{}" when not ready, so the caller still gets a parseable, empty JSON object.
        return "{}";
    }


    public static void showInterstitial(String adUnitId, @Nullable String placement, @Nullable String customData) {
        if (isReadyToInteractWithSdk()) {
            // Placement and customData may be null and are passed to the manager as given.
            sAdManager.showInterstitial(adUnitId.trim(), placement, customData);
        } else {
            logUninitializedAccessError("ShowInterstitial");
        }
    }

    public static void setInterstitialExtraParameter(String adUnitId, @Nullable String key, String value) {
        if (isReadyToInteractWithSdk()) {
            // The key may be null; the manager decides how to handle it.
            sAdManager.setInterstitialExtraParameter(adUnitId.trim(), key, value);
        } else {
            logUninitializedAccessError("SetInterstitialExtraParameter");
        }
    }

    public static void setInterstitialLocalExtraParameter(String adUnitId, String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            // Unlike the string extra parameters, the local value is an arbitrary Object passed
            // through unchanged.
            sAdManager.setInterstitialLocalExtraParameter(adUnitId.trim(), key, extraValue);
        } else {
            logUninitializedAccessError("setInterstitialLocalExtraParameter");
        }
    }
    //
    // App Open Ads
    //

    public static void loadAppOpenAd(String adUnitId, int orientation) {
        if (isReadyToInteractWithSdk()) {
            // The orientation int is forwarded unchanged; its meaning is defined by the manager.
            sAdManager.loadAppOpenAd(adUnitId.trim(), orientation);
        } else {
            logUninitializedAccessError("LoadAppOpenAd");
        }
    }

    public static boolean isAppOpenAdReady(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.isAppOpenAdReady(adUnitId.trim());
        }

        logUninitializedAccessError("IsAppOpenAdReady");
        // Returns false when not ready, as for interstitials.
        return false;
    }

    public static String checkAppOpenAdStatus(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.checkAppOpenAdStatus(adUnitId.trim());
        }

        logUninitializedAccessError("checkAppOpenAdStatus");
        // Returns "{}" when not ready, as for the other status checks.
        return "{}";
    }

    public static void showAppOpenAd(String adUnitId, @Nullable String placement, @Nullable String customData) {
        if (isReadyToInteractWithSdk()) {
            // Placement and customData may be null.
            sAdManager.showAppOpenAd(adUnitId.trim(), placement, customData);
        } else {
            logUninitializedAccessError("ShowAppOpenAd");
        }
    }

    public static void setAppOpenAdExtraParameter(String adUnitId, @Nullable String key, String value) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setAppOpenAdExtraParameter(adUnitId.trim(), key, value);
        } else {
            logUninitializedAccessError("SetAppOpenAdExtraParameter");
        }
    }

    public static void setAppOpenAdLocalExtraParameter(String adUnitId, String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setAppOpenAdLocalExtraParameter(adUnitId.trim(), key, extraValue);
        } else {
            logUninitializedAccessError("setAppOpenAdLocalExtraParameter");
        }
    }

    //
    // Rewarded Ads
    //
    public static void loadRewardedAd(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            // Follows the same load, check and show sequence as interstitials, routed to the
            // rewarded handlers.
            sAdManager.loadRewardedAd(adUnitId.trim());
        } else {
            logUninitializedAccessError("LoadRewardedAd");
        }
    }

    public static boolean isRewardedAdReady(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.isRewardedAdReady(adUnitId.trim());
        }

        logUninitializedAccessError("IsRewardedAdReady");
        // Returns false when not ready, so a caller that checks readiness never shows an ad.
        return false;
    }


    public static String checkRewardedAdStatus(String adUnitId) {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.checkRewardedAdStatus(adUnitId.trim());
        }

        logUninitializedAccessError("checkRewardedAdStatus");
        // Returns "{}" when not ready.
        return "{}";
    }


    public static void showRewardedAd(String adUnitId, @Nullable String placement, @Nullable String customData) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.showRewardedAd(adUnitId.trim(), placement, customData);
        } else {
            logUninitializedAccessError("ShowRewardedAd");
        }
    }

    public static void setRewardedAdExtraParameter(String adUnitId, @Nullable String key, String value) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setRewardedAdExtraParameter(adUnitId.trim(), key, value);
        } else {
            logUninitializedAccessError("SetRewardedAdExtraParameter");
        }
    }

    public static void setRewardedAdLocalExtraParameter(String adUnitId, String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.setRewardedAdLocalExtraParameter(adUnitId.trim(), key, extraValue);
        } else {
            logUninitializedAccessError("setRewardedAdLocalExtraParameter");
        }
    }


    //
    // Misc
    //
    public static boolean isTablet() {
        // Asks the SDK utility, using the current activity as context.
        return VELVATRAUtil.isTablet(Utils.getCurrentActivity());
    }

    /**
     *
     * @return True if device is not an emulator.
     */
    public static boolean isPhysicalDevice() {
        return !VELVATRAUtil.isEmulator();
    }

    public static boolean isMuted() {
        // Reports true only when the SDK's result equals Boolean.TRUE. Any other result, including
        // null if the SDK returns a boxed value, gives false.
        return Boolean.TRUE.equals(VELVATRA.isMuted());
    }

    public static void setMuted(boolean muted) {
        // Applied immediately and does not depend on the plugin being initialized.
        VELVATRA.setMuted(muted);
    }


    public static float getScreenDensity() {
        // Returns the pixels per dp of the current activity's display. For example, a density of
        // 3.0 means a 100 dp view is 300 px.
        return Utils.getCurrentActivity().getResources().getDisplayMetrics().density;
    }

    public static float getAdaptiveBannerHeight(float width) {
        // Static helper on the manager, so it works before initializeSdk.
        return MCUnityAdManager.getAdaptiveBannerHeight(width);
    }

    public static void setVerboseLogging(boolean value) {
        // Applied directly, unlike the pending sVerboseLogging value that initializeSdk consumes.
        VELVATRA.setLogDebug(value);
    }

    public static boolean isVerboseLoggingEnabled() {
        // Read straight from the SDK, so it reflects values set here or by initializeSdk.
        return VELVATRA.isLogDebug();
    }

    //
    // Smart Mediation
    //

    public static void smartLoadInterstitial() {
        // The smart variants take no ad unit id; the manager decides which unit to load or show.
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartLoadInterstitial();
        } else {
            logUninitializedAccessError("SmartLoadInterstitial");
        }
    }

    public static boolean smartIsInterstitialReady() {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.smartIsInterstitialReady();
        }

        logUninitializedAccessError("SmartIsInterstitialReady");
        // Returns false when not ready.
        return false;
    }


    public static void smartShowInterstitial(@Nullable String placement) {
        if (isReadyToInteractWithSdk()) {
            // Placement may be null and is passed through.
            sAdManager.smartShowInterstitial(placement);
        } else {
            logUninitializedAccessError("SmartShowInterstitial");
        }
    }

    public static void smartSetInterstitialExtraParameter(@Nullable String key, String value) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartSetInterstitialExtraParameter(key, value);
        } else {
            logUninitializedAccessError("SmartSetInterstitialExtraParameter");
        }
    }

    public static void smartSetInterstitialLocalExtraParameter(String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartSetInterstitialLocalExtraParameter(key, extraValue);
        } else {
            logUninitializedAccessError("SmartSetInterstitialLocalExtraParameter");
        }
    }


    public static void smartLoadAppOpenAd(int orientation) {
        if (isReadyToInteractWithSdk()) {
            // The orientation is forwarded unchanged, as in loadAppOpenAd.
            sAdManager.smartLoadAppOpenAd(orientation);
        } else {
            logUninitializedAccessError("SmartLoadAppOpenAd");
        }
    }

    public static boolean smartIsAppOpenAdReady() {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.smartIsAppOpenAdReady();
        }

        logUninitializedAccessError("SmartIsAppOpenAdReady");
        // Returns false when not ready.
        return false;
    }

    public static void smartShowAppOpenAd(@Nullable String placement) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartShowAppOpenAd(placement);
        } else {
            logUninitializedAccessError("SmartShowAppOpenAd");
        }
    }

    public static void smartSetAppOpenAdExtraParameter(@Nullable String key, String value) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartSetAppOpenAdExtraParameter(key, value);
        } else {
            logUninitializedAccessError("SmartSetAppOpenAdExtraParameter");
        }
    }

    public static void smartSetAppOpenAdLocalExtraParameter(String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartSetAppOpenAdLocalExtraParameter(key, extraValue);
        } else {
            logUninitializedAccessError("SmartSetAppOpenAdLocalExtraParameter");
        }
    }


    public static void smartLoadRewardedAd() {
        if (isReadyToInteractWithSdk()) {
            // Like the other smart methods, this needs only the plugin flag, not SDK completion.
            sAdManager.smartLoadRewardedAd();
        } else {
            logUninitializedAccessError("SmartLoadRewardedAd");
        }
    }

    public static boolean smartIsRewardedAdReady() {
        if (isReadyToInteractWithSdk()) {
            return sAdManager.smartIsRewardedAdReady();
        }

        logUninitializedAccessError("SmartIsRewardedAdReady");
        // Returns false when not ready.
        return false;
    }

    public static void smartShowRewardedAd(@Nullable String placement) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartShowRewardedAd(placement);
        } else {
            logUninitializedAccessError("SmartShowRewardedAd");
        }
    }

    public static void smartSetRewardedAdExtraParameter(@Nullable String key, String value) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartSetRewardedAdExtraParameter(key, value);
        } else {
            logUninitializedAccessError("SmartSetRewardedAdExtraParameter");
        }
    }

    public static void smartSetRewardedAdLocalExtraParameter(String key, Object extraValue) {
        if (isReadyToInteractWithSdk()) {
            sAdManager.smartSetRewardedAdLocalExtraParameter(key, extraValue);
        } else {
            logUninitializedAccessError("SmartSetRewardedAdLocalExtraParameter");
        }
    }



    //
    // Util Methods
    //
    private static void logUninitializedAccessError(final String callingMethod) {
        // Builds the error text around the caller's method name. For example, "LoadBanner"
        // produces "ERROR: Failed to execute LoadBanner() - please ensure ...".
        final String message = "ERROR: Failed to execute " + callingMethod + "() - please ensure the AppLovin MAX Unity Plugin has been initialized by calling 'MaxSdk.InitializeSdk();'!";
        // Logged at error level under SDK_TAG; the method never throws and does nothing beyond
        // this log call.
        Log.e(SDK_TAG, "[MaxUnityPlugin] " + message);
    }
    
}
