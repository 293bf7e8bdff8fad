/*
 * Gives bridge code the activity Unity currently records, and runs tasks on that activity's UI
 * thread.
 */
package com.velvatra.unitybridge;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * The Unity activity, and work on its UI thread.
 */
public class Utils {

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    /** Runs on the activity's UI thread; a throwable is logged, not passed to Unity. */
    public static void runSafelyOnUiThread(Activity activity, final Runnable runnable) {
        // runOnUiThread runs the task at once when already on the UI thread and otherwise queues
        // it; the catch sits inside the posted task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Log.e("velvatra_unity", "UI task failed", t);
                }
            }
        });
    }
}
