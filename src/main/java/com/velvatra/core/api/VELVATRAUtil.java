/*
 * Static helpers with no shared state: screen size class, emulator detection, dp/px conversion by
 * display density, and running a task on the main thread.
 */
package com.velvatra.core.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Device helpers for the plug-ins.
 */
public class VELVATRAUtil {

    /** A tablet's smallest screen side is 600 dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Whether the device is an emulator (or another simulated device), by its build fields. */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("robolectric") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu") || Build.PRODUCT.startsWith("sdk");
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 50 dp at density 2.75 gives 137.5, rounded to 138.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        // Divided as a float, so 138 px at density 2.75 gives 50.18, rounded to 50.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the task runs inline and finishes before return; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
