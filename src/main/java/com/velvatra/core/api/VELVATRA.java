package com.velvatra.core.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.tracking.AdTrackingManager;

import java.util.Map;

/**
 * Entrance to use velvatra SDK.
 */
public class VELVATRA {

    /**
     * The values 0, 1 and 2 are the states accepted by setPersonalizedAdState.
     */
    public static final int PERSONALIZED = 0;

    public static final int NONPERSONALIZED = 1;

    public static final int UNKNOWN = 2;

    /**
     * Denies uploading the given device features.
     * @param mcDenied list of denied features.
     */
    public static void deniedUploadDeviceInfo(String... mcDenied) {
        // With no arguments, the varargs call passes an empty array, not null.
        CoreConfig.getInstance().setDeniedUploadDeviceInfo(mcDenied);
    }

    public static MCMediationCustomHandler getMediationObjectCustomHandler() {
        return CoreConfig.getInstance().getMediationObjectCustomHandler();
    }

    /**
     * Get mediation platform configuration data grouped by placement
     */
    public static String getMediationConfig() {
        return CoreConfig.getInstance().getMediationConfig();
    }

    /**
     * Get the version name of the SDK.
     */
    public static String getSDKVersionName() {
        // This is a fixed string compiled into the class, not read from CoreConfig.
        return "4.2.12";
    }

    /**
     * Get the user id of the SDK.
     */
    public static String getUserId() {
        return CoreConfig.getInstance().getUserId();
    }

    /**
     * Initializes the SDK without an init listener.
     * @param mcContext any context.
     * @param mcAdAppId app id.
     * @param mcAdAppKey app key.
     */
    public static void init(Context mcContext, String mcAdAppId, String mcAdAppKey) {
        // Validation failures here are only logged, because there is no listener to report them
        // to.
        init(mcContext, mcAdAppId, mcAdAppKey, null);
    }

    /**
     * @param mcContext any context.
     * @param mcAdAppId app id.
     * @param mcAdAppKey app key.
     */
    @Deprecated
    public static void initWithoutStart(Context mcContext, String mcAdAppId, String mcAdAppKey) {
        // The checks run in order: context, then app id, then app key. The first failure logs and
        // returns, so CoreConfig is never touched. Unlike the four-argument init, no callback is
        // fired.
        if (mcContext == null) {
            Log.e("velvatra", "init, context = null");
            return;
        }
        // TextUtils.isEmpty treats null and "" alike, so both are rejected.
        if (TextUtils.isEmpty(mcAdAppId)) {
            Log.e("velvatra", "Failed to request strategy, because app id is empty");
            return;
        }
        if (TextUtils.isEmpty(mcAdAppKey)) {
            Log.e("velvatra", "Failed to request strategy, because app key is empty");
            return;
        }
        CoreConfig.getInstance().initWithoutStart(mcContext, mcAdAppId, mcAdAppKey);
    }

    /**
     * is cn sdk
     */
    public static boolean isCnSDK() {
        return CoreConfig.getInstance().isCnSDK();
    }

    /**
     * is log debug
     */
    public static boolean isLogDebug() {
        return CoreConfig.getInstance().isLogDebug();
    }

    /**
     * Returns the muted state of the app, or null if it is unknown.
     */
    public static Boolean isMuted() {
        return CoreConfig.getInstance().isMuted();
    }

    /**
     * report purchase event with an order count of 1
     * @param amount: order amount
     */
    public static void reportPurchaseEvent(double amount) {
        // This overload is the same as calling reportPurchaseEvent(1, amount).
        reportPurchaseEvent(1, amount);
    }

    /**
     * report purchase event，
     * @param count: order count
     * @param amount: order amount
     */
    public static void reportPurchaseEvent(int count, double amount) {
        // Metrics are recorded first, so the purchase is counted even when there is no context yet
        // or tracking throws.
        AdMetricsManager.getInstance().recordPurchase(count, amount);
        // Any Throwable from tracking is swallowed, so reporting a purchase never fails in the
        // caller.
        try {
            Context ctx = CoreConfig.getInstance().getContext();
            // Before the SDK has a context, only the metrics record is made and the tracking event
            // is skipped.
            if (ctx != null) {
                AdTrackingInfo info = new AdTrackingInfo();
                info.orderCount = count;
                info.orderAmount = amount;
                AdTrackingManager.getInstance(ctx).trackEvent(AdTrackingManager.PURCHASE_EVENT, info);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * this method is used to filter ads
     * @param config config
     */
    public static void setAdFilterConfig(AdFilterConfig config) {
        CoreConfig.getInstance().setAdFilterConfig(config);
    }

    /**
     * set whether auto load is disabled for a placement
     * @param placementId your ad slot
     * @param autoLoadDisabled whether auto load is disabled.
     */
    public static void setAutoLoadDisabled(String placementId, boolean autoLoadDisabled) {
        CoreConfig.getInstance().setAutoLoadDisabled(placementId, autoLoadDisabled);
    }

    /**
     * Set channel config for the app.
     * @param mcChannel String of the code.
     */
    public static void setChannel(String mcChannel) {
        CoreConfig.getInstance().setChannel(mcChannel);
    }

    /**
     * Sets custom rule data.
     */
    public static void setCustomRule(Map<String, Object> data) {
        CoreConfig.getInstance().setCustomRule(data);
    }

    /**
     * advertising testing
     */
    public static void setDebuggerConfig(MCDebuggerConfig config) {
        CoreConfig.getInstance().setDebuggerConfig(config);
    }

    /**
     * Sets the developer privacy config.
     *
     * @param config config
     */
    public static void setDevPrivacyConfig(MCDevPrivacyConfig config) {
        CoreConfig.getInstance().setDevPrivacyConfig(config);
    }

    /**
     * Sets the "do not sell" (CCPA) state.
     */
    public static void setDoNotSell(Context context, boolean doNotSell) {
        CoreConfig.getInstance().setDoNotSell(context, doNotSell);

    }

    /**
     * Sets whether the user has given consent for data collection and usage.
     */
    public static void setHasUserConsent(Context context, boolean hasUserConsent) {
        CoreConfig.getInstance().setHasUserConsent(context, hasUserConsent);
    }

    /**
     * Sets whether the user is age restricted (COPPA).
     */
    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser) {
        CoreConfig.getInstance().setIsAgeRestrictedUser(isAgeRestrictedUser);
    }

    /**
     * Use this method to config the local strategy file.
     * @param absoluteAssetPath asset path of the local strategy file.
     */
    public static void setLocalStrategyAssetPath(Context context, String absoluteAssetPath) {
        CoreConfig.getInstance().setLocalStrategyAssetPath(context, absoluteAssetPath);
    }

    /**
     * Use to debug log switch.
     * @param isLogDebug whether debug logging is on
     */
    public static void setLogDebug(boolean isLogDebug) {
        CoreConfig.getInstance().setLogDebug(isLogDebug);
    }

    public static void setMediationObjectCustomHandler(MCMediationCustomHandler mediationObjectCustomHandler) {
        CoreConfig.getInstance().setMediationObjectCustomHandler(mediationObjectCustomHandler);
    }

    public static void setMediationSwitchListener(MCMediationSwitchListener mediationSwitchListener) {
        CoreConfig.getInstance().setMediationSwitchListener(mediationSwitchListener);
    }

    /**
     * use this method to mute your app.
     * @param muted whether ads are muted.
     */
    public static void setMuted(boolean muted) {
        CoreConfig.getInstance().setMuted(muted);
    }

    /**
     * @param config PERSONALIZED NONPERSONALIZED UNKNOWN
     */
    public static void setPersonalizedAdState(int config) {
        CoreConfig.getInstance().setPersonalizedAdState(config);
    }

    public static void setPrivacySettingEnable(boolean enabled) {
        CoreConfig.getInstance().setPrivacySettingEnable(enabled);
    }

    /**
     * Set subchannel config for the app.
     * @param mcSubChannel String
     */
    public static void setSubChannel(String mcSubChannel) {
        CoreConfig.getInstance().setSubChannel(mcSubChannel);
    }

    /**
     * Sets the timeout for waiting for the settings.
     * @param millis timeout in milliseconds
     */
    public static void setTimeoutForWaitingSetting(long millis) {
        CoreConfig.getInstance().setTimeoutForWaitingSetting(millis);
    }

    /**
     * set the user id of the SDK.
     * @param mcUserId user id
     */
    public static void setUserId(String mcUserId) {
        CoreConfig.getInstance().setUserId(mcUserId);
    }

    public static void showMediationDebugger(int mediationId) {
        // An empty placement id is passed rather than null.
        showMediationDebugger(mediationId, "");
    }

    public static void showMediationDebugger(int mediationId, String placementId) {
        CoreConfig.getInstance().showMediationDebugger(mediationId, placementId);
    }

    /**
     * @param mcListener know result if needed, you can set null.
     */
    @Deprecated
    public static void start(MCInitListener mcListener) {
        CoreConfig.getInstance().start(mcListener);
    }

    @Deprecated
    public static void init(Context mcContext, String mcAdAppId, String mcAdAppKey, MCInitListener mcListener) {
        // Each failed check logs and then sends the same message to the listener, if there is one,
        // before returning. The listener is therefore told about every early exit.
        if (mcContext == null) {
            String msg = "init, context = null";
            Log.e("velvatra", msg);
            if (mcListener != null) {
                mcListener.onMediationInitFinished(MCInitResult.create(msg));
            }
            return;
        }
        if (TextUtils.isEmpty(mcAdAppId)) {
            String msg = "Failed to request strategy, because app id is empty";
            Log.e("velvatra", msg);
            if (mcListener != null) {
                mcListener.onMediationInitFinished(MCInitResult.create(msg));
            }
            return;
        }
        if (TextUtils.isEmpty(mcAdAppKey)) {
            String msg = "Failed to request strategy, because app key is empty";
            Log.e("velvatra", msg);
            if (mcListener != null) {
                mcListener.onMediationInitFinished(MCInitResult.create(msg));
            }
            return;
        }
        // This is reached only when the context is non-null and the app id and key are both
        // non-empty.
        CoreConfig.getInstance().init(mcContext, mcAdAppId, mcAdAppKey, mcListener);
    }
}
