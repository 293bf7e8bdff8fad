/*
 * Bridges a Unity game to the ad SDK's Android API. Unity-facing calls create, place, load and
 * show banner, MREC and cross-promo views, and load and show interstitial, app open and rewarded
 * ads. Every SDK callback comes back as a JSON event. Ad objects are created lazily per ad unit
 * id, cached in per-format maps and wired to a WrapperListener that picks the event name from the
 * ad format and those maps. Extras set before an ad exists wait in pending maps; they are applied
 * when an ad view is created, or before each full-screen load. Ad views sit in their own
 * RelativeLayout over the activity content, and positionAdView lays them out from the stored
 * position, offset, width and cutout insets, running again whenever the root view is resized. A
 * separate smart-cache path drives the shared interstitial, splash and reward managers with their
 * own listeners and prefixed extras, and all events leave through forwardUnityEvent on a small
 * worker pool.
 */
package com.velvatra.unitybridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.velvatra.adapter.max.MaxConst;
import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.BundleUtils;
import com.velvatra.core.api.JsonUtils;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCMediationSwitchListener;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.api.VELVATRAUtil;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.interstitial.api.MCInterstitialAdManager;
import com.velvatra.interstitial.api.MCInterstitialAdManagerListener;
import com.velvatra.nativead.api.MCNativeAdLoader;
import com.velvatra.reward.api.MCRewardAdManager;
import com.velvatra.reward.api.MCRewardAdManagerListener;
import com.velvatra.reward.api.MCRewardedAd;
import com.velvatra.reward.api.MCRewardedAdListener;
import com.velvatra.splash.api.MCAppOpenAd;
import com.velvatra.splash.api.MCAppOpenAdListener;
import com.velvatra.splash.api.MCSplashAdManager;
import com.velvatra.splash.api.MCSplashAdManagerListener;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCUnityAdManager
{
    private static final String VERSION = "3.8.10";

    private static final String SDK_TAG = "velvatra_unity_manager";
    private static final String TAG = "MCUnityAdManager";
    /**
     * Position used when the caller gives x/y offsets instead of a named position; positionAdView
     * then anchors the view at top and left and adds the pixel offset to those margins.
     */
    private static final String DEFAULT_AD_VIEW_POSITION = "top_left";
    /**
     * Zero offset paired with every named position, so only the cutout insets move the view's
     * margins in that case.
     */
    private static final Point DEFAULT_AD_VIEW_OFFSET = new Point( 0, 0 );

    /**
     * Three daemon threads that serialize each event and hand it to Unity or to
     * backgroundCallback. With more than one worker, two events queued back to back are not
     * guaranteed to reach the receiver in the order they were queued.
     */
    private static final ScheduledThreadPoolExecutor sThreadPoolExecutor = new ScheduledThreadPoolExecutor( 3, new SdkThreadFactory() );

    /**
     * The one shared manager, built on the first getInstance call and returned by every later one.
     */
    private static MCUnityAdManager instance;
    /**
     * Written by the constructor and by each later getInstance call. getCurrentActivity does not
     * read this reference; it asks Utils instead.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Stored by initializeSdkWithCompletionHandler. It receives every event sent with inBackground
     * true, which means revenue events and displayed events of full-screen formats, instead of
     * UnitySendMessage.
     */
    private static BackgroundCallback backgroundCallback;

    /**
     * Zero-size strip inside a full-screen FrameLayout. When a publisher color is set,
     * positionAdView stretches it over the top or bottom cutout inset behind a banner at
     * top_center or bottom_center.
     */
    private View mSafeAreaBackground;
    /**
     * The activity's android.R.id.content frame, looked up inside the constructor's UI-thread
     * runnable; app open shows attach mSplashContainer to it.
     */
    private ViewGroup mContentContainer;
    /**
     * Full-screen holder for app open ads. It is put on top of the content before each show and
     * taken off again in onAdHidden.
     */
    private ViewGroup mSplashContainer;
    /**
     * 用于记录smart下发的extra参数;
     */
    private final Map<String, String> mSmartExtraParameters = new HashMap<>();
    /**
     * Smart-cache local extras, keyed like mSmartExtraParameters with a format prefix such as
     * "rewarded_"; applySmartLocalExtraParameters strips the prefix before handing them to the
     * matching manager.
     */
    private final Map<String, Object> mSmartLocalExtraParameters = new HashMap<>();

    /**
     * Turns the shared interstitial manager's callbacks into OnSmartCache* events. Each event
     * carries smartCacheFormatKey so the Unity side can tell the three smart-cache formats apart,
     * since they share event names.
     */
    private final MCInterstitialAdManagerListener mSmartInterstitialListener = new MCInterstitialAdManagerListener()
    {
        // Tag written into every event from this listener; the app open and rewarded listeners use
        // "4" and "1".
        private static final String FORMAT_KEY = "3";

        @Override
        public void onAdLoaded(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidLoadAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdLoadFailed(MCError error)
        {
            forwardUnityEvent(getSmartCacheErrorEventParameters("OnSmartCacheDidFailToLoadAd", error, FORMAT_KEY));
        }

        @Override
        public void onAdDisplayed(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidDisplayAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdHidden(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidHideAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdClicked(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidClickAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adnInfo, MCError error)
        {
            // Starts from the serialized ad info and adds the error code and message only when an
            // error object is given.
            final JSONObject jsonObject = getSmartCacheAdEventParameters("OnSmartCacheDidFailToDisplayAd", adnInfo, FORMAT_KEY);
            if (error != null)
            {
                JsonUtils.putString(jsonObject, "errorCode", Integer.toString(error.getCode()));
                JsonUtils.putString(jsonObject, "errorMessage", error.getMessage());
            }
            forwardUnityEvent(jsonObject);
        }

        @Override
        public void onAdLoadFinished()
        {
            // Load-finished has no ad info, so the event holds only the name and the format key.
            forwardUnityEvent(getSmartCacheSimpleEventParameters("OnSmartCacheDidAdLoadFinished", FORMAT_KEY));
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adnInfo)
        {
            // Sent with inBackground true, so it goes to backgroundCallback rather than through
            // UnitySendMessage.
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidPayRevenueForAd", adnInfo, FORMAT_KEY), true);
        }
    };

    /**
     * Same mapping as the interstitial listener, for the shared splash manager, plus a
     * load-timeout event.
     */
    private final MCSplashAdManagerListener mSmartAppOpenListener = new MCSplashAdManagerListener()
    {
        private static final String FORMAT_KEY = "4";

        @Override
        public void onAdLoaded(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidLoadAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdLoadFailed(MCError error)
        {
            forwardUnityEvent(getSmartCacheErrorEventParameters("OnSmartCacheDidFailToLoadAd", error, FORMAT_KEY));
        }

        @Override
        public void onAdDisplayed(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidDisplayAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdHidden(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidHideAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdClicked(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidClickAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adnInfo, MCError error)
        {
            final JSONObject jsonObject = getSmartCacheAdEventParameters("OnSmartCacheDidFailToDisplayAd", adnInfo, FORMAT_KEY);
            if (error != null)
            {
                JsonUtils.putString(jsonObject, "errorCode", Integer.toString(error.getCode()));
                JsonUtils.putString(jsonObject, "errorMessage", error.getMessage());
            }
            forwardUnityEvent(jsonObject);
        }

        @Override
        public void onAdLoadTimeout()
        {
            // Like load-finished, the timeout event holds only the name and format key because the
            // callback has no arguments.
            forwardUnityEvent(getSmartCacheSimpleEventParameters("OnSmartCacheDidAdLoadTimeout", FORMAT_KEY));
        }

        @Override
        public void onAdLoadFinished()
        {
            forwardUnityEvent(getSmartCacheSimpleEventParameters("OnSmartCacheDidAdLoadFinished", FORMAT_KEY));
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidPayRevenueForAd", adnInfo, FORMAT_KEY), true);
        }
    };

    /**
     * Smart-cache counterpart for the shared reward manager, adding reward, video start and video
     * completion events to the common set.
     */
    private final MCRewardAdManagerListener mSmartRewardedListener = new MCRewardAdManagerListener()
    {
        private static final String FORMAT_KEY = "1";

        @Override
        public void onAdLoaded(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidLoadAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdLoadFailed(MCError error)
        {
            forwardUnityEvent(getSmartCacheErrorEventParameters("OnSmartCacheDidFailToLoadAd", error, FORMAT_KEY));
        }

        @Override
        public void onAdDisplayed(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidDisplayAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdHidden(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidHideAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdClicked(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidClickAd", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adnInfo, MCError error)
        {
            final JSONObject jsonObject = getSmartCacheAdEventParameters("OnSmartCacheDidFailToDisplayAd", adnInfo, FORMAT_KEY);
            if (error != null)
            {
                JsonUtils.putString(jsonObject, "errorCode", Integer.toString(error.getCode()));
                JsonUtils.putString(jsonObject, "errorMessage", error.getMessage());
            }
            forwardUnityEvent(jsonObject);
        }

        @Override
        public void onUserRewarded(MCAdInfo adnInfo, MCReward reward)
        {
            final JSONObject jsonObject = getSmartCacheAdEventParameters("OnSmartCacheDidRewardUserForAd", adnInfo, FORMAT_KEY);
            // A null reward becomes an empty label and an amount of "0", so the Unity side always
            // receives both fields as text.
            JsonUtils.putString(jsonObject, "rewardLabel", reward != null ? reward.getLabel() : "");
            JsonUtils.putString(jsonObject, "rewardAmount", Integer.toString(reward != null ? reward.getAmount() : 0));
            forwardUnityEvent(jsonObject);
        }

        // A failed reward produces no event on the smart-cache path.
        @Override
        public void onUserRewardFailed(MCAdInfo adnInfo)
        {
        }

        @Override
        public void onRewardedVideoStarted(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidAdVideoStarted", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onRewardedVideoCompleted(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidAdVideoCompleted", adnInfo, FORMAT_KEY));
        }

        @Override
        public void onAdLoadFinished()
        {
            forwardUnityEvent(getSmartCacheSimpleEventParameters("OnSmartCacheDidAdLoadFinished", FORMAT_KEY));
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adnInfo)
        {
            forwardUnityEvent(getSmartCacheAdEventParameters("OnSmartCacheDidPayRevenueForAd", adnInfo, FORMAT_KEY), true);
        }
    };

    /**
     * One color for all ad views. setAdViewBackgroundColor sets it for any id, and positionAdView
     * reads it to decide whether a banner gets a colored strip over the cutout inset. It stays
     * null until a color is set.
     */
    private Integer mPublisherBannerBackgroundColor;

    /**
     * Full-screen ads by ad unit id, filled lazily by the retrieve methods. WrapperListener shares
     * these maps to pick the load-failure event name from the map that holds an id.
     */
    private final Map<String, MCInterstitialAd> mInterstitials;
    private final Map<String, MCAppOpenAd> mAppOpenAds;
    /**
     * Timeout each app open ad was last loaded with. retrieveAppOpenAd rebuilds the ad when a
     * different timeout is requested.
     */
    private final Map<String, Integer> mAppOpenTimeout;
    private final Map<String, MCRewardedAd> mRewardedAds;
    /**
     * Live ad views by id. An entry is added only by the four-argument retrieveAdView when both
     * position and offset are given; destroyAdView and removeAdObject remove it.
     */
    private final Map<String, MCAdView> mAdViews;
    /**
     * Format each ad view is laid out as. getAdViewAdFormat also reads it, so later banner calls
     * keep the same format, and the root-view resize listener walks it to relay out every view.
     */
    private final Map<String, MCAdFormat> mAdViewAdFormats;
    /**
     * Named position such as "top_center", "centered" or "bottom_right", or the default "top_left"
     * when x/y offsets are used.
     */
    private final Map<String, String> mAdViewPositions;
    /**
     * Pixel offsets that positionAdView adds to the top and left margins only.
     */
    private final Map<String, Point> mAdViewOffsets;
    /**
     * Width in dp that replaces the format width. Having an entry also makes centered positions
     * use this width instead of MATCH_PARENT.
     */
    private final Map<String, Integer> mAdViewWidths;
    /**
     * Height in dp for cross-promo ads. positionAdView treats having an entry here as the sign
     * that the id is a cross-promo ad.
     */
    private final Map<String, Integer> mCrossPromoAdViewHeights;
    /**
     * Rotation in degrees for cross-promo ads. It is applied after all other layout steps, so it
     * replaces the 90 degree edge rotation.
     */
    private final Map<String, Integer> mCrossPromoAdViewRotations;
    /**
     * Last loaded ad info per id. It is written when a load succeeds and dropped when a load
     * fails; getAdInfo serializes it.
     */
    private final Map<String, MCAdInfo> mAdInfoMap;

    private final Object mAdInfoMapLock;

    /**
     * Custom data given before the view existed; createAdView applies it and then removes it.
     */
    private final Map<String, String> mAdViewCustomDataToSetAfterCreate;
    /**
     * Ids whose show arrived before the view existed. createAdView shows and removes them, and
     * hideAdView cancels them. The list may hold an id more than once, and each
     * List.remove(Object) drops only one entry.
     */
    private final List<String> mAdUnitIdsToShowAfterCreate;
    /**
     * Ids whose banners use the fixed format height instead of the adaptive one; the
     * "adaptive_banner" extra adds and removes them.
     */
    private final Set<String> mDisabledAdaptiveBannerAdUnitIds;
    /**
     * Ids for which loadAdView really calls loadAd; for every other id it only logs an error.
     */
    private final Set<String> mDisabledAutoRefreshAdViewAdUnitIds;

    // Extras stored per ad unit id; applied to the ad when it is created or loaded.
    private final Map<String, Map<String, Object>> mLocalExtraParametersToSet;
    /**
     * String extras per id, guarded by synchronizing on this map. Full-screen ads receive them
     * before every load and the entry is kept. An ad view receives them once at creation, and then
     * the entry is removed.
     */
    private final Map<String, Map<String, String>> mExtraParametersToSet;
    /**
     * Last init result event, package-visible. It is stored before the init listener is called, so
     * the listener can already read it.
     */
    JSONObject mSdkConfigurationJSONObject;

    /**
     * Drops the cached ad objects for the given ad unit id.
     *
     * @param adUnitId the ad unit id whose ad objects are removed
     */
    public void removeAdObject(String adUnitId)
    {
        // Drops only the cached references. Unlike destroyAdView, it does not detach, unregister
        // or destroy the ad, and it leaves the layout maps as they are. The next retrieve call for
        // this id builds a new object with a new WrapperListener.
        mRewardedAds.remove(adUnitId);
        mInterstitials.remove(adUnitId);
        mAppOpenAds.remove(adUnitId);
        mAdViews.remove(adUnitId);
    }


    /**
     * Receives events sent with inBackground true, as JSON text on a pool thread.
     */
    public interface BackgroundCallback
    {
        void onEvent(String msg);
    }

    /**
     * Called after the init result is stored in mSdkConfigurationJSONObject and before that result
     * is queued for Unity.
     */
    public interface Listener
    {
        void onSdkInitializationComplete();
    }

    /**
     * Passes a null activity. The views are still built from getCurrentActivity, so a current
     * activity must already be known when this runs.
     */
    public MCUnityAdManager()
    {
        this( null );
    }

    private MCUnityAdManager( final Activity activity )
    {
        // The activity argument only feeds this weak reference; all view work below goes through
        // getCurrentActivity.
        currentActivity = new WeakReference<>( activity);

        mInterstitials = new HashMap<>(2);
        mAppOpenAds = new HashMap<>(2);
        mAppOpenTimeout = new HashMap<>(2);
        mRewardedAds = new HashMap<>(2);
        mAdViews = new HashMap<>(2);
        mAdViewAdFormats = new HashMap<>(2);
        mAdViewPositions = new HashMap<>(2);
        mAdViewOffsets = new HashMap<>( 2 );
        mAdViewWidths = new HashMap<>(2);
        mCrossPromoAdViewHeights = new HashMap<>(2 );
        mCrossPromoAdViewRotations = new HashMap<>(2 );

        mAdInfoMap = new HashMap<>();
        mAdInfoMapLock=new Object(); // Guards mAdInfoMap, which is a plain HashMap.

        mAdViewCustomDataToSetAfterCreate = new HashMap<>(1);

        mAdUnitIdsToShowAfterCreate = new ArrayList<>(2);
        mDisabledAdaptiveBannerAdUnitIds = new HashSet<>( 2 );
        mDisabledAutoRefreshAdViewAdUnitIds = new HashSet<>( 2 );
        mLocalExtraParametersToSet = new HashMap<>(1);
        mExtraParametersToSet = new HashMap<>(1);

        // View setup runs through VELVATRAUtil.runOnUiThread. Until that runnable has run,
        // mSafeAreaBackground, mContentContainer and mSplashContainer are still null.
        VELVATRAUtil.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                mSafeAreaBackground = new View( getCurrentActivity() );
                mSafeAreaBackground.setVisibility( View.GONE );
                mSafeAreaBackground.setBackgroundColor( Color.TRANSPARENT );
                mSafeAreaBackground.setClickable( false );
                final FrameLayout wrapperView = new FrameLayout( getCurrentActivity() );
                // Zero size until positionAdView gives the strip the height of a top or bottom
                // cutout inset.
                final FrameLayout.LayoutParams safeAreaBackgroundParams = new FrameLayout.LayoutParams( 0, 0 );
                wrapperView.addView( mSafeAreaBackground, safeAreaBackgroundParams );
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                // addContentView lays the wrapper over the existing content, so the strip can draw
                // above the game view.
                getCurrentActivity().addContentView( wrapperView, layoutParams );

                mContentContainer = getCurrentActivity().findViewById( android.R.id.content );
                // Created here but attached only when an app open ad is about to be shown.
                mSplashContainer = new FrameLayout(getCurrentActivity());

                final ViewParent parent = wrapperView.getParent();

                if ( parent instanceof View )
                {
                    final View parentView = (View) parent;
                    // On each layout pass of the content parent, every ad view's RelativeLayout is
                    // raised. This keeps ad containers above wrappers that were added later, such
                    // as this one.
                    parentView.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
                    {
                        @Override
                        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
                        {
                            // Bring all ad views to the front so they're above the safe area background.
                            for ( final MCAdView adView : mAdViews.values() )
                            {
                                final ViewParent adViewParent = adView.getParent();
                                if ( adViewParent instanceof View )
                                {
                                    final View parent = (View) adViewParent;
                                    parent.bringToFront();
                                }
                            }
                        }
                    } );
                }
            }
        } );

        // Registered right away on the calling thread, outside the runnable above, so the current
        // activity must already have a window here.
        getCurrentActivity().getWindow().getDecorView().getRootView().addOnLayoutChangeListener( new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // If the root view bounds changed - update ad view positions.
                boolean boundsUnchanged = left == oldLeft && right == oldRight && bottom == oldBottom && top == oldTop;
                // Layout passes that keep the same bounds are skipped; only a real resize, such as
                // a rotation, runs positioning again.
                if ( boundsUnchanged ) return;

                // Relays out every known ad view; each call does its own work through
                // runOnUiThread.
                for ( final Map.Entry<String, MCAdFormat> entry : mAdViewAdFormats.entrySet() )
                {
                    positionAdView( entry.getKey(), entry.getValue() );
                }
            }
        } );
    }

    /**
     * Builds the single instance on the first call. Later calls only replace currentActivity; the
     * constructor's view setup is not repeated.
     */
    public static MCUnityAdManager getInstance( final Activity activity )
    {
        if ( instance == null )
        {
            instance = new MCUnityAdManager(activity);
        }else{
            currentActivity = new WeakReference<>( activity ); //更新;
        }
        return instance;
    }

    /**
     * Stores the background callback statically, registers the mediation-switch listener before
     * init, and then starts the SDK. The completion callback builds one OnSdkInitializedEvent with
     * successMediationList only when it is non-empty, failedMediationMap keyed by mediation id as
     * text, countryCode unless reading it throws, and errorMsg. Example: successes [1,3] and
     * failure {2:"no fill"} give successMediationList [1,3] and failedMediationMap {"2":"no
     * fill"}.
     */
    public void initializeSdkWithCompletionHandler(final String appId, final String key, final BackgroundCallback backgroundCallback, final Listener listener)
    {
        MCUnityAdManager.backgroundCallback = backgroundCallback;
        final Activity activity = getCurrentActivity();

        VELVATRA.setMediationSwitchListener(new MCMediationSwitchListener() {
            @Override
            public void onMediationSwitch(String mediationConfigNameBeforeSwitch, String mediationConfigNameAfterSwitch) {
                // Forwards the configuration names before and after each switch as one
                // OnMediationSwitchEvent.
                final JSONObject jsonObject = new JSONObject();
                JsonUtils.putString(jsonObject, "name", "OnMediationSwitchEvent");
                JsonUtils.putString(jsonObject, "oldMediationConfig", mediationConfigNameBeforeSwitch);
                JsonUtils.putString(jsonObject, "newMediationConfig", mediationConfigNameAfterSwitch);
                forwardUnityEvent(jsonObject);
            }
        });

        VELVATRA.init(activity,appId,key, new  MCInitListener() {
            @Override
            public void onMediationInitFinished(MCInitResult initResult) {
                // A null init result leaves both collections null and reports a fixed error text,
                // so Unity still receives an init event.
                List<Integer> successfulList = null;
                String errorMessage = "";
                Map<Integer, String> failedMap = null;
                if (initResult != null) {
                    successfulList = initResult.getSuccessMediationIdList();
                    failedMap = initResult.getFailedMediationIdMap();
                    errorMessage = initResult.getErrorMsg();
                } else {
                    errorMessage = "unexpect error: mcInitResult = null";
                }

                final JSONObject json = new JSONObject();
                JsonUtils.putString( json, "name", "OnSdkInitializedEvent" );
                if (successfulList != null && successfulList.size() > 0) {
                    final JSONArray success = new JSONArray();
                    for (Integer item : successfulList) {
                        success.put(item);
                    }
                    JsonUtils.putJsonArray( json, "successMediationList", success);
                }
                if (failedMap != null && failedMap.size() > 0) {
                    final JSONObject failed = new JSONObject();
                    for (Map.Entry<Integer, String> entry : failedMap.entrySet()) {
                        // A failing entry is printed and skipped; the other entries are still
                        // added.
                        try {
                            failed.put(String.valueOf(entry.getKey()),entry.getValue());
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                    JsonUtils.putJSONObject(json,"failedMediationMap",failed);
                }

                // Guarded because reading the country code may throw; the event is still sent
                // without that field.
                try {
                    JsonUtils.putString( json, "countryCode", MaxConst.getCountryCode() );
                }catch (Throwable e){
                    e.printStackTrace();
                }
                JsonUtils.putString( json, "errorMsg", errorMessage);

                // Stored before the listener runs so the listener can read it.
                mSdkConfigurationJSONObject = json;
                if (listener != null) {
                    listener.onSdkInitializationComplete();
                }
                forwardUnityEvent(json);
            }
        });
    }

    /**
     * Uses the format already recorded for this id or, if there is none, LEADER on tablets and
     * BANNER elsewhere.
     */
    public void createBanner(final String adUnitId, final String position)
    {
        createAdView( adUnitId, getAdViewAdFormat( adUnitId ), position, DEFAULT_AD_VIEW_OFFSET );
    }

    /**
     * x and y are dp from the top-left corner. They are truncated to whole dp, converted to pixels
     * and paired with the default top_left position.
     */
    public void createBanner( final String adUnitId, final float x, final float y )
    {
        final Activity activity = getCurrentActivity();
        final Point pixelOffset = getOffsetPixels( x, y, activity );
        createAdView( adUnitId, getAdViewAdFormat( adUnitId ), DEFAULT_AD_VIEW_POSITION, pixelOffset );
    }

    public void loadBanner(final String adUnitId)
    {
        loadAdView( adUnitId, getAdViewAdFormat( adUnitId ) );
    }

    public void setBannerPlacement(final String adUnitId, final String placement)
    {
        setAdViewPlacement( adUnitId, getAdViewAdFormat( adUnitId ), placement );
    }

    public void setBannerWidth( final String adUnitId, final int widthDp)
    {
        setAdViewWidth( adUnitId, widthDp, getAdViewAdFormat( adUnitId ) );
    }

    public void updateBannerPosition(final String adUnitId, final String position)
    {
        updateAdViewPosition( adUnitId, position, DEFAULT_AD_VIEW_OFFSET, getAdViewAdFormat( adUnitId ) );
    }

    public void updateBannerPosition( final String adUnitId, final float x, final float y )
    {
        final Activity activity = getCurrentActivity();
        final Point pixelOffset = getOffsetPixels( x, y, activity );
        updateAdViewPosition( adUnitId, DEFAULT_AD_VIEW_POSITION, pixelOffset, getAdViewAdFormat( adUnitId ) );
    }

    public void showBanner(final String adUnitId)
    {
        showAdView( adUnitId, getAdViewAdFormat( adUnitId ) );
    }

    public void hideBanner(final String adUnitId)
    {
        hideAdView( adUnitId, getAdViewAdFormat( adUnitId ) );
    }

    public void destroyBanner(final String adUnitId)
    {
        destroyAdView( adUnitId, getAdViewAdFormat( adUnitId ) );
    }

    public void setBannerBackgroundColor( final String adUnitId, final String hexColorCode )
    {
        setAdViewBackgroundColor( adUnitId, getAdViewAdFormat( adUnitId ), hexColorCode );
    }

    public void setBannerExtraParameter(final String adUnitId, final String key, final String value )
    {
        setAdViewExtraParameter( adUnitId, getAdViewAdFormat( adUnitId ), key, value );
    }

    /**
     * The null-key check comes before the format lookup and the store, so nothing is written for a
     * null key.
     */
    public void setBannerLocalExtraParameter( final String adUnitId, final String key, final Object value )
    {
        if ( key == null )
        {
            e( "Failed to set local extra parameter: No key specified" );
            return;
        }

        setAdViewLocalExtraParameter( adUnitId, getAdViewAdFormat( adUnitId ), key, value );
    }

    public void setBannerCustomData( final String adUnitId, final String customData )
    {
        setAdViewCustomData( adUnitId, getAdViewAdFormat( adUnitId ), customData );
    }

    public String getBannerLayout( final String adUnitId )
    {
        return getAdViewLayout( adUnitId, getAdViewAdFormat( adUnitId ) );
    }

    /**
     * Static, so it uses the device format and ignores any per-id override. The width is truncated
     * before the lookup, so 320.9 dp is asked as 320 dp.
     */
    public static float getAdaptiveBannerHeight(final float widthDp)
    {
        final MCAdFormat adFormat = getDeviceSpecificAdViewAdFormat();
        return adFormat.getAdaptiveSize( (int) widthDp, getCurrentActivity() ).getHeight();
    }

    public void createMRec(final String adUnitId, final String position)
    {
        createAdView( adUnitId, MCAdFormat.MREC, position, DEFAULT_AD_VIEW_OFFSET );
    }

    public void createMRec(final String adUnitId, final float x, final float y)
    {
        final Activity activity = getCurrentActivity();
        final Point pixelOffset = getOffsetPixels( x, y, activity );
        createAdView( adUnitId, MCAdFormat.MREC, DEFAULT_AD_VIEW_POSITION, pixelOffset );
    }

    public void loadMRec(final String adUnitId)
    {
        loadAdView( adUnitId, MCAdFormat.MREC );
    }

    public void setMRecPlacement( final String adUnitId, final String placement )
    {
        setAdViewPlacement( adUnitId, MCAdFormat.MREC, placement );
    }

    public void updateMRecPosition(final String adUnitId, final String position)
    {
        updateAdViewPosition( adUnitId, position, DEFAULT_AD_VIEW_OFFSET, MCAdFormat.MREC );
    }

    public void updateMRecPosition( final String adUnitId, final float x, final float y)
    {
        final Activity activity = getCurrentActivity();
        final Point pixelOffset = getOffsetPixels( x, y, activity );
        updateAdViewPosition( adUnitId, DEFAULT_AD_VIEW_POSITION, pixelOffset, MCAdFormat.MREC );
    }

    public void showMRec(final String adUnitId)
    {
        showAdView( adUnitId, MCAdFormat.MREC );
    }

    public void hideMRec(final String adUnitId)
    {
        hideAdView( adUnitId, MCAdFormat.MREC );
    }

    public void setMRecExtraParameter(final String adUnitId, final String key, final String value )
    {
        setAdViewExtraParameter( adUnitId, MCAdFormat.MREC, key, value );
    }

    public void setMRecLocalExtraParameter( final String adUnitId, final String key, final Object value )
    {
        if ( key == null )
        {
            e( "Failed to set local extra parameter: No key specified" );
            return;
        }

        setAdViewLocalExtraParameter( adUnitId, MCAdFormat.MREC, key, value );
    }

    public void setMRecCustomData( final String adUnitId, final String customData )
    {
        setAdViewCustomData( adUnitId, MCAdFormat.MREC, customData );
    }

    public String getMRecLayout( final String adUnitId )
    {
        return getAdViewLayout( adUnitId, MCAdFormat.MREC );
    }

    public void destroyMRec(final String adUnitId)
    {
        destroyAdView( adUnitId, MCAdFormat.MREC );
    }

    /**
     * Width, height and rotation are stored before creation so the first positionAdView already
     * uses them. The stored height is also what marks the id as cross promo.
     */
    public void createCrossPromoAd( final String adUnitId, final float x, final float y, final int width, final int height, final int rotation )
    {
        mAdViewWidths.put( adUnitId, width );
        mCrossPromoAdViewHeights.put( adUnitId, height );
        mCrossPromoAdViewRotations.put( adUnitId, rotation );
        final Activity activity = getCurrentActivity();
        final Point pixelOffset = getOffsetPixels( x, y, activity );
        createAdView( adUnitId, MCAdFormat.CROSS_PROMO, DEFAULT_AD_VIEW_POSITION, pixelOffset );
    }

    public void setCrossPromoAdPlacement( final String adUnitId, final String placement )
    {
        setAdViewPlacement( adUnitId, MCAdFormat.CROSS_PROMO, placement );
    }

    /**
     * Replaces all three stored sizes and the offset, then relays out; the position stays
     * top_left.
     */
    public void updateCrossPromoAdPosition( final String adUnitId, final float x, final float y, final int width, final int height, final int rotation )
    {
        mAdViewWidths.put( adUnitId, width );
        mCrossPromoAdViewHeights.put( adUnitId, height );
        mCrossPromoAdViewRotations.put( adUnitId, rotation );
        final Activity activity = getCurrentActivity();
        final Point pixelOffset = getOffsetPixels( x, y, activity );
        updateAdViewPosition( adUnitId, DEFAULT_AD_VIEW_POSITION, pixelOffset, MCAdFormat.CROSS_PROMO );
    }

    public void showCrossPromoAd( final String adUnitId )
    {
        showAdView( adUnitId, MCAdFormat.CROSS_PROMO );
    }

    public void hideCrossPromoAd( final String adUnitId )
    {
        hideAdView( adUnitId, MCAdFormat.CROSS_PROMO );
    }

    public String getCrossPromoAdLayout( final String adUnitId )
    {
        return getAdViewLayout( adUnitId, MCAdFormat.CROSS_PROMO );
    }

    public void destroyCrossPromoAd( final String adUnitId )
    {
        destroyAdView( adUnitId, MCAdFormat.CROSS_PROMO );
    }

    /**
     * Builds and caches the ad on first use, then hands it the stored extras and local extras
     * before each load. The stored values are not cleared, so every later load sends them again.
     */
    public void loadInterstitial( final String adUnitId )
    {
        final MCInterstitialAd interstitialAd = retrieveInterstitial( adUnitId );

        setExtraForLoadInfo(adUnitId,interstitialAd);
        setLocalExtraForLoadInfo(adUnitId,interstitialAd);

        interstitialAd.loadAd();
    }

    /**
     * Creates and caches an unloaded ad if none exists for this id, so for an unknown id the
     * answer is whatever a fresh ad reports.
     */
    public boolean isInterstitialReady( final String adUnitId )
    {
        final MCInterstitialAd interstitialAd = retrieveInterstitial( adUnitId );
        return interstitialAd.isReady();
    }

    /**
     * Returns the status as JSON text; getStatusInfoString describes the shape and the "{}"
     * fallback.
     */
    public String checkInterstitialAdStatus( final String adUnitId )
    {
        final MCInterstitialAd interstitialAd = retrieveInterstitial( adUnitId );
        return getStatusInfoString( interstitialAd.checkStatusInfo(), adUnitId );
    }

    /**
     * Placement and custom data travel in the show extra map under fixed keys; null values are put
     * in as they are.
     */
    public void showInterstitial( final String adUnitId, final String placement, final String customData )
    {
        final MCInterstitialAd interstitialAd = retrieveInterstitial( adUnitId );
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put( "extra_placement_scenario_id", placement );
        extra.put( "extra_custom_data", customData );
        interstitialAd.showAd(getCurrentActivity(),extra);
    }

    /**
     * The interstitial, app open and rewarded setters all write mExtraParametersToSet keyed only
     * by ad unit id, so an id used for two formats shares its extras. The value takes effect at
     * the next load, not on a load already running.
     */
    public void setInterstitialExtraParameter( final String adUnitId,  final String key, final String value )
    {
        setExtraParameters(adUnitId,key,value);
    }

    public void setInterstitialLocalExtraParameter( final String adUnitId, final String key, final Object value )
    {
        if ( key == null )
        {
            e( "Failed to set local extra parameter: No key specified" );
            return;
        }
        setLocalExtraParameters(adUnitId,key,value);
    }

    /**
     * APP OPEN
     */

    public void loadAppOpenAd( final String adUnitId, final int timeoutInSeconds )
    {
        // The timeout is recorded after retrieval, which compares it with the previous load's, so
        // later ready, status and show calls pass the same timeout.
        final MCAppOpenAd appOpen = retrieveAppOpenAd( adUnitId, timeoutInSeconds );
        mAppOpenTimeout.put( adUnitId, timeoutInSeconds );

        setExtraForLoadInfo(adUnitId,appOpen);
        setLocalExtraForLoadInfo(adUnitId,appOpen);

        appOpen.loadAd();
    }

    /**
     * Uses the timeout from the last load, or -1 when there was none. With no stored timeout
     * retrieveAppOpenAd never rebuilds, so -1 only matters when a new ad has to be created.
     */
    public boolean isAppOpenAdReady( final String adUnitId )
    {
        final Integer timeoutInSeconds = mAppOpenTimeout.get( adUnitId );
        final MCAppOpenAd appOpenAd = retrieveAppOpenAd( adUnitId, timeoutInSeconds != null ? timeoutInSeconds : -1 );
        return appOpenAd.isReady();
    }

    public String checkAppOpenAdStatus( final String adUnitId )
    {
        final Integer timeoutInSeconds = mAppOpenTimeout.get( adUnitId );
        final MCAppOpenAd appOpenAd = retrieveAppOpenAd( adUnitId, timeoutInSeconds != null ? timeoutInSeconds : -1 );
        return getStatusInfoString( appOpenAd.checkStatusInfo(), adUnitId );
    }

    /**
     * Looks the ad up with the last load timeout, so the loaded instance is reused rather than
     * rebuilt.
     */
    public void showAppOpenAd( final String adUnitId, final String placement, final String customData )
    {
        final Integer timeoutInSeconds = mAppOpenTimeout.get( adUnitId );
        final MCAppOpenAd appOpenAd = retrieveAppOpenAd( adUnitId, timeoutInSeconds != null ? timeoutInSeconds : -1 );

        final Map<String, Object> extra = new HashMap<String, Object>();
        extra.put( "extra_placement_scenario_id", placement );
        extra.put( "extra_custom_data", customData );

        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The container is taken off and added again so it becomes the last, top-most
                    // child of the content, and it is emptied of anything left from an earlier
                    // show.
                    if ( mSplashContainer.getParent() != null )
                    {
                        ( (ViewGroup) mSplashContainer.getParent() ).removeView( mSplashContainer );
                    }
                    mSplashContainer.removeAllViews();

                    // When the content container is missing, the ad is still shown into a
                    // container that is not attached.
                    if ( mContentContainer != null )
                    {
                        mContentContainer.addView( mSplashContainer, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
                    }
                }
                catch ( Throwable ignored )
                {
                }
                // Runs even if attaching failed, because the catch above swallows any error.
                appOpenAd.showAd(getCurrentActivity(),mSplashContainer,extra);
            }
        } );
    }

    public void setAppOpenAdExtraParameter( final String adUnitId, final String key, final String value)
    {
        // Shares the per-id pending map with the interstitial and rewarded setters; it is applied
        // at the next loadAppOpenAd.
        setExtraParameters(adUnitId,key,value);
    }

    public void setAppOpenAdLocalExtraParameter( final String adUnitId, final String key, final Object value )
    {
        if ( key == null )
        {
            e( "Failed to set local extra parameter: No key specified" );
            return;
        }
        setLocalExtraParameters(adUnitId,key,value);
    }

    /**
     * REWARD AD
     */

    public void loadRewardedAd( final String adUnitId )
    {
        // Same lazy-create, apply-extras, then load order as loadInterstitial.
        final MCRewardedAd rewardedAd = retrieveRewardedAd( adUnitId );

        setExtraForLoadInfo(adUnitId,rewardedAd);
        setLocalExtraForLoadInfo(adUnitId,rewardedAd);

        rewardedAd.loadAd();
    }

    public boolean isRewardedAdReady( final String adUnitId )
    {
        final MCRewardedAd rewardedAd = retrieveRewardedAd( adUnitId );
        return rewardedAd.isReady();
    }

    public String checkRewardedAdStatus( final String adUnitId )
    {
        final MCRewardedAd rewardedAd = retrieveRewardedAd( adUnitId );
        return getStatusInfoString( rewardedAd.checkStatusInfo(), adUnitId );
    }

    /**
     * Same extra map keys as the interstitial show, so the SDK receives placement and custom data
     * the same way.
     */
    public void showRewardedAd( final String adUnitId, final String placement, final String customData )
    {
        final MCRewardedAd rewardedAd = retrieveRewardedAd( adUnitId );

        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put( "extra_placement_scenario_id", placement );
        extra.put( "extra_custom_data", customData );
        rewardedAd.showAd(getCurrentActivity(),extra);
    }

    public void setRewardedAdExtraParameter( final String adUnitId, final String key, final String value)
    {
        // Rejects a null key before storing.
        if ( key == null )
        {
            e("Failed to set local extra parameter: No key specified");
            return;
        }
        setExtraParameters(adUnitId,key,value);
    }

    public void setRewardedAdLocalExtraParameter( final String adUnitId, final String key, final Object value  )
    {
        setLocalExtraParameters(adUnitId,key,value);
    }


    /**
     * INFO GET
     */
    public String getAdInfo(final String adUnitId)
    {
        // Returns "" for an empty id, when no ad has loaded for it yet, or after its last load
        // failed.
        if ( !TextUtils.isEmpty( adUnitId ) )
        {
            final MCAdInfo ad = getAd( adUnitId );
            if ( ad != null )
            {
                return getAdInfo( ad, adUnitId ).toString();
            }
        }

        return "";
    }

    /**
     * Every ad-info JSON in this class comes from MCAdInfoSerializer; the event builders add a
     * name on top of it.
     */
    private JSONObject getAdInfo(final MCAdInfo ad, final String adUnitId)
    {
         return MCAdInfoSerializer.serialize( ad, adUnitId );
    }

    /**
     * A null waterfall gives an empty object, so callers can always attach the field.
     */
    private JSONObject createAdWaterfallInfo(final MaxAdWaterfallInfo waterfall)
    {
        final JSONObject json = new JSONObject();
        if ( waterfall == null ) return json;

        JsonUtils.putString( json, "name", waterfall.getName() );
        JsonUtils.putString( json, "testName", waterfall.getTestName() );

        final JSONArray networkResponses = new JSONArray();
        final List<MaxNetworkResponseInfo> responses = waterfall.getNetworkResponses();
        for ( final MaxNetworkResponseInfo response : responses )
        {
            networkResponses.put( createNetworkResponseInfo( response ) );
        }
        JsonUtils.putJsonArray( json, "networkResponses", networkResponses );
        // Latency goes out as text like every other number here, so 350 becomes "350".
        JsonUtils.putString( json, "latencyMillis", String.valueOf( waterfall.getLatencyMillis() ) );

        return json;
    }

    /**
     * adLoadState is sent as the enum ordinal in text; the third constant, for example, becomes
     * "2". Reordering that enum would change what Unity receives.
     */
    private JSONObject createNetworkResponseInfo(final MaxNetworkResponseInfo networkResponse)
    {
        final JSONObject json = new JSONObject();
        JsonUtils.putString( json, "adLoadState", Integer.toString( networkResponse.getAdLoadState().ordinal() ) );

        // The mediatedNetwork object is added only when the response names a network.
        if ( networkResponse.getMediatedNetwork() != null )
        {
            final JSONObject jsonMediatedNetwork = new JSONObject();
            JsonUtils.putString( jsonMediatedNetwork, "name", networkResponse.getMediatedNetwork().getName() );
            JsonUtils.putString( jsonMediatedNetwork, "adapterClassName", networkResponse.getMediatedNetwork().getAdapterClassName() );
            JsonUtils.putString( jsonMediatedNetwork, "adapterVersion", networkResponse.getMediatedNetwork().getAdapterVersion() );
            JsonUtils.putString( jsonMediatedNetwork, "sdkVersion", networkResponse.getMediatedNetwork().getSdkVersion() );
            JsonUtils.putJSONObject( json, "mediatedNetwork", jsonMediatedNetwork );
        }

        // The credentials Bundle is converted to JSON by BundleUtils.
        JsonUtils.putJSONObject( json, "credentials", BundleUtils.toJSONObject( networkResponse.getCredentials() ) );
        JsonUtils.putBoolean( json, "isBidding", networkResponse.isBidding() );

        final MaxError error = networkResponse.getError();
        if ( error != null )
        {
            JSONObject jsonErrorObject = new JSONObject();
            JsonUtils.putString( jsonErrorObject, "errorMessage", error.getMessage() );
            JsonUtils.putString( jsonErrorObject, "adLoadFailureInfo", error.getAdLoadFailureInfo() );
            JsonUtils.putString( jsonErrorObject, "errorCode", Integer.toString( error.getCode() ) );
            JsonUtils.putJSONObject( json, "error", jsonErrorObject );
        }

        JsonUtils.putString( json, "latencyMillis", String.valueOf( networkResponse.getLatencyMillis() ) );

        return json;
    }

    /**
     * Minimal event with only name and adUnitId, used when a callback has no ad info.
     */
    private JSONObject getEventParameters(final String eventName, final String adUnitId)
    {
        final JSONObject json = new JSONObject();

        JsonUtils.putString( json, "name", eventName );
        JsonUtils.putString( json, "adUnitId", adUnitId );

        return json;
    }

    /**
     * Builds the same two fields as getEventParameters; it is used for the load-finished events.
     */
    private JSONObject getAdLoadFinishedEventParameters(final String eventName, final String adUnitId)
    {
        final JSONObject json = new JSONObject();

        JsonUtils.putString( json, "name", eventName );
        JsonUtils.putString( json, "adUnitId", adUnitId );

        return json;
    }

    /**
     * Serializes the ad info and writes the event name into that same object.
     */
    private JSONObject getDefaultAdEventParameters( final String eventName, final MCAdInfo ad, final String adUnitId )
    {
        final JSONObject adInfo = getAdInfo( ad, adUnitId );
        JsonUtils.putString( adInfo, "name", eventName );

        return adInfo;
    }

    /**
     * Gets or creates the ad view and hides it. On first creation it wraps the view in a
     * full-screen RelativeLayout added to the activity, records the format and positions it. It
     * then makes banners adaptive by default, hands over and clears the pending extras, local
     * extras and custom data, starts loading, and last performs any show requested before the view
     * existed. Calling it again for an existing id hides the current ad and reloads it, without
     * building a new container.
     */
    private void createAdView( final String adUnitId, final MCAdFormat adFormat, final String adViewPosition, final Point adViewOffsetPixels )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d("Creating " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\" and position: \"" + adViewPosition + "\"" );

                // A second create for the same id reuses the view found in mAdViews; the position
                // and offset given now are not stored.
                if ( mAdViews.get( adUnitId ) != null )
                {
                    Log.w( TAG, "Trying to create a " + adFormat.getLabel() + " that was already created. This will cause the current ad to be hidden." );
                }

                final MCAdView adView = retrieveAdView( adUnitId, adFormat, adViewPosition, adViewOffsetPixels );
                if ( adView == null )
                {
                    e( adFormat.getLabel() + " does not exist" );
                    return;
                }

                // Both start hidden until showAdView makes them visible.
                mSafeAreaBackground.setVisibility( View.GONE );
                adView.setVisibility( View.GONE ); // Stays hidden until showAdView() is called.

                // Attach the ad view to its own container on first creation.
                if (adView.getParent() == null ) {
                    final Activity context = getCurrentActivity();
                    final RelativeLayout relativeLayout = new RelativeLayout( context );
                    final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                    context.addContentView( relativeLayout, linearLayoutParams );
                    relativeLayout.addView( adView );

                    // Recorded so that getAdViewAdFormat and the root-view resize listener see
                    // this view from now on.
                    mAdViewAdFormats.put( adUnitId, adFormat );
                    positionAdView( adUnitId, adFormat );
                }

                // Banners are adaptive by default.
                final Map<String, String> pendingExtras = mExtraParametersToSet.get( adUnitId );
                // Adds adaptive_banner=true only when the developer has not set that key, and only
                // for BANNER and LEADER. It goes through setAdViewExtraParameter so the pending
                // map and the adaptive set are updated together before the extras are handed over
                // below.
                if ( ( pendingExtras == null || !pendingExtras.containsKey( "adaptive_banner" ) ) && ( adFormat == MCAdFormat.BANNER || adFormat == MCAdFormat.LEADER ) )
                {
                    d("internal setAdViewExtraParameter " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\" ,  adaptive_banner=true" );

                    setAdViewExtraParameter( adUnitId, adFormat, "adaptive_banner", "true" );
                }

                //
                // On Create, check the developer supplied config to set extra, local extra, custom data etc.
                //
                // Extra
                if ( mExtraParametersToSet.containsKey( adUnitId ) )
                {
                    final Map<String, String> extra = mExtraParametersToSet.get( adUnitId );
                    if ( extra != null )
                    {
                        // This includes allow_pause_auto_refresh_immediately, added when the view
                        // was made, and the adaptive_banner default. The entry is then removed, so
                        // extras set later for this id wait in the map again.
                        adView.setExtraParameter( extra );
                        mExtraParametersToSet.remove( adUnitId );
                    }
                }

                // Local Extra
                if ( mLocalExtraParametersToSet.containsKey( adUnitId ) )
                {
                    final Map<String, Object> extra = mLocalExtraParametersToSet.get( adUnitId );
                    if ( extra != null )
                    {
                        adView.setLoadExtraParameter( extra );
                        mLocalExtraParametersToSet.remove( adUnitId );
                    }
                }

                // Custom Data
                if ( mAdViewCustomDataToSetAfterCreate.containsKey( adUnitId ) )
                {
                    adView.setCustomData( mAdViewCustomDataToSetAfterCreate.get( adUnitId ) );
                    mAdViewCustomDataToSetAfterCreate.remove( adUnitId );
                }

                // Start loading the ad
                adView.loadAd();

                // Done after loadAd, so a show requested early begins with a load already running.
                if ( mAdUnitIdsToShowAfterCreate.contains( adUnitId ) )
                {
                    showAdView( adUnitId, adFormat );
                    mAdUnitIdsToShowAfterCreate.remove( adUnitId );
                }
            }
        } );
    }

    /**
     * Manual loading works only for ids in mDisabledAutoRefreshAdViewAdUnitIds. For other ids
     * nothing loads, and the error logged depends on whether the view is visible.
     */
    private void loadAdView( final String adUnitId, final MCAdFormat adFormat )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {

                // The two-argument retrieve never creates, so a load before create only logs.
                final MCAdView adView = retrieveAdView(adUnitId, adFormat);
                if ( adView == null )
                {
                    e( adFormat.getLabel() + " does not exist" );
                    return;
                }

                if ( mDisabledAutoRefreshAdViewAdUnitIds.contains( adUnitId ) )
                {
                    adView.loadAd();
                }
                else if ( adView.getVisibility() == View.VISIBLE )
                {
                    e( "You must stop auto-refresh if you want to manually load " + adFormat.getLabel() + " ads." );
                }
                else
                {
                    e( "Auto-refresh will resume when the " + adFormat.getLabel() + " ad is shown. You should only call LoadBanner() or LoadMRec() if you explicitly pause auto-refresh and want to manually load an ad." );
                }
            }
        } );
    }

    /**
     * The placement is set straight on the view. Before the view is created this only logs, and
     * nothing is kept for later.
     */
    private void setAdViewPlacement( final String adUnitId, final MCAdFormat adFormat, final String placement )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d("Setting placement \"" + placement + "\" for " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"");

                final MCAdView adView = retrieveAdView( adUnitId, adFormat );
                if ( adView == null )
                {
                    e( adFormat.getLabel() + " does not exist" );
                    return;
                }

                adView.setPlacement(placement);
            }
        } );
    }

    /**
     * A width below the format minimum is reported but still stored and used. For BANNER and
     * LEADER the minimum is the width of MaxAdFormat.BANNER; for other formats it is the format's
     * own width.
     */
    private void setAdViewWidth( final String adUnitId, final int widthDp, final MCAdFormat adFormat )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d( "Setting width " + widthDp + " for \"" + adFormat + "\" with ad unit identifier \"" + adUnitId + "\"" );

                final int minRequiredWidthDp = adFormat == MCAdFormat.BANNER || adFormat == MCAdFormat.LEADER ? MaxAdFormat.BANNER.getSize().getWidth() : adFormat.getSize().getWidth();
                if ( widthDp < minRequiredWidthDp )
                {
                    e( "The provided width: " + widthDp + "dp is smaller than the minimum required width: " + minRequiredWidthDp + "dp for ad format: " + adFormat + ". Please set the width higher than the minimum required." );
                }

                // Storing a width also switches centered layouts from MATCH_PARENT to this width.
                mAdViewWidths.put( adUnitId, widthDp );
                positionAdView( adUnitId , adFormat );
            }
        } );
    }

    /**
     * Replaces the stored position and offset, then relays out. Named positions come with a zero
     * offset, and x/y calls come with top_left.
     */
    private void updateAdViewPosition(
            final String adUnitId,
            final String adViewPosition,
            final Point pixelOffset,
            final MCAdFormat adFormat )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d( "Updating " + adFormat.getLabel() + " position to \"" + adViewPosition + "\" for ad unit id \"" + adUnitId + "\"" );
                final MCAdView adView = retrieveAdView( adUnitId, adFormat );
                if ( adView == null  )
                {
                    e( adFormat.getLabel() + " does not exist" );
                    return;
                }

                mAdViewPositions.put(adUnitId, adViewPosition );
                mAdViewOffsets.put(adUnitId, pixelOffset );
                positionAdView( adUnitId , adFormat );

            }
        } );
    }

    /**
     * Public, and also called by createAdView for a show that was requested early. When the view
     * does not exist yet, the id is queued and createAdView shows it once the view is created.
     */
    public void showAdView( final String adUnitId, final MCAdFormat adFormat )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d("Showing " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"" );

                final MCAdView adView = retrieveAdView(adUnitId, adFormat);
                if ( adView == null )
                {
                    e( adFormat.getLabel() + " does not exist for ad unit id " + adUnitId );
                    mAdUnitIdsToShowAfterCreate.add( adUnitId);
                    return;
                }

                // The strip follows every show and hide, whichever ad view it is; positionAdView
                // hides it again for formats or positions that do not use it.
                mSafeAreaBackground.setVisibility( View.VISIBLE );
                adView.setVisibility( View.VISIBLE );
            }
        } );
    }

    private void hideAdView( final String adUnitId, final MCAdFormat adFormat )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d( "Hiding " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"" );

                // Cancels a queued show even when the view does not exist yet; each call removes
                // only one queued entry.
                mAdUnitIdsToShowAfterCreate.remove( adUnitId );
                final MCAdView adView = retrieveAdView( adUnitId, adFormat );
                if ( adView == null )
                {
                    e( adFormat.getLabel() + " does not exist" );
                    return;
                }

                mSafeAreaBackground.setVisibility( View.GONE );
                adView.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Runs on the caller's thread, unlike the other ad view methods, and reads the view's current
     * on-screen bounds. Origin and size are converted from pixels to dp and written as JSON
     * strings. Returns "" when the view does not exist.
     */
    private String getAdViewLayout( final String adUnitId, final MCAdFormat adFormat )
    {
        d( "Getting " + adFormat.getLabel() + " absolute position with ad unit id \"" + adUnitId + "\"" );

        final MCAdView adView =  retrieveAdView( adUnitId, adFormat );
        if ( adView == null )
        {
            e( adFormat.getLabel() + " does not exist" );
            return "";
        }

        final int[] screenLocation = new int[2];
        adView.getLocationOnScreen( screenLocation );
        final int originX = VELVATRAUtil.pxToDp( getCurrentActivity(), screenLocation[0] );
        final int originY = VELVATRAUtil.pxToDp( getCurrentActivity(), screenLocation[1] );

        final int width = VELVATRAUtil.pxToDp( getCurrentActivity(), adView.getWidth() );
        final int height = VELVATRAUtil.pxToDp( getCurrentActivity(), adView.getHeight() );

        final JSONObject json = new JSONObject();
        JsonUtils.putString( json, "origin_x", String.valueOf( originX ) );
        JsonUtils.putString( json, "origin_y", String.valueOf( originY ) );
        JsonUtils.putString( json, "width", String.valueOf( width ) );
        JsonUtils.putString( json, "height", String.valueOf( height ) );
        return json.toString();
    }

    /**
     * Detaches the view from its RelativeLayout, unregisters all three listeners before destroy,
     * and then clears the per-id layout state. Cached ad info, pending extras, pending custom data
     * and queued shows for the id are kept.
     */
    private void destroyAdView( final String adUnitId, final MCAdFormat adFormat )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d( "Destroying " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"" );

                final MCAdView adView =  retrieveAdView( adUnitId, adFormat );
                if ( adView == null )
                {
                    e( adFormat.getLabel() + " does not exist" );
                    return;
                }

                // The RelativeLayout container itself stays in the activity's content.
                final ViewParent parent = adView.getParent();
                if ( parent instanceof ViewGroup )
                {
                    ((ViewGroup) parent).removeView( adView );
                }

                adView.setListener( null );
                adView.setRevenueListener( null );
                adView.setAdExListener(null);
                adView.destroy();
                mAdViews.remove( adUnitId );
                mAdViewAdFormats.remove( adUnitId );
                mAdViewPositions.remove(adUnitId);
                mAdViewOffsets.remove( adUnitId );
                mAdViewWidths.remove( adUnitId );
                mCrossPromoAdViewHeights.remove( adUnitId );
                mCrossPromoAdViewRotations.remove( adUnitId );
                // From here on, getAdViewAdFormat falls back to the device format for this id.
                mDisabledAdaptiveBannerAdUnitIds.remove( adUnitId );
            }
        } );
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
     * IllegalArgumentException on text it cannot parse. The parsed color is also kept as the one
     * publisher color, so it colors the strip behind every banner, not only this id's.
     */
    private void setAdViewBackgroundColor( final String adUnitId, final MCAdFormat adFormat, final String hexColorCode )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                d("Setting " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\" to color: " + hexColorCode );

                MCAdView adView =  retrieveAdView( adUnitId, adFormat );
                if ( adView == null )
                {
                    e( adFormat.getLabel() + " does not exist" );
                    return;
                }

                final int color = Color.parseColor( hexColorCode );
                mPublisherBannerBackgroundColor = color;
                mSafeAreaBackground.setBackgroundColor( color );
                adView.setBackgroundColor( color );
            }
        } );
    }

    /**
     * Runs on the caller's thread. It stores the value in the pending map under the map's lock
     * and, while still holding that lock, applies the layout side effects of force_banner and
     * adaptive_banner. For ad views, the stored extras reach the view only in createAdView.
     */
    private void setAdViewExtraParameter( final String adUnitId, final MCAdFormat format,  final String key, final String value)
    {
        d( format.getLabel() + " does not exist for ad unit ID " + adUnitId + ". Saving extra parameter to be set when it is created." );

        synchronized ( mExtraParametersToSet )
        {
            Map<String, String> extraParameters = mExtraParametersToSet.get( adUnitId );
            if ( extraParameters == null )
            { // Initialize
                extraParameters = new HashMap<>( 1 );
                mExtraParametersToSet.put( adUnitId, extraParameters );
            }

            extraParameters.put( key, value );

            // Maybe update the ad view based on changes in the developer set extras.
            maybeHandleExtraParameterChanges( adUnitId, format, key, value );
        }
    }

    /**
     * Stores a local extra for the ad view; createAdView hands the whole map to the view and then
     * removes it.
     */
    private void setAdViewLocalExtraParameter( final String adUnitId, final MCAdFormat format, final String key, final Object value )
    {
        d( "Setting " + format.getLabel() + " local extra with key: \"" + key + "\" value: " + value );

        synchronized ( mLocalExtraParametersToSet )
        {
            Map<String, Object> extraParameters = mLocalExtraParametersToSet.get( adUnitId );
            if ( extraParameters == null )
            { // Initialize
                extraParameters = new HashMap<>( 1 );
                mLocalExtraParametersToSet.put( adUnitId, extraParameters );
            }

            extraParameters.put( key, value );
        }
    }



    /**
     * Ignored for MREC. force_banner=true records BANNER as the id's format, and false records the
     * device format (LEADER on tablets); every later banner call then uses that choice through
     * getAdViewAdFormat. adaptive_banner toggles the id in mDisabledAdaptiveBannerAdUnitIds.
     * Either key triggers a relayout, which only logs if no view exists yet. Boolean.parseBoolean
     * treats anything other than "true", in any case, as false.
     */
    public void maybeHandleExtraParameterChanges( final String adUnitId, final MCAdFormat adFormat, final String key, final String value )
    {
        if ( MCAdFormat.MREC == adFormat ) return; // Ignore for MRECs



        if ( "force_banner".equalsIgnoreCase( key ) )
        {
            final MCAdFormat forceBanner;
            if ( Boolean.parseBoolean( value ) )
            {
                forceBanner = MCAdFormat.BANNER;
            }
            else
            {
                forceBanner = getDeviceSpecificAdViewAdFormat();
            }

            // Written even before the view exists, so a later createBanner picks up the forced
            // format.
            mAdViewAdFormats.put( adUnitId, forceBanner );
            positionAdView( adUnitId, forceBanner );
        }
        else if ( "adaptive_banner".equalsIgnoreCase( key ) )
        {
            if ( Boolean.parseBoolean( value ) )
            {
                mDisabledAdaptiveBannerAdUnitIds.remove( adUnitId );
            }
            else
            {
                mDisabledAdaptiveBannerAdUnitIds.add( adUnitId );
            }

            positionAdView( adUnitId, adFormat );
        }

    }

    /**
     * Applied at once when the view exists, otherwise kept for createAdView; a second early call
     * replaces the first.
     */
    private void setAdViewCustomData( final String adUnitId, final MCAdFormat adFormat, final String customData )
    {
        Utils.runSafelyOnUiThread( getCurrentActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                MCAdView adView = retrieveAdView( adUnitId, adFormat );
                if ( adView != null )
                {
                    adView.setCustomData( customData );
                }
                else
                {
                    d( adFormat.getLabel() + " does not exist for ad unit ID " + adUnitId + ". Saving custom data to be set when it is created." );
                    mAdViewCustomDataToSetAfterCreate.put( adUnitId, customData );
                }
            }
        } );
    }

    /**
     * Logs with a stack trace so the calling path shows in the error log.
     */
    private void logInvalidAdFormat( final MCAdFormat adFormat )
    {
        logStackTrace( new IllegalStateException( "invalid ad format: " + adFormat ) );
    }

    private void logStackTrace( final Exception e )
    {
        e( Log.getStackTraceString( e ) );
    }

    /**
     * All log lines share SDK_TAG and start with TAG, so one filter shows this class's output.
     */
    public static void d(final  String message)
    {
        Log.d( SDK_TAG, TAG + " " + message );
    }

    public static void e(final String message )
    {
        Log.e( SDK_TAG, TAG + " " + message );
    }

    /**
     * Creates the interstitial on first use and attaches one WrapperListener as its ad, revenue
     * and extra listener; the cached object is reused for every later call with this id.
     */
    private MCInterstitialAd retrieveInterstitial( final String adUnitId )
    {
        MCInterstitialAd interstitialAd =  mInterstitials.get( adUnitId );
        if ( interstitialAd == null )
        {
            final MCInterstitialAd ad = WrapperUtil.createMCInterstitialAd( adUnitId );
            WrapperListener listener = new WrapperListener(this,adUnitId, MCAdFormat.INTERSTITIAL);
            ad.setListener( listener );
            ad.setRevenueListener( listener );
            ad.setAdExListener(listener);
            mInterstitials.put( adUnitId, ad );
            interstitialAd = ad;
        }

        return  interstitialAd;
    }

    /**
     * Rebuilds the ad when none is cached, or when a timeout is stored and differs from the
     * requested one; the stored Integer is unboxed for the comparison. Example: after a load with
     * 5, a load with 10 builds a new ad with 10 and replaces the old one in the map. With no
     * stored timeout, a cached ad is always reused, whatever timeout is asked.
     */
    private MCAppOpenAd retrieveAppOpenAd( final String adUnitId, final int timeoutInSeconds )
    {

        MCAppOpenAd appOpenAd = mAppOpenAds.get( adUnitId );
        final Integer currentTimeoutInSeconds = mAppOpenTimeout.get( adUnitId );
        if ( appOpenAd  == null || currentTimeoutInSeconds != null && currentTimeoutInSeconds != timeoutInSeconds )
        {
            appOpenAd = WrapperUtil.createMCAppOpenAd( adUnitId, timeoutInSeconds );
            WrapperListener listener = new WrapperListener( this, adUnitId, MCAdFormat.APP_OPEN);
            appOpenAd.setListener( listener );
            appOpenAd.setRevenueListener( listener );
            appOpenAd.setAdExListener(listener);
            mAppOpenAds.put( adUnitId, appOpenAd );
        }

        return appOpenAd;
    }

    /**
     * Same lazy creation and listener wiring as retrieveInterstitial.
     */
    private MCRewardedAd retrieveRewardedAd( final String adUnitId )
    {
        MCRewardedAd rewardedAd = mRewardedAds.get( adUnitId );
        if ( rewardedAd == null )
        {
            rewardedAd = WrapperUtil.createMCRewardedAd( adUnitId );
            WrapperListener listener = new WrapperListener( this, adUnitId,  MCAdFormat.REWARDED );
            rewardedAd.setListener( listener );
            rewardedAd.setRevenueListener( listener );
            rewardedAd.setAdExListener( listener );
            mRewardedAds.put( adUnitId, rewardedAd );
        }

        return  rewardedAd;
    }

    /**
     * Lookup only: with null position and offset, the four-argument form never creates a view.
     */
    public MCAdView retrieveAdView( final String adUnitId, final MCAdFormat adFormat)
    {
        return retrieveAdView( adUnitId, adFormat, null, null );
    }

    /**
     * Creates and registers a view only when position and offset are both given. It then records
     * them for positionAdView and adds the auto-refresh extra to the id's pending extras.
     */
    public MCAdView retrieveAdView( final String adUnitId, final MCAdFormat adFormat, final String adViewPosition, final Point pixelOffset )
    {
        MCAdView adView = mAdViews.get( adUnitId );
        // Create the ad view only when a position and an offset are supplied.
        if ( adView == null && adViewPosition != null && pixelOffset != null )
        {

            adView = WrapperUtil.createMCAdView( adUnitId, adFormat );

            WrapperListener listener = new WrapperListener(this,adUnitId, adFormat);
            adView.setListener( listener );
            adView.setRevenueListener( listener );
            adView.setAdExListener( listener );

            mAdViews.put( adUnitId, adView );
            mAdViewPositions.put( adUnitId, adViewPosition );
            mAdViewOffsets.put( adUnitId, pixelOffset );

            // A new view adds allow_pause_auto_refresh_immediately=true to this id's pending
            // extras, keeping those the developer set before the view existed.
            setExtraParameters( adUnitId, "allow_pause_auto_refresh_immediately", "true" );
        }

        return adView;
    }

    /**
     * Runs through Activity.runOnUiThread, at once if already on the UI thread. It sizes the view
     * in dp, converts to pixels, and sets the view's margins and the container's gravity from the
     * stored position, offset and cutout insets. Non-MREC ads at a left or right center position
     * are turned 90 degrees along that edge. For banners with a publisher color it also sizes the
     * strip. If the view or its container is missing, it only logs.
     */
    public void positionAdView(final String adUnitId, final MCAdFormat adFormat)
    {

        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                final MCAdView adView = retrieveAdView(adUnitId, adFormat);
                if (adView == null ) {
                    e(adFormat.getLabel() + " does not exist");
                    return;
                }

                // createAdView puts each view straight into a RelativeLayout; a view with no
                // parent is logged and skipped below.
                final RelativeLayout relativeLayout = (RelativeLayout) adView.getParent();
                if (relativeLayout == null)
                {
                    e(adFormat.getLabel() + "'s parent does not exist");
                    return;
                }

                final Rect displayFrame = new Rect();
                // The visible display frame leaves out the system bars, so full widths match the
                // area the user sees.
                relativeLayout.getWindowVisibleDisplayFrame(displayFrame);

                final String adViewPosition = mAdViewPositions.get(adUnitId);
                final Point offset = mAdViewOffsets.get(adUnitId);
                final Insets safeInsets = getSafeInsets();

                final boolean disabledAdaptiveBanner = mDisabledAdaptiveBannerAdUnitIds.contains(adUnitId);
                final boolean hasFixedWidth = mAdViewWidths.containsKey(adUnitId);
                final boolean isCrossPromoAd = mCrossPromoAdViewHeights.containsKey(adUnitId);
                final boolean isCrossPromoRotated = mCrossPromoAdViewRotations.containsKey(adUnitId);

                //获取宽,高
                int widthDp = hasFixedWidth ? mAdViewWidths.get(adUnitId) : ( "top_center".equalsIgnoreCase(adViewPosition) || "bottom_center".equalsIgnoreCase(adViewPosition) ) ? VELVATRAUtil.pxToDp(getCurrentActivity(), displayFrame.width()) : adFormat.getSize().getWidth();
                // For height, a stored cross-promo height wins. Otherwise BANNER and LEADER use
                // the adaptive height for the chosen width unless adaptive is disabled for the id,
                // and all other cases use the fixed format height.
                int heightDp = isCrossPromoAd ? mCrossPromoAdViewHeights.get(adUnitId) : ( adFormat == MCAdFormat.BANNER || adFormat == MCAdFormat.LEADER ) && !disabledAdaptiveBanner ? adFormat.getAdaptiveSize(widthDp, getCurrentActivity()).getHeight() : adFormat.getSize().getHeight();

                int widthPx = VELVATRAUtil.dpToPx(getCurrentActivity(), widthDp);
                int heightPx = VELVATRAUtil.dpToPx(getCurrentActivity(), heightDp);

                //开始设置view
                final RelativeLayout.LayoutParams adViewLayoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                adViewLayoutParams.height = heightPx;
                adView.setLayoutParams(adViewLayoutParams);
                adView.setRotation(0);
                adView.setTranslationX(0);
                adViewLayoutParams.setMargins(0, 0, 0, 0);

                int gravity;
                // Offsets only move the view down and to the right; the bottom and right margins
                // carry only the insets.
                int verticalMargin = safeInsets.top + offset.y;
                int horizontalMargin = safeInsets.left + offset.x;
                int marginRight = safeInsets.right;
                int marginBottom = safeInsets.bottom;
                // "centered" is matched ignoring case, while the keywords below are found with
                // case-sensitive contains, so "Top_Left" would match neither top nor left.
                if ("centered".equalsIgnoreCase(adViewPosition))
                {
                    // Centered MREC should span width. All others just center horizontally.
                    if (MCAdFormat.MREC == adFormat || hasFixedWidth)
                    {
                        adViewLayoutParams.width = widthPx;
                    }
                    else
                    {
                        adViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    }
                    gravity = Gravity.CENTER;
                }
                else
                {
                    final int verticalGravity;
                    // Positions are read by substring: "bottom_right" gives BOTTOM with RIGHT,
                    // while "center_left" has neither top nor bottom and so gets no vertical
                    // gravity.
                    if (adViewPosition.contains("top"))
                    {
                        verticalGravity = Gravity.TOP;
                    }
                    else if (adViewPosition.contains("bottom"))
                    {
                        verticalGravity = Gravity.BOTTOM;
                    }
                    else
                    {
                        verticalGravity = Gravity.NO_GRAVITY;
                    }

                    if (adViewPosition.contains("center"))
                    {
                        gravity = verticalGravity | Gravity.CENTER_HORIZONTAL;

                        // if we have a fixed width, or this is an MREC ad, set the width. Otherwise make it span the entire width of the screen.
                        if (MCAdFormat.MREC == adFormat || hasFixedWidth)
                        {
                            adViewLayoutParams.width = widthPx;
                        }
                        else
                        {
                            adViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        }

                        // A center position that also names a side, such as "center_left", puts
                        // the ad along that side instead of along the top or bottom.
                        final boolean isPositionLeft = adViewPosition.contains("left");
                        final boolean isPositionRight = adViewPosition.contains("right");

                        // Left or right positions are additionally centered vertically.
                        if (isPositionLeft || isPositionRight)
                        {
                            // The gravity becomes fully centered first; the side or the rotation
                            // is then applied on top of it.
                            gravity = verticalGravity | Gravity.CENTER;
                            if (MCAdFormat.MREC == adFormat)
                            {
                                gravity |= adViewPosition.contains("left") ? Gravity.LEFT : Gravity.RIGHT;
                            }
                            else // Other ad views are rotated to run along the left or right edge.
                            {
                                // Frame size minus insets, in pixels, used to move the turned view
                                // onto its edge.
                                final int actualSafeAreaWidth = displayFrame.width() - safeInsets.left - safeInsets.right;
                                final int actualSafeAreaHeight = displayFrame.height() - safeInsets.top - safeInsets.bottom;

                                // Shift by half the difference between the safe area width and height to compensate for the rotation.
                                final int rotationMarginAdjustment = (actualSafeAreaHeight > actualSafeAreaWidth ? -1 : 1) * (Math.max(actualSafeAreaWidth, actualSafeAreaHeight) - Math.min(actualSafeAreaWidth, actualSafeAreaHeight)) / 2;
                                // Rotation turns the view about its center, so its layout box is
                                // shifted by half the difference between width and height,
                                // negative when the area is taller. Example: 1080 by 2340 px with
                                // no insets gives -1 times 1260, divided by 2, so -630 px is added
                                // to both the left and right margins.
                                horizontalMargin += rotationMarginAdjustment;
                                marginRight += rotationMarginAdjustment;

                                // Moves the turned banner to the edge by half the safe width minus
                                // half its own height. Example: width 1080 and height 150 px give
                                // 540 - 75 = 465, so a left banner is translated by -465 px.
                                final int centeringMargin = actualSafeAreaWidth / 2 - heightPx / 2;
                                adView.setTranslationX(isPositionLeft ? -centeringMargin : centeringMargin);
                                adView.setRotation(90);
                            }

                            relativeLayout.setBackgroundColor(Color.TRANSPARENT); // Set transparent background so we don't see ad view "moving" due to margin animations.
                        }
                    }
                    else // Not centered horizontally
                    {
                        // Corner and edge positions use the computed width, even for banners.
                        adViewLayoutParams.width = widthPx;

                        if (adViewPosition.contains("left"))
                        {
                            gravity = verticalGravity | Gravity.LEFT;
                        }
                        else if (adViewPosition.contains("right"))
                        {
                            gravity = verticalGravity | Gravity.RIGHT;
                        }
                        else
                        {
                            gravity = verticalGravity;
                        }
                    }
                }

                // Runs after the edge rotation, so a stored cross-promo rotation replaces it, even
                // when that rotation is 0.
                if (isCrossPromoRotated)
                {
                    adView.setRotation(mCrossPromoAdViewRotations.get(adUnitId));
                    relativeLayout.setBackgroundColor(Color.TRANSPARENT); // Set transparent background so we don't see ad view "moving" due to margin animations.
                }

                if (MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat)
                {
                    // The strip is shown only for banners with a publisher color at top_center or
                    // bottom_center; these two checks use case-sensitive equals.
                    if (mPublisherBannerBackgroundColor != null)
                    {
                        final FrameLayout.LayoutParams safeAreaBackgroundLayoutParams = (FrameLayout.LayoutParams) mSafeAreaBackground.getLayoutParams();

                        if ("top_center".equals(adViewPosition))
                        {
                            // The strip covers the cutout inset above the banner and matches the
                            // banner's visibility. The banner's side insets are removed so it
                            // spans edge to edge, while its top margin still clears the cutout.
                            safeAreaBackgroundLayoutParams.height = safeInsets.top;
                            safeAreaBackgroundLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            mSafeAreaBackground.setVisibility(adView.getVisibility());
                            horizontalMargin -= safeInsets.left;
                            marginRight -= safeInsets.right;
                            safeAreaBackgroundLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        }
                        else if ("bottom_center".equals(adViewPosition))
                        {
                            safeAreaBackgroundLayoutParams.height = safeInsets.bottom;
                            safeAreaBackgroundLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            mSafeAreaBackground.setVisibility(adView.getVisibility());
                            horizontalMargin -= safeInsets.left;
                            marginRight -= safeInsets.right;
                            safeAreaBackgroundLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        }
                        else
                        {
                            mSafeAreaBackground.setVisibility(View.GONE);
                            safeAreaBackgroundLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        }

                        // requestLayout is needed because the strip's layout params object was
                        // changed in place.
                        mSafeAreaBackground.requestLayout();
                    }
                    else
                    {
                        mSafeAreaBackground.setVisibility(View.GONE);
                    }
                }

                // Set last, after every branch above has adjusted the margins.
                adViewLayoutParams.setMargins(horizontalMargin,
                        verticalMargin,
                        marginRight,
                        marginBottom);

                // Gravity is set on the container, which then places its single child.
                relativeLayout.setGravity(gravity);
            }
        });
    }

    /**
     * Cutout insets in pixels; all four stay zero when no cutout data is available.
     */
    public static class Insets
    {
        int top;
        int left;
        int bottom;
        int right;

        private Insets()
        {
        }
    }

    /**
     * Reads the display cutout's safe insets from the current activity's root window insets on API
     * 28 and up. On older releases, with no window, before insets are attached, or with no cutout,
     * it returns zeros.
     */
    public static Insets getSafeInsets()
    {
        Insets insets = new Insets();

        // Currently, the safe insets are only available on Android API level 28+.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            final Window window = getCurrentActivity().getWindow();
            if ( window == null ) return insets;

            final View decorView = window.getDecorView();
            final WindowInsets windowInsets = decorView.getRootWindowInsets();
            if ( windowInsets == null ) return insets;

            final DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if ( displayCutout != null )
            {
                insets.left = displayCutout.getSafeInsetLeft();
                insets.top = displayCutout.getSafeInsetTop();
                insets.right = displayCutout.getSafeInsetRight();
                insets.bottom = displayCutout.getSafeInsetBottom();
            }
        }

        return insets;
    }

    /**
     * Public entry for Unity-bound events; it always delivers through UnitySendMessage.
     */
    public static void forwardUnityEvent( final JSONObject args )
    {
        forwardUnityEvent( args, false );
    }

    /**
     * Serializes on a pool thread and delivers either to backgroundCallback or, through
     * UnitySendMessage, to the "ForwardEvent" method of the "VelvaTraCallbacks" object. Callers
     * must not change args after handing it over, because toString runs later on another thread.
     */
    private static void forwardUnityEvent( final JSONObject args, final boolean inBackground )
    {
        sThreadPoolExecutor.execute( new Runnable()
        {
            @Override
            public void run()
            {
                final String message = args.toString();
                if ( inBackground )
                {
                    // Uses whatever initializeSdkWithCompletionHandler stored, so that callback
                    // must be set before any background event is sent.
                    backgroundCallback.onEvent( message );
                }
                else
                {
                    UnityPlayer.UnitySendMessage("VelvaTraCallbacks", "ForwardEvent", message );
                }
            }
        } );
    }

    /**
     * Empty input or a parse failure gives an immutable empty map; a failure is logged together
     * with the input text.
     */
    private static Map<String, String> deserializeParameters(final String serializedParameters)
    {
        if ( TextUtils.isEmpty( serializedParameters ) ) return Collections.emptyMap();

        try
        {
            final JSONObject jsonObject = JsonUtils.jsonObjectFromJsonString( serializedParameters, new JSONObject() );
            return JsonUtils.toStringMap( jsonObject );
        }
        catch ( Throwable th )
        {
            e( "Failed to deserialize: (" + serializedParameters + ") with exception: " + th );
            return Collections.emptyMap();
        }
    }


    /**
     * The recorded format wins, including a force_banner override stored before the view was
     * created.
     */
    private MCAdFormat getAdViewAdFormat( final String adUnitId )
    {
        // Lookup the ad format.
        if ( mAdViewAdFormats.containsKey( adUnitId ) )
        {
            return mAdViewAdFormats.get( adUnitId ); // The stored ad format is set when the ad view is created.
        }
        else
        {
            // Publisher hasn't created an ad
            return getDeviceSpecificAdViewAdFormat();
        }
    }

    /**
     * LEADER on tablets and BANNER elsewhere, as VELVATRAUtil.isTablet decides for the current
     * activity.
     */
    private static MCAdFormat getDeviceSpecificAdViewAdFormat()
    {
        final MCAdFormat adFormat;
        if ( VELVATRAUtil.isTablet( getCurrentActivity() ) )
        {
            adFormat = MCAdFormat.LEADER;
        }
        else
        {
            adFormat = MCAdFormat.BANNER;
        }

        return adFormat;
    }

    public static Activity getCurrentActivity()
    {
        return Utils.getCurrentActivity();
    }

    /**
     * The casts truncate toward zero before conversion, so 10.9 dp becomes 10 dp and -0.5 dp
     * becomes 0.
     */
    private static Point getOffsetPixels(final float xDp, final float yDp, final Context context )
    {
        return new Point( VELVATRAUtil.dpToPx( context, (int) xDp ),
           VELVATRAUtil.dpToPx( context, (int) yDp ) );
    }

    /**
     * Read under mAdInfoMapLock because WrapperListener writes this map under the same lock.
     */
    private MCAdInfo getAd( final String adUnitId )
    {
        synchronized ( mAdInfoMapLock )
        {
            return mAdInfoMap.get( adUnitId );
        }
    }

    /**
     * Creates the per-id map on first use; a later value for the same key replaces the earlier
     * one.
     */
    private void setExtraParameters( final String adUnitId, final String key, final String value )
    {
        synchronized ( mExtraParametersToSet )
        {
            Map<String, String> extraParameters = mExtraParametersToSet.get( adUnitId );
            if ( extraParameters == null )
            { // Initialize
                extraParameters = new HashMap<>();
                mExtraParametersToSet.put( adUnitId, extraParameters );
            }

            extraParameters.put( key, value );
        }
    }

    /**
     * Same per-id storage as setExtraParameters, for object-valued local extras.
     */
    private void setLocalExtraParameters( final String adUnitId, final String key, final Object value )
    {
        synchronized ( mLocalExtraParametersToSet )
        {
            Map<String, Object> extraParameters = mLocalExtraParametersToSet.get( adUnitId );
            if ( extraParameters == null )
            { // Initialize
                extraParameters = new HashMap<>();
                mLocalExtraParametersToSet.put( adUnitId, extraParameters );
            }

            extraParameters.put( key, value );
        }
    }

    /**
     * Reads the id's map under the lock, then hands that same map object to whichever ad type this
     * is. A null ad or a missing or empty map does nothing, and any other type is ignored.
     */
    private void setExtraForLoadInfo( final String adUnitId, final Object ad )
    {
        if ( ad == null ) return;

        Map<String, String> extraLoadInfo;
        synchronized ( mExtraParametersToSet )
        {
            extraLoadInfo = mExtraParametersToSet.get( adUnitId );
        }

        if ( extraLoadInfo == null || extraLoadInfo.size() == 0 ) return;

        //匹配AdObject,然后进行相关的extra设置:
        if (ad instanceof MCRewardedAd) {
            ((MCRewardedAd) ad).setExtraParameter(extraLoadInfo);
        }
        else if (ad instanceof MCInterstitialAd) {
            ((MCInterstitialAd) ad).setExtraParameter(extraLoadInfo);
        }
        else if (ad instanceof MCAppOpenAd) {
            ((MCAppOpenAd) ad).setExtraParameter(extraLoadInfo);
        }
        else if (ad instanceof MCAdView) {
            ((MCAdView) ad).setExtraParameter(extraLoadInfo);
        }
        else if (ad instanceof MCNativeAdLoader) {
            ((MCNativeAdLoader) ad).setExtraParameter(extraLoadInfo);
        }
    }

    //和上面一样的逻辑, 就是这个extra变成了 map<String,Object>;
    private void setLocalExtraForLoadInfo( final String adUnitId, final Object ad)
    {
        // Same dispatch as setExtraForLoadInfo, for local extras, through setLoadExtraParameter.
        if ( ad == null ) return;

        Map<String, Object> localExtraLoadInfo;
        synchronized ( mLocalExtraParametersToSet )
        {
            localExtraLoadInfo = mLocalExtraParametersToSet.get( adUnitId );
        }

        if ( localExtraLoadInfo == null || localExtraLoadInfo.size() == 0 ) return;

        //匹配AdObject,然后进行相关的local_extra设置:
        if (ad instanceof MCRewardedAd) {
            ((MCRewardedAd) ad).setLoadExtraParameter(localExtraLoadInfo);
        }
        else if (ad instanceof MCInterstitialAd) {
            ((MCInterstitialAd) ad).setLoadExtraParameter(localExtraLoadInfo);
        }
        else if (ad instanceof MCAppOpenAd) {
            ((MCAppOpenAd) ad).setLoadExtraParameter(localExtraLoadInfo);
        }
        else if (ad instanceof MCAdView) {
            ((MCAdView) ad).setLoadExtraParameter(localExtraLoadInfo);
        }
        else if (ad instanceof MCNativeAdLoader) {
            ((MCNativeAdLoader) ad).setLoadExtraParameter(localExtraLoadInfo);
        }

    }

    /**
     * The shape is is_loading and is_ready as booleans, plus ad_info_list, an array of ad-info
     * JSON texts that is added only if at least one entry serializes. Example:
     * {"is_loading":false,"is_ready":true,"ad_info_list":["{...}"]}. A null status or any failure
     * returns "{}".
     */
    private String getStatusInfoString( MCAdStatusInfo statusInfo,final String adUnitId){
        try {
            JSONObject result = new JSONObject();
            if (statusInfo != null) {
                final boolean isLoading = statusInfo.isLoading();
                final boolean isReady = statusInfo.isReady();
                result.put("is_loading",isLoading);
                result.put("is_ready",isReady);

                final List<MCAdInfo> adInfoList = statusInfo.getAdInfoList();
                if (adInfoList != null) {
                    final JSONArray jsonAdInfoList = new JSONArray();
                    JSONObject adInfoJSON = null;
                    for (MCAdInfo adInfo : adInfoList) {
                        if (adInfo != null) {
                            try {
                                adInfoJSON = getAdInfo(adInfo, adUnitId);
                                // Each entry is added as a string, so the Unity side has to parse
                                // it a second time.
                                jsonAdInfoList.put(adInfoJSON.toString());
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    }

                    if (jsonAdInfoList.length() > 0) {
                        result.put("ad_info_list",jsonAdInfoList);
                    }
                }

                return result.toString();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return "{}";
    }

    /**
     * Keyed by mediation id as text. Returns null when the map is null or empty, so callers add
     * the field only when present. includeAdLoadFailureInfo adds adLoadFailureInfo, written as "" when empty. A
     * failing entry is skipped, and a waterfall failure leaves the entry without waterfall data.
     */
    private JSONObject createAdapterErrorJSONObject( final Map<Integer, MCAdapterError> adapterErrorMap, final boolean includeAdLoadFailureInfo )
    {
        if ( adapterErrorMap == null || adapterErrorMap.size() == 0 ) return null;

        final JSONObject errorObject = new JSONObject();
        for ( Map.Entry<Integer, MCAdapterError> entry : adapterErrorMap.entrySet() )
        {
            try
            {
                final Integer mediationId = entry.getKey();
                final MCAdapterError adapterError = entry.getValue();

                final JSONObject jsonObject = new JSONObject();
                JsonUtils.putString( jsonObject, "errorCode", Integer.toString( adapterError.getCode() ) );
                JsonUtils.putString( jsonObject, "errorMessage", adapterError.getMessage() );
                JsonUtils.putString( jsonObject, "mediatedNetworkErrorCode", Integer.toString( adapterError.getMediatedNetworkErrorCode() ) );
                JsonUtils.putString( jsonObject, "mediatedNetworkErrorMessage", adapterError.getMediatedNetworkErrorMessage() );

                try
                {
                    final Object originError = adapterError.getOriginError();
                    // Only MaxError origins carry waterfall data; other origin types add nothing
                    // to the entry.
                    if ( originError instanceof MaxError )
                    {
                        final MaxError originMaxError = (MaxError) originError;
                        final MaxAdWaterfallInfo adWaterfallInfo = originMaxError.getWaterfall();
                        JsonUtils.putJSONObject( jsonObject, "waterfallInfo", createAdWaterfallInfo( adWaterfallInfo ) );

                        if ( includeAdLoadFailureInfo )
                        {
                            String adLoadFailureInfo = originMaxError.getAdLoadFailureInfo();
                            if ( TextUtils.isEmpty( adLoadFailureInfo ) ) adLoadFailureInfo = "";
                            JsonUtils.putString( jsonObject, "adLoadFailureInfo", adLoadFailureInfo );
                        }
                    }
                }
                catch ( Throwable ignored )
                {
                    // Noop
                }

                errorObject.put( Integer.toString( mediationId ), jsonObject );

            } catch (Throwable th )
            {
                th.printStackTrace();
            }
        }

        return errorObject;
    }

    /**
     * Like createAdapterErrorJSONObject, but returns an array, and the mediation placement id is
     * written inside each entry. mediationId is written only when positive. A null or empty map
     * gives null, and callers then leave mediationError out.
     */
    private JSONArray createAdapterErrorJSONArray( final Map<String, MCAdapterError> adapterErrorMap, final boolean includeAdLoadFailureInfo )
    {
        if ( adapterErrorMap == null || adapterErrorMap.size() == 0 ) return null;

        final JSONArray errorArray = new JSONArray();
        for ( Map.Entry<String, MCAdapterError> entry : adapterErrorMap.entrySet() )
        {
            try
            {
                String mediationPlacementId = entry.getKey();
                MCAdapterError adapterError = entry.getValue();
                int mediationId = adapterError.getMediationId();

                final JSONObject jsonObject = new JSONObject();
                // Ids of zero or below are left out.
                if ( mediationId > 0 )
                {
                    JsonUtils.putString( jsonObject, "mediationId", Integer.toString( mediationId ) );
                }
                JsonUtils.putString( jsonObject, "mediationPlacementId", mediationPlacementId );

                JsonUtils.putString( jsonObject, "errorCode", Integer.toString( adapterError.getCode() ) );
                JsonUtils.putString( jsonObject, "errorMessage", adapterError.getMessage() );
                JsonUtils.putString( jsonObject, "mediatedNetworkErrorCode", Integer.toString( adapterError.getMediatedNetworkErrorCode() ) );
                JsonUtils.putString( jsonObject, "mediatedNetworkErrorMessage", adapterError.getMediatedNetworkErrorMessage() );

                try
                {
                    final Object originError = adapterError.getOriginError();
                    // As in the object form, waterfall info and the failure text come only from a
                    // MaxError origin.
                    if ( originError instanceof MaxError )
                    {
                        final MaxError originMaxError = (MaxError) originError;
                        final MaxAdWaterfallInfo adWaterfallInfo = originMaxError.getWaterfall();
                        JsonUtils.putJSONObject( jsonObject, "waterfallInfo", createAdWaterfallInfo( adWaterfallInfo ) );

                        if ( includeAdLoadFailureInfo )
                        {
                            String adLoadFailureInfo = originMaxError.getAdLoadFailureInfo();
                            if ( TextUtils.isEmpty( adLoadFailureInfo ) ) adLoadFailureInfo = "";
                            JsonUtils.putString( jsonObject, "adLoadFailureInfo", adLoadFailureInfo );
                        }
                    }
                }
                catch ( Throwable ignored )
                {
                    // Noop
                }

                errorArray.put( jsonObject );

            } catch (Throwable th )
            {
                th.printStackTrace();
            }
        }

        return errorArray;
    }

    //Smart Cache

    private JSONObject getSmartCacheAdEventParameters(final String event, final MCAdInfo ad, final String format) {
        // The ad's mediation placement id takes the place of the ad unit id here, or "" when the
        // ad is null.
        final String adUnitId = ad != null? ad.getMediationPlacementId() : "";
        final JSONObject adInfo = getAdInfo(ad, adUnitId);
        JsonUtils.putString(adInfo, "name", event);
        JsonUtils.putString(adInfo, "smartCacheFormatKey", format);
        return adInfo;
    }

    /**
     * The mediated network fields are filled from the same code and message as the top-level error
     * fields.
     */
    private JSONObject getSmartCacheErrorEventParameters(final String event, MCError error, final String format) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.putString(jsonObject, "name", event);
        JsonUtils.putString(jsonObject, "smartCacheFormatKey", format);

        if (error != null) {
            JsonUtils.putString(jsonObject, "errorCode", Integer.toString(error.getCode()));
            JsonUtils.putString(jsonObject, "errorMessage", error.getMessage());
            JsonUtils.putString(jsonObject, "mediatedNetworkErrorCode", Integer.toString(error.getCode()));
            JsonUtils.putString(jsonObject, "mediatedNetworkErrorMessage", error.getMessage());
        }

        return jsonObject;
    }

    private JSONObject getSmartCacheSimpleEventParameters(final String event, final String format) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.putString(jsonObject, "name", event);
        JsonUtils.putString(jsonObject, "smartCacheFormatKey", format);
        return jsonObject;
    }

    /**
     * Collects the smart extras stored under this format's prefix and strips the prefix, so
     * "interstitial_foo" becomes "foo"; nothing is sent when none match. The entries stay stored,
     * so each load sends them again. Format names other than the three handled here send nothing.
     */
    private void applySmartExtraParameters(final String format) {
        final Map<String, String> extra = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : mSmartExtraParameters.entrySet()) {
            final String key = entry.getKey();
            if (key != null && key.startsWith(format + "_")) {
                extra.put(key.substring(format.length() + 1), entry.getValue());
            }
        }

        if (!extra.isEmpty()) {
            if ("interstitial".equals(format)) {
                MCInterstitialAdManager.getInstance().setExtraParameter(extra);
            } else if ("appopen".equals(format)) {
                MCSplashAdManager.getInstance().setExtraParameter(extra);
            } else if ("rewarded".equals(format)) {
                MCRewardAdManager.getInstance().setExtraParameter(extra);
            }
        }
    }


    /**
     * Same prefix filtering for local extras, handed to setLoadExtraParameter of the matching
     * manager.
     */
    private void applySmartLocalExtraParameters(final String format) {
        final Map<String, Object> extra = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : mSmartLocalExtraParameters.entrySet()) {
            final String key = entry.getKey();
            if (key != null && key.startsWith(format + "_")) {
                extra.put(key.substring(format.length() + 1), entry.getValue());
            }
        }

        if (!extra.isEmpty()) {
            if ("interstitial".equals(format)) {
                MCInterstitialAdManager.getInstance().setLoadExtraParameter(extra);
            } else if ("appopen".equals(format)) {
                MCSplashAdManager.getInstance().setLoadExtraParameter(extra);
            } else if ("rewarded".equals(format)) {
                MCRewardAdManager.getInstance().setLoadExtraParameter(extra);
            }
        }
    }

    /**
     * SmartCache interstitial ad
     */
    public void smartLoadInterstitial() {
        // The extras are applied and the listener is registered before load, so the load uses them
        // and its callbacks come back as OnSmartCache events with key "3".
        applySmartExtraParameters("interstitial");
        applySmartLocalExtraParameters("interstitial");
        MCInterstitialAdManager.getInstance().setListener(mSmartInterstitialListener);
        MCInterstitialAdManager.getInstance().load();
    }

    public boolean smartIsInterstitialReady() {
        return MCInterstitialAdManager.getInstance().isReady();
    }

    /**
     * Registers the listener again, then looks up show(Activity, Map) by reflection so custom data
     * is passed where that overload exists. Any Throwable, including one thrown inside that show,
     * falls back to show(Activity) without custom data.
     */
    public void smartShowInterstitial(final String customData) {
        MCInterstitialAdManager.getInstance().setListener(mSmartInterstitialListener);
        try {
            final Map<String, Object> extra = new HashMap<String, Object>();
            extra.put("extra_custom_data", customData);
            final Method method = MCInterstitialAdManager.class.getMethod("show", Activity.class, Map.class);
            method.invoke(MCInterstitialAdManager.getInstance(), getCurrentActivity(), extra);
        } catch (Throwable th) {
            MCInterstitialAdManager.getInstance().show(getCurrentActivity());
        }
    }

    /**
     * A null key is ignored; the value is stored under the "interstitial_" prefix until the next
     * smart load applies it.
     */
    public void smartSetInterstitialExtraParameter(final String key, final String value) {
        if (key != null) {
            mSmartExtraParameters.put("interstitial_" + key, value);
        }
    }

    public void smartSetInterstitialLocalExtraParameter(final String key, final Object value) {
        if (key != null) {
            mSmartLocalExtraParameters.put("interstitial_" + key, value);
        }
    }

    /**
     * SmartCache app open ad
     */
    public void smartLoadAppOpenAd(final int timeoutInSeconds) {
        // Same order as smartLoadInterstitial, with the "appopen" prefix and key "4".
        applySmartExtraParameters("appopen");
        applySmartLocalExtraParameters("appopen");
        MCSplashAdManager.getInstance().setListener(mSmartAppOpenListener);
        // Only a positive timeout is passed, through a reflective setFetchTimeout; if that method
        // is missing or fails, the load goes ahead without it.
        if (timeoutInSeconds > 0) {
            try {
                final Method method = MCSplashAdManager.class.getMethod("setFetchTimeout", int.class);
                method.invoke(MCSplashAdManager.getInstance(), timeoutInSeconds);
            } catch (Throwable th) {
                // Noop when the timeout setter is unavailable.
            }
        }
        MCSplashAdManager.getInstance().load();
    }

    public boolean smartIsAppOpenAdReady() {
        return MCSplashAdManager.getInstance().isReady();
    }

    /**
     * Prepares mSplashContainer the same way showAppOpenAd does, then prefers the show overload
     * that takes custom data and falls back to the one without it.
     */
    public void smartShowAppOpenAd(final String customData) {
        MCSplashAdManager.getInstance().setListener(mSmartAppOpenListener);

        Utils.runSafelyOnUiThread(getCurrentActivity(), new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSplashContainer.getParent() != null) {
                        ((ViewGroup) mSplashContainer.getParent()).removeView(mSplashContainer);
                    }
                    mSplashContainer.removeAllViews();

                    if (mContentContainer != null) {
                        mContentContainer.addView(mSplashContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                } catch (Throwable ignored) {
                    // Noop
                }
                // Prefer the show method that accepts custom data.
                try {
                    final Map<String, Object> extra = new HashMap<String, Object>();
                    extra.put("extra_custom_data", customData);
                    final Method method = MCSplashAdManager.class.getMethod("show", Activity.class, ViewGroup.class, Map.class);
                    method.invoke(MCSplashAdManager.getInstance(), getCurrentActivity(), mSplashContainer, extra);
                } catch (Throwable th) {
                    // Fall back to the show method without custom data.
                    MCSplashAdManager.getInstance().show(getCurrentActivity(), mSplashContainer);
                }
            }
        });
    }

    public void smartSetAppOpenAdExtraParameter(final String key, final String value) {
        if (key != null) {
            // Kept under the "appopen_" prefix until the next smartLoadAppOpenAd applies it.
            mSmartExtraParameters.put("appopen_" + key, value);
        }
    }

    public void smartSetAppOpenAdLocalExtraParameter(final String key, final Object value) {
        if (key != null) {
            // Kept under the "appopen_" prefix for the next smart app open load.
            mSmartLocalExtraParameters.put("appopen_" + key, value);
        }
    }

    /**
     * SmartCache rewarded ad
     */
    public void smartLoadRewardedAd() {
        // Same order as smartLoadInterstitial, with the "rewarded" prefix and key "1".
        applySmartExtraParameters("rewarded");
        applySmartLocalExtraParameters("rewarded");
        MCRewardAdManager.getInstance().setListener(mSmartRewardedListener);
        MCRewardAdManager.getInstance().load();
    }

    public boolean smartIsRewardedAdReady() {
        return MCRewardAdManager.getInstance().isReady();
    }

    /**
     * Same reflective fallback as smartShowInterstitial, for the reward manager.
     */
    public void smartShowRewardedAd(final String customData) {
        MCRewardAdManager.getInstance().setListener(mSmartRewardedListener);
        try {
            final Map<String, Object> extra = new HashMap<String, Object>();
            extra.put("extra_custom_data", customData);
            final Method method = MCRewardAdManager.class.getMethod("show", Activity.class, Map.class);
            method.invoke(MCRewardAdManager.getInstance(), getCurrentActivity(), extra);
        } catch (Throwable th) {
            MCRewardAdManager.getInstance().show(getCurrentActivity());
        }
    }

    public void smartSetRewardedAdExtraParameter(final String key, final String value) {
        if (key != null) {
            // Kept under the "rewarded_" prefix until the next smartLoadRewardedAd applies it.
            mSmartExtraParameters.put("rewarded_" + key, value);
        }
    }

    public void smartSetRewardedAdLocalExtraParameter(final String key, final Object value) {
        if (key != null) {
            mSmartLocalExtraParameters.put("rewarded_" + key, value);
        }
    }

    /**
     * Names the pool threads and makes them daemon threads so they never keep the VM alive.
     */
    private static class SdkThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(final Runnable r)
        {
            final Thread thread = new Thread( r, "VelvaTra-Unity-Plugin:thread" );
            thread.setDaemon( true );
            thread.setPriority( Thread.NORM_PRIORITY );
            // An exception thrown while forwarding an event is logged here instead of reaching the
            // default handler, which on Android ends the process.
            thread.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    Log.e( TAG, "Caught unhandled exception", e );
                }
            } );

            return thread;
        }
    }


    /**
     * One instance per ad object, bound to its ad unit id and format when it is created. Most
     * callbacks read the format from the callback's ad info; only load-finished and timeout, which
     * have no ad info, use the bound format. The map fields point at the manager's own maps, so
     * lookups here see every later change.
     */
    private class WrapperListener implements MCAdListener, MCAdViewAdListener, MCRewardedAdListener,
        MCAdRevenueListener, MCAppOpenAdListener, MCAdExListener {

        String adUnitId; // Fixed when the listener is created.
        MCAdFormat adFormat; // Lets one listener implementation serve every ad format.
        Object mAdInfoMapLock;
        Map<String, MCAdInfo> mAdInfoMap;
        Map<String, MCAdFormat> mAdViewAdFormats;
        Map<String, MCInterstitialAd> mInterstitials;
        Map<String, MCAppOpenAd> mAppOpenAds;
        Map<String, MCRewardedAd> mRewardedAds;
        Map<String, MCAdView> mAdViews;

        public WrapperListener(final MCUnityAdManager wrapperManager,final  String adUnitId,final  MCAdFormat adFormat ) {
            this.adUnitId=adUnitId;
            this.adFormat=adFormat;

            this.mAdInfoMapLock = wrapperManager.mAdInfoMapLock;
            this.mAdInfoMap = wrapperManager.mAdInfoMap;
            this.mAdViewAdFormats = wrapperManager.mAdViewAdFormats;
            this.mInterstitials = wrapperManager.mInterstitials;
            this.mAppOpenAds = wrapperManager.mAppOpenAds;
            this.mRewardedAds = wrapperManager.mRewardedAds;
            this.mAdViews = wrapperManager.mAdViews;
        }

        /**
         * Picks the event name from the ad's format, relays out ad views now that one has loaded,
         * records the ad info for getAdInfo, and then forwards the event. Unknown formats are
         * logged and not recorded.
         */
        @Override
        public void onAdLoaded(final MCAdInfo adInfo)
        {
            String eventName;
            final MCAdFormat adFormat = adInfo.getFormat();
            if ( adFormat.isAdViewAd() )
            {
                if ( MCAdFormat.MREC == adFormat )
                {
                    eventName = "OnMRecAdLoadedEvent";
                }
                else if ( MCAdFormat.CROSS_PROMO == adFormat )
                {
                    eventName = "OnCrossPromoAdLoadedEvent";
                }
                else
                {
                    eventName = "OnBannerAdLoadedEvent";
                }

                // positionAdView does its work through runOnUiThread, so this call can come from
                // any thread.
                MCUnityAdManager.this.positionAdView( adUnitId, adFormat );
            }
            else if ( MCAdFormat.INTERSTITIAL == adFormat )
            {
                eventName = "OnInterstitialLoadedEvent";
            }
            else if ( MCAdFormat.APP_OPEN == adFormat )
            {
                eventName = "OnAppOpenAdLoadedEvent";
            }
            else if ( MCAdFormat.REWARDED == adFormat )
            {
                eventName = "OnRewardedAdLoadedEvent";
            }
            else if ( MCAdFormat.REWARDED_INTERSTITIAL == adFormat )
            {
                eventName = "OnRewardedInterstitialAdLoadedEvent";
            }
            else
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }
            // Stored under the listener's id rather than the ad info's placement id, so getAdInfo
            // finds it by the id Unity used.
            synchronized ( mAdInfoMapLock )
            {
                mAdInfoMap.put( adUnitId, adInfo );
            }
            MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId ) );
        }

        /**
         * The event name comes from which map holds this id, checked in order: ad views, then
         * interstitials, app open ads and rewarded ads. The cached ad info is removed, so
         * getAdInfo returns "" until the next load succeeds.
         */
        @Override
        public void onAdLoadFailed(final MCError error)
        {
            String eventName;
            if ( TextUtils.isEmpty( adUnitId ) )
            {
                MCUnityAdManager.this.logStackTrace( new IllegalArgumentException( "adUnitId cannot be null" ) );
                return;
            }
            else if ( mAdViews.containsKey( adUnitId ) )
            {
                final MCAdFormat adFormat = mAdViewAdFormats.get( adUnitId );
                if ( MCAdFormat.MREC == adFormat )
                {
                    eventName = "OnMRecAdLoadFailedEvent";
                }
                else if ( MCAdFormat.CROSS_PROMO == adFormat )
                {
                    eventName = "OnCrossPromoAdLoadFailedEvent";
                }
                else
                {
                    eventName = "OnBannerAdLoadFailedEvent";
                }
            }
            else if ( mInterstitials.containsKey( adUnitId ) )
            {
                eventName = "OnInterstitialLoadFailedEvent";
            }
            else if ( mAppOpenAds.containsKey( adUnitId ) )
            {
                eventName = "OnAppOpenAdLoadFailedEvent";
            }
            else if ( mRewardedAds.containsKey( adUnitId ) )
            {
                eventName = "OnRewardedAdLoadFailedEvent";
            }
            else
            {
                MCUnityAdManager.this.logStackTrace( new IllegalStateException( "invalid adUnitId: " + adUnitId ) );
                return;
            }
            synchronized ( mAdInfoMapLock )
            {
                mAdInfoMap.remove( adUnitId );
            }
            final JSONObject json = new JSONObject();
            JsonUtils.putString( json, "name", eventName );
            JsonUtils.putString( json, "adUnitId", adUnitId );
            JsonUtils.putString( json, "errorCode", Integer.toString( error.getCode() ) );
            JsonUtils.putString( json, "errorMessage", error.getMessage() );
            // mediationError is added only when the error carries adapter errors.
            final JSONArray mediationErrorJSONArray = MCUnityAdManager.this.createAdapterErrorJSONArray( error.getAdapterErrorMap(), true );
            if ( mediationErrorJSONArray != null )
            {
                JsonUtils.putJsonArray( json, "mediationError", mediationErrorJSONArray );
            }
            MCUnityAdManager.forwardUnityEvent( json );
        }

        @Override
        public void onAdClicked(final MCAdInfo adInfo)
        {
            String eventName;
            final MCAdFormat adFormat = adInfo.getFormat();
            // BANNER and LEADER share the banner click event; every other known format has its
            // own.
            if ( MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat )
            {
                eventName = "OnBannerAdClickedEvent";
            }
            else if ( MCAdFormat.MREC == adFormat )
            {
                eventName = "OnMRecAdClickedEvent";
            }
            else if ( MCAdFormat.CROSS_PROMO == adFormat )
            {
                eventName = "OnCrossPromoAdClickedEvent";
            }
            else if ( MCAdFormat.INTERSTITIAL == adFormat )
            {
                eventName = "OnInterstitialClickedEvent";
            }
            else if ( MCAdFormat.APP_OPEN == adFormat )
            {
                eventName = "OnAppOpenAdClickedEvent";
            }
            else if ( MCAdFormat.REWARDED == adFormat )
            {
                eventName = "OnRewardedAdClickedEvent";
            }
            else if ( MCAdFormat.REWARDED_INTERSTITIAL == adFormat )
            {
                eventName = "OnRewardedInterstitialAdClickedEvent";
            }
            else
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }
            MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId ) );
        }

        @Override
        public void onAdDisplayed(final MCAdInfo adInfo)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            if ( adFormat.isFullscreenAd() )
            {
                String eventName;
                if ( MCAdFormat.INTERSTITIAL == adFormat )
                {
                    eventName = "OnInterstitialDisplayedEvent";
                }
                else if ( MCAdFormat.APP_OPEN == adFormat )
                {
                    eventName = "OnAppOpenAdDisplayedEvent";
                }
                else if ( MCAdFormat.REWARDED == adFormat )
                {
                    eventName = "OnRewardedAdDisplayedEvent";
                }
                else // Rewarded Interstitial
                {
                    eventName = "OnRewardedInterstitialAdDisplayedEvent";
                }
                // Displayed events of full-screen formats go out with inBackground true, to
                // backgroundCallback.
                MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId ), adFormat.isFullscreenAd() );
            }
            else if ( adFormat.isAdViewAd() )
            {
                String eventName;
                if ( MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat )
                {
                    eventName = "OnBannerAdDisplayedEvent";
                }
                else // Other ad view formats
                {
                    // MREC and cross-promo both use this event name.
                    eventName = "OnMrecAdDisplayedEvent";
                }
                // Displayed events of ad views go through UnitySendMessage, since isFullscreenAd
                // is false for them.
                MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId ), adFormat.isFullscreenAd() );
            }
        }

        /**
         * Only full-screen formats forward a display failure; ad views produce no event here.
         */
        @Override
        public void onAdDisplayFailed(final MCAdInfo adInfo, final MCError error)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            if ( adFormat.isFullscreenAd() )
            {
                String eventName;
                if ( MCAdFormat.INTERSTITIAL == adFormat )
                {
                    eventName = "OnInterstitialAdFailedToDisplayEvent";
                }
                else if ( MCAdFormat.APP_OPEN == adFormat )
                {
                    eventName = "OnAppOpenAdFailedToDisplayEvent";
                }
                else if ( MCAdFormat.REWARDED == adFormat )
                {
                    eventName = "OnRewardedAdFailedToDisplayEvent";
                }
                else // Rewarded Interstitial
                {
                    eventName = "OnRewardedInterstitialAdFailedToDisplayEvent";
                }

                final JSONObject json = MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId );
                JsonUtils.putString( json, "errorCode", Integer.toString( error.getCode() ) );
                JsonUtils.putString( json, "errorMessage", error.getMessage() );
                final JSONArray mediationErrorJSONArray = MCUnityAdManager.this.createAdapterErrorJSONArray( error.getAdapterErrorMap(), true );
                if ( mediationErrorJSONArray != null )
                {
                    JsonUtils.putJsonArray( json, "mediationError", mediationErrorJSONArray );
                }
                MCUnityAdManager.forwardUnityEvent( json );
            }
        }

        @Override
        public void onAdHidden(final MCAdInfo adInfo)
        {

            // The splash container is detached for every hidden ad, whatever its format; that work
            // goes through Utils.runSafelyOnUiThread while the event is built below.
            Utils.runSafelyOnUiThread(MCUnityAdManager.getCurrentActivity(), new Runnable() {
                @Override
                public void run() {
                    if (mSplashContainer.getParent() != null) {
                        ((ViewGroup) mSplashContainer.getParent()).removeView(mSplashContainer);
                    }
                    mSplashContainer.removeAllViews();
                }
            });

            final MCAdFormat adFormat = adInfo.getFormat();
            if ( adFormat.isFullscreenAd() )
            {
                String eventName;
                if ( MCAdFormat.INTERSTITIAL == adFormat )
                {
                    eventName = "OnInterstitialHiddenEvent";
                }
                else if ( MCAdFormat.APP_OPEN == adFormat )
                {
                    eventName = "OnAppOpenAdHiddenEvent";
                }
                else if ( MCAdFormat.REWARDED == adFormat )
                {
                    eventName = "OnRewardedAdHiddenEvent";
                }
                else // Rewarded Interstitial
                {
                    eventName = "OnRewardedInterstitialAdHiddenEvent";
                }
                MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId ) );
            }
        }

        @Override
        public void onAdCollapsed(final MCAdInfo adInfo)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            // Ad view formats only; any other format is logged as invalid.
            if ( !adFormat.isAdViewAd() )
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }
            final String eventName;
            if ( MCAdFormat.MREC == adFormat )
            {
                eventName = "OnMRecAdCollapsedEvent";
            }
            else if ( MCAdFormat.CROSS_PROMO == adFormat )
            {
                eventName = "OnCrossPromoAdCollapsedEvent";
            }
            else
            {
                eventName = "OnBannerAdCollapsedEvent";
            }
            MCUnityAdManager.forwardUnityEvent( getDefaultAdEventParameters( eventName, adInfo, adUnitId ) );
        }

        @Override
        public void onAdExpanded(final MCAdInfo adInfo)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            if ( !adFormat.isAdViewAd() )
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }

            final String eventName;
            if ( MCAdFormat.MREC == adFormat )
            {
                eventName = "OnMRecAdExpandedEvent";
            }
            else if ( MCAdFormat.CROSS_PROMO == adFormat )
            {
                eventName = "OnCrossPromoAdExpandedEvent";
            }
            else
            {
                eventName = "OnBannerAdExpandedEvent";
            }
            MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId ) );
        }

        /**
         * Accepts only REWARDED and REWARDED_INTERSTITIAL. A null reward gives an empty label and
         * an amount of "0".
         */
        @Override
        public void onUserRewarded(MCAdInfo adInfo, MCReward reward)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            if ( adFormat != MCAdFormat.REWARDED && adFormat != MCAdFormat.REWARDED_INTERSTITIAL )
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }

            final String rewardLabel = ( reward != null ) ? reward.getLabel() : "";
            final String rewardAmount = Integer.toString( ( reward != null ) ? reward.getAmount() : 0 );

            final String eventName;
            if ( adFormat == MCAdFormat.REWARDED )
            {
                eventName = "OnRewardedAdReceivedRewardEvent";
            }
            else // Rewarded Interstitial
            {
                eventName = "OnRewardedInterstitialAdReceivedRewardEvent";
            }

            final JSONObject json = MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId );
            JsonUtils.putString( json, "rewardLabel", rewardLabel );
            JsonUtils.putString( json, "rewardAmount", rewardAmount );
            MCUnityAdManager.forwardUnityEvent( json );
        }


        @Override
        public void onUserRewardFailed(MCAdInfo adInfo)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            if ( adFormat != MCAdFormat.REWARDED && adFormat != MCAdFormat.REWARDED_INTERSTITIAL )
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }

            // Both rewarded formats share this one event name.
            MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( "OnRewardedAdRewardFailedEvent", adInfo, adUnitId ) );
        }

        /**
         * No events for video start or completion here, unlike the smart-cache rewarded listener.
         */
        @Override
        public void onRewardedVideoStarted(MCAdInfo adInfo) { }

        @Override
        public void onRewardedVideoCompleted(MCAdInfo adInfo) { }

        @Override
        public void onAdRevenuePaid(final MCAdInfo adInfo)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            final String eventName;
            if ( MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat )
            {
                eventName = "OnBannerAdRevenuePaidEvent";
            }
            else if ( MCAdFormat.MREC == adFormat )
            {
                eventName = "OnMRecAdRevenuePaidEvent";
            }
            else if ( MCAdFormat.CROSS_PROMO == adFormat )
            {
                eventName = "OnCrossPromoAdRevenuePaidEvent";
            }
            else if ( MCAdFormat.INTERSTITIAL == adFormat )
            {
                eventName = "OnInterstitialAdRevenuePaidEvent";
            }
            else if ( MCAdFormat.APP_OPEN == adFormat )
            {
                eventName = "OnAppOpenAdRevenuePaidEvent";
            }
            else if ( MCAdFormat.REWARDED == adFormat )
            {
                eventName = "OnRewardedAdRevenuePaidEvent";
            }
            else if ( MCAdFormat.REWARDED_INTERSTITIAL == adFormat )
            {
                eventName = "OnRewardedInterstitialAdRevenuePaidEvent";
            }
            else
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }
            // Revenue for full-screen formats goes to backgroundCallback; revenue for ad views
            // goes through UnitySendMessage.
            MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId ), adFormat.isFullscreenAd() );
        }

        public void onCreativeIdGenerated(String creativeId, MCAdInfo adInfo)
        {
            final MCAdFormat adFormat = adInfo.getFormat();
            String eventName;

            if ( MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat )
            {
                eventName = "OnBannerAdReviewCreativeIdGeneratedEvent";
            }
            else if ( MCAdFormat.MREC == adFormat )
            {
                eventName = "OnMRecAdReviewCreativeIdGeneratedEvent";
            }

            else if ( MCAdFormat.INTERSTITIAL == adFormat )
            {
                eventName = "OnInterstitialAdReviewCreativeIdGeneratedEvent";
            }
            else if ( MCAdFormat.REWARDED == adFormat )
            {
                eventName = "OnRewardedAdReviewCreativeIdGeneratedEvent";
            }
            else if ( MCAdFormat.REWARDED_INTERSTITIAL == adFormat )
            {
                eventName = "OnRewardedInterstitialAdReviewCreativeIdGeneratedEvent";
            }
            else
            {
                MCUnityAdManager.this.logInvalidAdFormat( adFormat );
                return;
            }

            final JSONObject json = MCUnityAdManager.this.getDefaultAdEventParameters( eventName, adInfo, adUnitId );
            JsonUtils.putString( json, "adReviewCreativeId", creativeId );
            MCUnityAdManager.forwardUnityEvent( json );
        }

        @Override
        public void onAdLoadFinished() {
            // Uses the bound format because the callback has no ad info, and the event carries
            // only the name and the id.
            if (adFormat.isFullscreenAd()) {
                String eventName;
                if (MCAdFormat.INTERSTITIAL == adFormat) {
                    eventName = "OnInterstitialAdLoadFinishedEvent";
                } else if (MCAdFormat.APP_OPEN == adFormat) {
                    eventName = "OnAppOpenAdLoadFinishedEvent";
                } else if (MCAdFormat.REWARDED == adFormat) {
                    eventName = "OnRewardedAdLoadFinishedEvent";
                } else // Rewarded Interstitial
                {
                    eventName = "OnRewardedInterstitialAdLoadFinishedEvent";
                }
                MCUnityAdManager.forwardUnityEvent(MCUnityAdManager.this.getAdLoadFinishedEventParameters(eventName, adUnitId));
            } else if (adFormat.isAdViewAd()) {
                String eventName;
                if (MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat) {
                    eventName = "OnBannerAdLoadFinishedEvent";
                } else // Other ad view formats
                {
                    eventName = "OnMrecAdLoadFinishedEvent";
                }
                MCUnityAdManager.forwardUnityEvent(MCUnityAdManager.this.getAdLoadFinishedEventParameters(eventName, adUnitId));
            }
        }
        @Override
        public void onAdLoadTimeout()
        {
            // Only app open ads report a load timeout; for other formats the call is ignored.
            if ( adFormat == MCAdFormat.APP_OPEN )
            {
                MCUnityAdManager.forwardUnityEvent( MCUnityAdManager.this.getEventParameters( "OnAppOpenAdLoadTimeoutEvent", adUnitId ) );
            }
        }
    }
}
