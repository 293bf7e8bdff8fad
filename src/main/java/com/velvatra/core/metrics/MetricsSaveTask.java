/*
 * Writes one metrics snapshot to the database under its key when run, as queued by
 * AdMetricsManager.saveAsync. A missing context ends the run early, and any error is swallowed.
 */
package com.velvatra.core.metrics;

import android.content.ContentValues;
import android.content.Context;

import com.velvatra.core.log.Logger;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.storage.AdMetricsStore;
import com.velvatra.core.storage.VelvatraDatabaseProvider;

/**
 * 广告效果指标异步持久化任务
 * <p>
 * 将 AdMetricsManager 内存中的指标快照写入数据库。
 * <p>
 * 任何异常均静默处理。
 */
public class MetricsSaveTask implements Runnable {

    public final AdMetricsManager manager;
    public final String key;
    public final AdMetricsManager.MetricsSnapshot snapshot;

    public MetricsSaveTask(AdMetricsManager manager, String key, AdMetricsManager.MetricsSnapshot snapshot) {
        this.manager = manager;
        this.key = key;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        try {
            Context context = CoreConfig.getInstance().getContext();
            if (context == null) {
                Logger.debug("AdMetricsManager", "asyncSaveToDB: SDKContext.context null, skip key=" + key);
                return;
            }
            // toContentValues reads every field under the snapshot's own lock, so a concurrent
            // recordMetric cannot leave a row with the impression count updated but the revenue
            // not.
            ContentValues cv = snapshot.toContentValues();
            AdMetricsStore.getInstance(VelvatraDatabaseProvider.getInstance(context)).insertOrUpdate(key, cv);
        } catch (Throwable e) {
        }
    }
}
