/*
 * Routes tracking events to the config layer and, for ad-show and session events, also to the
 * metrics manager. Callers obtain one lazily created, process-wide instance through getInstance.
 * Both trackEvent and the static trackAdEvent funnel into trackEventInternal. That method stamps
 * AdTrackingInfo events with the current request id, records their metrics through
 * interceptForMetrics, and then hands the event to ConfigManager. A metrics failure never blocks
 * that hand-off, because interceptForMetrics swallows every Throwable.
 */
package com.velvatra.core.tracking;

import android.content.Context;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.config.ConfigManager;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.base.BaseManager;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdEvent;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.model.TimedReport;

import java.util.List;

/**
 * 数据上报埋点事件
 */
public class AdTrackingManager extends BaseManager<TimedReport> {

    public static final String TAG = "AdTrackingManager";

    // the event type of MCLog
    public static final int EVENT_TYPE_1 = 1;
    public static final int EVENT_TYPE_2 = 2;
    public static final int AD_SHOW_EVENT = 4;
    public static final int EVENT_TYPE_6 = 6;
    public static final int EVENT_TYPE_8 = 8;
    public static final int EVENT_TYPE_9 = 9;
    public static final int EVENT_TYPE_10 = 10;
    public static final int EVENT_TYPE_12 = 12;
    public static final int EVENT_TYPE_13 = 13;
    public static final int EVENT_TYPE_16 = 16;
    public static final  int EVENT_TYPE_17= 17;
    public static final int SESSION_EVENT = 21;
    public static final int EVENT_TYPE_22 = 22;
    public static final int EVENT_TYPE_23 = 23;
    public static final int EVENT_TYPE_25 = 25;

    public static final int EVENT_TYPE_30 = 30;
    // 订单事件
    public static final int PURCHASE_EVENT = 28;
    // ad event
    public static final int AD_EVENT = 29;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile AdTrackingManager sInstance;

    /**
     * constructor of AdTrackingManager
     *
     * @param context context
     */
    public AdTrackingManager(Context context) {
        super(context);
    }

    /**
     * get instance of AdTrackingManager
     *
     * @param context Context
     * @return instance of AdTrackingManager
     */
    public static AdTrackingManager getInstance(Context context) {
        // The outer null check avoids taking the lock once the instance exists.
        if (sInstance == null) {
            synchronized (AdTrackingManager.class) {
                // The inner check stops two threads that both saw null from each building an
                // instance. Only the first caller's context is kept; contexts passed later are
                // ignored.
                if (sInstance == null) {
                    sInstance = new AdTrackingManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * trackEvent
     *
     * @param eventType eventType
     * @param tkInfo    tkInfo
     */
    public void trackEvent(int eventType, AdEvent tkInfo) {
        trackEventInternal(eventType, tkInfo, -1);
    }

    public static void trackAdEvent(int adEvent, long appEnterTS, long appExitTS) {

        Context context = CoreConfig.getInstance().getContext();
        // Without a stored context the manager cannot be obtained, so the ad event is dropped
        // silently.
        if (context == null) {
            return;
        }

        AdTrackingInfo trackingInfo = new AdTrackingInfo();
        trackingInfo.adEvent = adEvent;
        trackingInfo.appEnterTs = appEnterTS;
        trackingInfo.appExitTs = appExitTS;

        getInstance(context).trackEvent(AD_EVENT, trackingInfo);
    }

    /**
     * trackEvent
     *
     * @param eventType eventType
     * @param adEvent    adEvent
     * @param wFlag     wFlag
     */
    public void trackEventInternal(int eventType, AdEvent adEvent, long wFlag) {

        // Null events are dropped before any request-id stamping, metrics or forwarding.
        if (adEvent == null) {
            return;
        }

        if (adEvent instanceof AdTrackingInfo) {
            ((AdTrackingInfo) adEvent).setRequestId(CoreConfig.getInstance().getRequestId());
            // 诊断日志 — 事件到达 AdTrackingManager
            AdTrackingInfo trackingInfo = (AdTrackingInfo) adEvent;
            Logger.debug(TAG, "addAdTrackingInfo: tkType=" + eventType
                    + ", plId=" + trackingInfo.getPlacementId() + ", adType=" + trackingInfo.getAdType());
            // Only AdTrackingInfo carries a placement id and ad type, so only those events feed
            // metrics.
            interceptForMetrics(eventType, trackingInfo);
        }

        // Runs for every non-null event, including those that are not AdTrackingInfo.
        ConfigManager.getInstance().handleTrackingEvent(eventType, adEvent);
    }

    /**
     * Records metrics for SHOW (4) and SESSION (21) events.
     */
    public final void interceptForMetrics(int tkType, AdTrackingInfo info) {
        try {
            if (tkType == AdTrackingManager.AD_SHOW_EVENT) {
                /** 上报展示事件 */
                String plId = info.getPlacementId();
                String adTypeStr = info.getAdType();
                // adType stays -1 when the type string is null or not an integer: for example
                // "banner" yields -1 while "2" yields 2.
                int adType = -1;
                if (adTypeStr != null) {
                    try { adType = Integer.parseInt(adTypeStr); } catch (NumberFormatException ignored) {}
                }
                double preEcpm = info.getPreEcpm();
                double ecpm = 0, revenue = 0;
                // preEcpm is a price per thousand impressions, so one impression earns preEcpm /
                // 1000. For example, 12.5 gives ecpm 12.5 and revenue 0.0125. A zero or negative
                // value leaves both at 0.
                if (preEcpm > 0) {
                    ecpm = preEcpm;
                    revenue = preEcpm / 1000.0;
                }
                Logger.debug("AdTrackingManager", "interceptForMetrics(SHOW): plId=" + plId
                        + ", fmt=" + adType + ", preEcpm=" + preEcpm +
                        ", ecpm=" + ecpm + ", revenue=" + revenue + ", srvPrice=" + info.getServerPrice());
                // Impressions without a placement id are not recorded.
                if (plId != null) {
                    AdMetricsManager.getInstance().recordImpression(plId, adType, ecpm, revenue);
                }
            } else if (tkType == AdTrackingManager.SESSION_EVENT) {
                /** 上报活跃事件 */
                Logger.debug("AdTrackingManager", "interceptForMetrics(SESSION): app-level only");
                // Sessions are recorded at app level, with no placement and -1 as the type.
                AdMetricsManager.getInstance().recordSession(null, -1);
            }
        } catch (Throwable t) {
            // Metrics failures are ignored
        }
    }

    /**
     * Received report lists are not processed here.
     */
    @Override
    public void onRecordsReceived(List<TimedReport> reportList) {

    }


}
