/*
 * Counts started activities to tell when the app comes to the foreground and goes back to the
 * background. The first start of a foreground period sends one session event through
 * AdTrackingManager, and a pause sends it too if none was sent yet. When the count drops back to
 * zero, SendDispatcher is flushed. hasSentAppStart makes the event go out once per period and is
 * reset at zero. startedActivities and bootFixed correct the count once, for an activity that
 * stops without a start this tracker saw.
 */
package com.velvatra.core.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.dispatch.SendDispatcher;
import com.velvatra.core.log.Logger;
import com.velvatra.core.model.AdTrackingInfo;
import com.velvatra.core.tracking.AdTrackingManager;

import java.util.concurrent.ConcurrentHashMap;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public static final int TRACK_FOREGROUND = 1;
    public static final int TRACK_PAUSED = 2;
    public static final int TRACK_STARTED = 3;
    public static final int TRACK_RESUMED = 4;

    /**
     * Passing true treats the app as already in the foreground, so the event goes out at once and
     * is marked sent, and the first onActivityStarted does not send it again.
     */
    public ActivityLifecycleTracker(boolean isAppForeground) {
        if (isAppForeground) {
            this.hasSentAppStart = true;
            trackApplicationBoot("constructor(isForeground=true)");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public boolean bootFixed = false;
    public boolean hasSentAppStart = false;
    /**
     * Number of starts minus stops: A starts (1), B starts (2), A stops (1); only B's stop brings
     * it to 0 and flushes.
     */
    public int activityCount;

    /**
     * Keyed by activity.toString(); an entry marks an activity whose start this tracker saw, and
     * it is removed again on that activity's stop.
     */
    public ConcurrentHashMap<String, Boolean> startedActivities = new ConcurrentHashMap<>(3);
    @Override
    public void onActivityPaused(Activity activity) {
        // A pause sends the event only when none has been sent since the count last reached zero,
        // then sets the flag so later pauses do nothing.
        if (!hasSentAppStart) {
            hasSentAppStart = true;
            trackApplicationBoot("onActivityPaused");
        }
    }

@Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++activityCount;

        startedActivities.put(activity.toString(), true);

        Logger.log("ApplicationBoot", "onActivityStarted: act=" + activity.getClass().getSimpleName() + ", activityCount=" + activityCount+", hasSendAppStart="+hasSentAppStart);
        // Only the start that takes the count from 0 to 1 can send; at 2 or more the flag is left
        // as it is.
        if (activityCount == 1 && !hasSentAppStart) {
            hasSentAppStart = true;
            trackApplicationBoot("onActivityStarted");
        }
    }

    /**
     * Callers set hasSentAppStart before calling, so the flag already reads true in this log line;
     * the event carries a fresh, empty AdTrackingInfo.
     */
    public final void trackApplicationBoot(String from) {
        Logger.log("ApplicationBoot", ">>> trackApplicationBoot from=" + from + ", activityCount=" + activityCount+", hasSendAppStart="+hasSentAppStart);
        AdTrackingInfo adTrackingInfo = new AdTrackingInfo();
        AdTrackingManager.getInstance(CoreConfig.getInstance().getContext()).trackEvent(AdTrackingManager.SESSION_EVENT, adTrackingInfo);
   }

    @Override
    public void onActivityStopped(Activity activity) {
        --activityCount;

        // Example: activity A started before this tracker was registered, so the count is 0. A
        // stops, the count goes to -1, A is not in the map and bootFixed is false, so the count
        // returns to 0, and the zero check below resets the flag and flushes.
        boolean isContain = startedActivities.containsKey(activity.toString());

        // The first stop of an activity whose start was not seen is not counted
        if (!bootFixed && !isContain) {
            bootFixed = true;
            ++activityCount;
        }

        // Removing the entry means a later stop of the same activity without a new start is
        // treated as unseen.
        if (isContain) {
            try {
                startedActivities.remove(activity.toString());
            } catch (Throwable ignored) {
            }
        }

        Logger.log("ApplicationBoot", "onActivityStopped: act=" + activity.getClass().getSimpleName() + ", activityCount=" + activityCount + ", isContain=" + isContain + ", hasFix="+ bootFixed + ", willResetBoot="+(activityCount==0));

        // With no started activity left, the next start sends the event again, and what the
        // session tracked is uploaded.
        if (activityCount == 0) {
            hasSentAppStart = false;
            SendDispatcher.getInstance().flush();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public final void onActivityEvent(int i, Activity activity) {
    }

public int resumeCount;
}
