/*
 * Loads a strategy from a bundled asset on each call, taking the path and context from CoreConfig
 * and parsing the whole asset text. Cancelling is permanent: after cancel, every load returns null
 * without opening the asset.
 */
package com.velvatra.core.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.log.Logger;
import com.velvatra.core.sdk.CoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the pre-strategy from the app asset given to VELVATRA.setLocalStrategyAssetPath.
 */
public class StrategyLoader {

    public static final String TAG = "StrategyLoader";
    /**
     * Volatile, so a cancel on one thread stops loads that start afterwards on another thread.
     */
    public volatile boolean cancelled;

    /** The asset's strategy, marked local, or null when there is none or it cannot be read. */
    public AppStrategy load(String appId) {
        CoreConfig config = CoreConfig.getInstance();
        Context context = config.getContext();
        String path = config.localStrategyAssetPath;
        if (cancelled || context == null || TextUtils.isEmpty(path)) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            AppStrategy strategy = AppStrategy.fromJsonString(out.toString("UTF-8"));
            if (strategy != null) {
                strategy.local = true;
            }
            Logger.debug(TAG, "pre strategy for " + appId + " from " + path + ": " + (strategy != null));
            return strategy;
        } catch (Exception e) {
            Logger.warn(TAG, "cannot read the local strategy " + path + ": " + e.getMessage());
            return null;
        }
    }

    /** Later loads return null. */
    public void cancel(String message) {
        cancelled = true;
        Logger.debug(TAG, "cancel: " + message);
    }
}
