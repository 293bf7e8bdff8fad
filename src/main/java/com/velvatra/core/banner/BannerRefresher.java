package com.velvatra.core.banner;

import android.text.TextUtils;

import com.velvatra.core.timer.RefreshTimer;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.refresh.RefreshTimeCalculator;
import com.velvatra.core.log.AdLogger;
import com.velvatra.core.log.Logger;
import com.velvatra.core.strategy.AppStrategy;
import com.velvatra.core.strategy.PlaceStrategy;

/**
 * A BannerRefresher to drive the timed refresh requests of a banner.
 */
public class BannerRefresher {

    /**
     * This tag is shared by the debug and error logs of every refresher.
     */
    public static String REFRESH_TIMER_TAG = "velvatra_banner_refresh_timer";

    /**
     * The listener which will be notified when the banner refresher is triggered.
     */
    public RefreshListener listener;

    /**
     * A flag to determine the refresh status of the banner.
     */
    public boolean refreshEnabled = false;

    /**
     * A timer for countdown.
     */
    public RefreshTimer timer;

    /**
     * The specified placement id
     */
    public String placementId;

    /**
     * A task that describes how to handle the refresh logic of banner.
     */
    public Runnable refreshTask;

    /**
     * Constructor of a banner refresher.
     *
     * @param listener The listener which will be notified when the banner refresher is triggered.
     */
    public BannerRefresher(RefreshListener listener) {
        this.listener = listener;
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                // The task clears the flag before notifying. The timer does not loop, so each
                // refresh fires once and must be rearmed with startRefreshTimer.
                setRefreshEnabled(BannerRefresher.this, false);
                notifyListener();
            }
        };
    }

    /**
     * Returns true if no refresh timer exists.
     *
     */
    public boolean isTimerIdle() {
        return timer == null;
    }

    /**
     * Notify the {@link RefreshListener} to handle the refresh logic.
     */
    public final void notifyListener() {
        if (null != listener) {
            listener.onRefresh();
        }
    }

    /**
     * Cancel a refresh timer if exists
     */
    public synchronized void cancelTimer() {
        // Cancel timer
        if (timer != null) {
            timer.cancel();
        }
        // The timer is set to null whether or not it existed, so isTimerIdle is true after any
        // cancel.
        timer = null;
    }

    /**
     * Start a new refresh timer
     */
    public synchronized void startRefreshTimer() {
        // With no placement id the method returns early, and any running timer is left as it is.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        PlaceStrategy placementStrategy = null;
        // If there is no app or placement strategy, 0 is passed to the calculator as the server
        // refresh time.
        long serverRefreshTime = 0;

        // Calculate the refresh time
        AppStrategy appStrategyBean = CoreConfig.getInstance().getAppStrategy();
        if (appStrategyBean != null) {
            placementStrategy = appStrategyBean.getPlaceStrategy(placementId);
        }

        if (placementStrategy != null) {
            serverRefreshTime = placementStrategy.getRefreshTime();
        }
        long millis = RefreshTimeCalculator.calculate(placementId, serverRefreshTime);

        // Cancel timer
        if (timer != null) {
            // The old timer is cancelled before the new delay is checked. A non-positive delay
            // therefore leaves no timer running.
            cancelTimer();
        }

        // Start timer
        Logger.debug(REFRESH_TIMER_TAG, "Start open refresh timer.");

        // If refresh time is <= zero , do not operate.
        if (millis > 0) {
            refreshEnabled = true;

            // The delay has a floor of 2000 ms. For example, 500 becomes 2000, while 30000 is
            // kept.
            if (millis <= 2000) {
                millis = 2000;
            }
            AdLogger.logInfo("velvatra_api", "placement id: " + placementId
                    + ", start refresh timer, final refresh time: " + millis);

            timer = new RefreshTimer(millis, refreshTask);
            // The timer is one-shot and fires refreshTask only once.
            timer.loop = false;

            timer.start();
        } else {
            AdLogger.logError(REFRESH_TIMER_TAG, "Placement refresh switch is off.", null);
        }
    }

    /**
     * The new status is returned so callers can use it inline.
     */
    public static boolean setRefreshEnabled(BannerRefresher refresher, boolean status) {
        refresher.refreshEnabled = status;
        return status;
    }

    public static void notifyRefresh(BannerRefresher refresher) {
        refresher.notifyListener();
    }

    /**
     * Initialize the placement id.
     *
     * @param placementId The specified placement id.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Get the refresh status of the banner.
     *
     * @return The status of the refresh setting.
     */
    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    /**
     * A listener for the refresh status.
     */
    public interface RefreshListener {

        /**
         * A callback to notify when the banner refresh is triggered.
         */
        void onRefresh();
    }

}
