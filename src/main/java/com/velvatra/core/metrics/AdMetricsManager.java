package com.velvatra.core.metrics;

import android.content.ContentValues;
import android.content.Context;

import com.velvatra.core.log.Logger;
import com.velvatra.core.sdk.CoreConfig;
import com.velvatra.core.storage.AdMetricsStore;
import com.velvatra.core.storage.VelvatraDatabaseProvider;
import com.velvatra.core.task.TaskExecutor;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 广告效果埋点聚合管理器
 * <p>
 * 单例模式，管理展示量/收入/ECPM 的维度聚合计算和序列化。
 * 支持 app / placement / format 三个维度，分别累计 session（端侧会话级）和 total（累计级）两套数据。
 */
public class AdMetricsManager {

    public static final String TAG = "AdMetricsManager";

    /**
     * Volatile so that the double-checked locking in getInstance never exposes a partly built
     * manager.
     */
    public static volatile AdMetricsManager instance;

    /**
     * total 维度累计数据（持久化到 db，关闭app不清）
     */
    public final ConcurrentHashMap<String, MetricsSnapshot> persistedMetrics = new ConcurrentHashMap<>();
    /**
     * session 维度实时数据（不持久化，关闭 app 后清空）
     */
    public final ConcurrentHashMap<String, MetricsSnapshot> sessionMetrics = new ConcurrentHashMap<>();
    /**
     * 是否已从 DB 预加载
     */
    public volatile boolean preloaded = false;

    public static AdMetricsManager getInstance() {
        if (instance == null) {
            synchronized (AdMetricsManager.class) {
                if (instance == null) {
                    instance = new AdMetricsManager();
                }
            }
        }
        return instance;
    }

    /**
     * 记录一次展示，同时累加 placement / format / app 三个维度
     *
     * @param plId         广告位 ID
     * @param formatId     格式 ID
     * @param ecpm         本次展示的 ecpm
     * @param revenue      本次展示的收入
     */
    public void recordImpression(String plId, int formatId, double ecpm, double revenue) {
        // Stored totals must load before the first increment. preload() replaces entries with
        // database rows, so counts added earlier would be lost, and an early save could overwrite
        // the stored row with smaller totals.
        ensurePreloaded();
        Logger.debug(TAG, "recordImpression: plId=" + plId + ", fmt=" + formatId + ", ecpm=" + ecpm + ", rev=" + revenue);
        // Prefixes let one map hold all three dimensions, and toJson splits them back by these
        // prefixes. For example, plId "p1" becomes "placement:p1" and formatId 3 becomes
        // "format:3".
        String plKey = "placement:" + plId;
        String fmtKey = "format:" + formatId;
        // recordMetric 内部同时计算 ecpmTotal = revenue * 1000 / impCount
        recordMetric(plKey, 1, ecpm, revenue, 0, 0);
        recordMetric(fmtKey, 1, ecpm, revenue, 0, 0);
        recordMetric("app", 1, ecpm, revenue, 0, 0);
    }

    /**
     * Returns a copy, or a zeroed snapshot for an unknown key, so callers can never change live
     * session data.
     */
    public MetricsSnapshot getSessionMetrics(String key) {
        MetricsSnapshot metrics = sessionMetrics.get(key);
        if (metrics != null) {
            return metrics.copy();
        }
        return new MetricsSnapshot();
    }

    /**
     * 清空所有数据
     */
    public void clear() {
        // Only memory is cleared. Stored rows stay and are loaded again by the next
        // ensurePreloaded call.
        persistedMetrics.clear();
        sessionMetrics.clear();
        preloaded = false;
    }

    /**
     * 确保已从 DB 预加载（未加载时自动触发）
     */
    public final void ensurePreloaded() {
        // This check is unlocked, and preload rechecks under the lock. A failed load leaves
        // preloaded false, so the next call tries again.
        if (!preloaded) {
            try {
                preload();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * 获取所有已记录的指标 key
     */
    public Set<String> getKeys() {
        // Returns a copy that holds only total keys, so later changes to the map do not affect it.
        return new LinkedHashSet<>(persistedMetrics.keySet());
    }

    /**
     * 从数据库预加载所有累计数据到内存，已经预加载过则跳过。
     */
    public synchronized void preload() {
        // With no context, this returns without setting preloaded, so loading is retried on a
        // later call.
        if (preloaded) {
            return;
        }
        Context context = CoreConfig.getInstance().getContext();
        Logger.debug(TAG, "preload: preloaded=" + preloaded + ", ctx=" + (context != null));
        if (context == null) {
            return;
        }
        try {
            Map<String, ContentValues> all = AdMetricsStore.getInstance(VelvatraDatabaseProvider.getInstance(context)).queryAll();
            if (all != null) {
                for (Map.Entry<String, ContentValues> entry : all.entrySet()) {
                    MetricsSnapshot snapshot = MetricsSnapshot.fromContentValues(entry.getValue());
                    // A database row replaces any in-memory snapshot already stored under the same
                    // key.
                    persistedMetrics.put(entry.getKey(), snapshot);
                }
            }
            // Set only after the query succeeds, including when it returns null.
            preloaded = true;
            Logger.debug(TAG, "preload complete, loaded " + persistedMetrics.size() + " entries");
        } catch (Throwable e) {
        }
    }

    /**
     * toJson() 的旧别名。
     *
     * @deprecated 改用 toJson()
     */
    @Deprecated
    public JSONObject toJsonLegacy() {
        return toJson();
    }

    /**
     * 记录一次新会话：快照并清零各维度的 session 数据，app 维度 sessionCount 加 1。
     */
    public void recordSession(String scope, int formatId) {
        ensurePreloaded();
        Logger.debug(TAG, "recordSession: app-level session++ + snapshot all dimensions");
        // 1. 为所有维度快照 session 值并清零 session 计数器；
        //    total 级数据与会话历史基线（lastSessionImpCount/lastSessionRevenue）保留，avg 指标跨会话累计。
        for (Map.Entry<String, MetricsSnapshot> entry : sessionMetrics.entrySet()) {
            String key = entry.getKey();
            MetricsSnapshot sessMetrics = entry.getValue();
            MetricsSnapshot metrics = persistedMetrics.get(key);
            // A session entry with no total counterpart is skipped, because there is no baseline
            // to update.
            if (metrics == null) continue;
            // 快照 session 值 → avg 基线（lastSessionImp/Revenue）+ 重置 session 计数器
            double sessImpRaw;
            double sessRevRaw;
            // The session values are read and zeroed under the same lock that recordMetric uses,
            // so each concurrent increment lands in either the old session or the new one.
            synchronized (sessMetrics) {
                sessImpRaw = sessMetrics.impressionCount;
                sessRevRaw = sessMetrics.revenue;
                // 清零 session 计数器（下次会话从 0 重新累计）
                sessMetrics.impressionCount = 0;
                sessMetrics.revenue = 0;
                sessMetrics.ecpmTotal = 0;
                sessMetrics.orderCount = 0;
                sessMetrics.orderAmount = 0;
            }
            synchronized (metrics) {
                // The baseline moves only if the ending session had activity. A session with 0
                // impressions and 0 revenue keeps the previous baseline.
                if (sessImpRaw > 0 || sessRevRaw > 0) {
                    metrics.lastSessionImpCount = sessImpRaw;
                    metrics.lastSessionRevenue = sessRevRaw;
                }
            }
            // 持久化 total 快照（含会话基线）
            saveAsync(key, metrics);
        }
        // 2. app 级 sessionCount+1
        MetricsSnapshot metrics = getOrCreate(persistedMetrics, "app");
        // 同时确保 session map 中存在 app 项
        getOrCreate(sessionMetrics, "app");
        // Only the app total counts sessions, and every dimension's per-session average divides by
        // this count.
        synchronized (metrics) {
            metrics.sessionCount++;
        }
        saveAsync("app", metrics);
        Logger.debug(TAG, "recordSession: app.sessionCnt=" + (int) metrics.sessionCount);
    }


    /**
     * 记录 app 维度的购买聚合（order_cnt_total / order_amt_total）
     * <p>
     * orderCount 累加到 {@link #recordMetric} 的 orderCount，amount 累加到 orderAmount。
     * recordPurchase(1, amount) 累加 1 单；recordPurchase(0, amount) 只累加金额（无单数）。
     */
    public void recordPurchase(int orderCount, double amount) {
        ensurePreloaded();
        Logger.debug(TAG, "recordPurchase: orderCnt=" + orderCount + ", amount=" + amount);
        // Passing 0 impressions leaves impressions, revenue and first-impression ECPM unchanged.
        // ecpmTotal is recomputed from those same values.
        recordMetric("app", 0, 0, 0, orderCount, amount);
    }

    /**
     * 记录单笔订单，等价于 recordPurchase(1, amount)。
     */
    public void recordSingleOrder(double amount) {
        recordPurchase(1, amount);
    }


    /**
     * 记录一次展示量数据（session/total 双数据模型）
     * <p>
     * session 数据：本次 app 生命周期内累计，不持久化，关闭 app 后自动清空。
     * total 数据：跨会话累计，持久化到 db，关闭 app 不清。
     * <p>
     * 同时更新 session map（sessionMetrics）和 total map（persistedMetrics）。
     *
     * @param key           聚合键（app / placement:xxx / format:xxx）
     * @param imp           增加展示次数
     * @param ecpm          本次展示的 ecpm
     * @param revenue       本次展示的收入
     * @param orderCount    订单数增量，0 表示无新增
     * @param orderAmount   订单金额增量
     */
    public final void recordMetric(String key, int imp, double ecpm, double revenue,
                              int orderCount, double orderAmount) {
        // total 维度（持久化）
        MetricsSnapshot metrics = getOrCreate(persistedMetrics, key);
        // session 维度（内存）
        MetricsSnapshot sessMetrics = getOrCreate(sessionMetrics, key);
        synchronized (metrics) {
            // For example, 200 impressions with total revenue 0.5 give ecpmTotal = 0.5 * 1000 /
            // 200 = 2.5. With 0 impressions it stays 0 instead of dividing by zero.
            metrics.impressionCount += imp;
            metrics.revenue += revenue;
            // ecpm_total = revenue * 1000 / impressions
            metrics.ecpmTotal = metrics.impressionCount > 0
                    ? (metrics.revenue * 1000 / metrics.impressionCount) : 0;
            metrics.orderCount += orderCount;
            metrics.orderAmount += orderAmount;
            // first imp ecpm：首次展示时记录
            if (imp > 0 && !metrics.firstImpEcpmReported && ecpm > 0) {
                // This is set once per key and survives restarts through is_first_imp_reported.
                // Impressions with an ecpm of 0 or less leave it open for a later impression.
                metrics.firstImpEcpm = ecpm;
                metrics.firstImpEcpmReported = true;
            }
        }
        // The session and total values are updated under separate locks, so a reader may briefly
        // see one updated without the other.
        synchronized (sessMetrics) {
            sessMetrics.impressionCount += imp;
            sessMetrics.revenue += revenue;
            sessMetrics.ecpmTotal = sessMetrics.impressionCount > 0
                    ? (sessMetrics.revenue * 1000 / sessMetrics.impressionCount) : 0;
            sessMetrics.orderCount += orderCount;
            sessMetrics.orderAmount += orderAmount;
        }
        // 异步持久化
        saveAsync(key, metrics);
    }

    /**
     * 获取或创建指标快照
     */
    public final MetricsSnapshot getOrCreate(ConcurrentHashMap<String, MetricsSnapshot> map, String key) {
        // putIfAbsent makes threads racing on a new key share one snapshot, and the losing
        // thread's new object is discarded.
        MetricsSnapshot metrics = map.get(key);
        if (metrics == null) {
            metrics = new MetricsSnapshot();
            MetricsSnapshot existing = map.putIfAbsent(key, metrics);
            if (existing != null) {
                return existing;
            }
        }
        return metrics;
    }

    /**
     * 异步持久化到数据库
     */
    public final void saveAsync(String key, MetricsSnapshot metrics) {
        // The task holds the live snapshot, not a copy, so the values written are the ones present
        // when the task runs. Until the stored totals have loaded nothing is saved, so a failed
        // preload never lets smaller in-memory totals replace them.
        if (!preloaded) return;
        TaskExecutor.getInstance().execute(new MetricsSaveTask(this, key, metrics));
    }

    /**
     * 获取某个维度的累计指标
     */
    public MetricsSnapshot getMetrics(String key) {
        MetricsSnapshot metrics = persistedMetrics.get(key);
        if (metrics != null) {
            return metrics.copy();
        }
        return new MetricsSnapshot();
    }


    /**
     * 序列化所有指标为上报用 JSON。
     * <p>
     * 输出结构：
     * <pre>
     * {
     *   "app": { app_imp_cnt_total, app_rev_total, ..., app_sess_cnt_total, app_order_cnt_total, app_order_amt_total },
     *   "pl": { placementId: { pl_imp_cnt_total, ... } },
     *   "format": { formatId: { ad_type_imp_cnt_total, ... } }
     * }
     * </pre>
     *
     * @return 指标 JSON 对象
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            JSONObject plJson = new JSONObject();
            JSONObject fmtJson = new JSONObject();
            // 从 app 维度快照拿 sessionCount（所有维度共用 app 维度的会话数）
            MetricsSnapshot appTotal = persistedMetrics.get("app");
            // The app session count is the shared divisor for the per-session averages of every
            // dimension. With no app entry it is 0.
            double appSessCount = appTotal != null ? appTotal.sessionCount : 0.0;
            // Keys without a known prefix are ignored. The ids in the output are the key text
            // after the prefix, so format ids appear as strings such as "3".
            for (Map.Entry<String, MetricsSnapshot> entry : persistedMetrics.entrySet()) {
                String key = entry.getKey();
                MetricsSnapshot m = entry.getValue();
                if ("app".equals(key)) {
                    result.put("app", buildMetricsJson(m, "app", true, appSessCount));
                } else if (key.startsWith("placement:")) {
                    String plId = key.substring("placement:".length());
                    plJson.put(plId, buildMetricsJson(m, "pl", false, appSessCount));
                } else if (key.startsWith("format:")) {
                    String fmtId = key.substring("format:".length());
                    fmtJson.put(fmtId, buildMetricsJson(m, "ad_type", false, appSessCount));
                }
            }
            // 确保 app 字段始终存在（数据库可能无 app 数据）
            if (!result.has("app")) {
                MetricsSnapshot empty = new MetricsSnapshot();
                result.put("app", buildMetricsJson(empty, "app", true, appSessCount));
            }
            result.put("pl", plJson);
            result.put("format", fmtJson);
            Logger.debug(TAG, "buildFullMetrics: app=ok, pls=" + plJson.length() + ", fmts=" + fmtJson.length());
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * 构建单维度的数值指标 JSON（value 保留 double 数值类型）。<br>
     * <p>
     * 输出字段：<br>
     *   * 总和：{prefix}_imp_cnt_total / {prefix}_rev_total / {prefix}_ecpm_total<br>
     *   * 本次会话：{prefix}_imp_cnt_sess / {prefix}_rev_sess / {prefix}_ecpm_avg_sess<br>
     *   * 会话平均：{prefix}_imp_cnt_avg_per_sess / {prefix}_rev_avg_per_sess<br>
     *   * {prefix}_first_imp_ecpm（首个展示的 ecpm）<br>
     *   * app 维度额外：app_sess_cnt_total / app_order_cnt_total / app_order_amt_total<br>
     *
     * @param metrics 当前累计快照
     * @param prefix  字段前缀：app/pl/ad_type
     * @param isApp   是否是 app 维度（额外输出 sess/order_cnt/amt 3 个 app-only 字段）
     * @param appSessCount app 全局 session 计数（计算 per_sess 平均时使用）
     * @return JSON 对象（value 保留数值类型）
     */
    public static JSONObject buildMetricsJson(MetricsSnapshot metrics, String prefix, boolean isApp, double appSessCount) {
        JSONObject json = new JSONObject();
        try {
            // 获取当前 session 维度数据
            MetricsSnapshot sessMetrics = AdMetricsManager.getInstance().getSessionFor(metrics, prefix);
            // === A 区：总和（double 数值）===
            putSafe(json, prefix + "_imp_cnt_total", metrics.impressionCount);
            putSafe(json, prefix + "_rev_total", metrics.revenue);
            if (metrics.impressionCount > 0) {
                // imp 为 0 时 ecpmTotal 本就是 0，跳过避免冗余字段
                putSafe(json, prefix + "_ecpm_total", metrics.ecpmTotal);
            }
            // === B 区：本次会话（session 维度）===
            putSafe(json, prefix + "_imp_cnt_sess", sessMetrics.impressionCount);
            putSafe(json, prefix + "_rev_sess", sessMetrics.revenue);
            if (sessMetrics.impressionCount > 0) {
                putSafe(json, prefix + "_ecpm_avg_sess", sessMetrics.ecpmTotal);
            }
            // === C 区：会话平均，每次调用时重新计算（不存字段）===
            double impAvgPerSess = appSessCount > 1
                    ? (metrics.impressionCount - metrics.lastSessionImpCount) / (appSessCount - 1)
                    : 0;
            // This is the average over the sessions before the last recorded one. For example,
            // sessionCount 3, 90 total impressions and a baseline of 30 give (90 - 30) / 2 = 30.
            // With a session count of 1 or less, it is 0.
            double revAvgPerSess = appSessCount > 1
                    ? (metrics.revenue - metrics.lastSessionRevenue) / (appSessCount - 1)
                    : 0;
            putSafe(json, prefix + "_imp_cnt_avg_per_sess", impAvgPerSess);
            putSafe(json, prefix + "_rev_avg_per_sess", revAvgPerSess);
            if (metrics.impressionCount > 0) {
                putSafe(json, prefix + "_first_imp_ecpm", metrics.firstImpEcpm);
            }
            // === app 维度独有：sess_total + order（double 数值）===
            if (isApp) {
                putSafe(json, "app_sess_cnt_total", metrics.sessionCount);
                putSafe(json, "app_order_cnt_total", metrics.orderCount);
                putSafe(json, "app_order_amt_total", metrics.orderAmount);
            }
        } catch (Throwable e) {
        }
        return json;
    }

    /**
     * 安全写入 double 字段（value 保留数值类型）。<br>
     * 任何异常静默跳过，不影响其他字段。
     */
    public static void putSafe(JSONObject json, String key, double value) {
        try {
            // NaN/Infinity 时兜底为 0，避免 JSONException 抛错
            json.put(key, (Double.isNaN(value) || Double.isInfinite(value)) ? 0 : value);
        } catch (Throwable ignored) {
            // 字段写入失败不影响其他字段
        }
    }

    /**
     * 从 totalSnapshot 反查对应 session snapshot（用于 buildMetricsJson() 的 B 区 session 维度字段）。<br>
     * 通过比对对象引用确定 key（persistedMetrics 的 key）——找到 key 后查 sessionMetrics 返回副本。
     */
    public final MetricsSnapshot getSessionFor(MetricsSnapshot totalSnapshot, String dimensionPrefix) {
        // This is a linear scan by reference, so toJson costs grow with the square of the key
        // count.
        for (Map.Entry<String, MetricsSnapshot> entry : persistedMetrics.entrySet()) {
            if (entry.getValue() == totalSnapshot) {
                MetricsSnapshot sess = sessionMetrics.get(entry.getKey());
                return sess != null ? sess.copy() : new MetricsSnapshot();
            }
        }
        return new MetricsSnapshot();
    }

    /**
     * 指标快照内部类
     */
    public static class MetricsSnapshot {
        /** 累计展示量 */
        public double impressionCount;
        /** 累计收入 */
        public double revenue;
        /** 平均 ECPM */
        public double ecpmTotal;
        /** 会话累计数（app 维度） */
        public double sessionCount;
        /** 累计订单数（app 维度） */
        public double orderCount;
        /** 累计订单金额 */
        public double orderAmount;
        /** 首次展示 ECPM */
        public double firstImpEcpm;
        /** 是否已记录首次展示 ECPM */
        public boolean firstImpEcpmReported;
        /** 上次会话展示数快照（用于 C 区 avg_per_sess 计算） */
        public double lastSessionImpCount;
        /** 上次会话收入快照（用于 C 区 avg_per_sess 计算） */
        public double lastSessionRevenue;

        /**
         * 拷贝快照
         */
        public MetricsSnapshot copy() {
            // The fields are copied under the snapshot's lock, so the copy never mixes values from
            // before and after an update.
            MetricsSnapshot snapshot = new MetricsSnapshot();
            synchronized (this) {
                snapshot.impressionCount = this.impressionCount;
                snapshot.revenue = this.revenue;
                snapshot.ecpmTotal = this.ecpmTotal;
                snapshot.sessionCount = this.sessionCount;
                snapshot.orderCount = this.orderCount;
                snapshot.orderAmount = this.orderAmount;
                snapshot.firstImpEcpm = this.firstImpEcpm;
                snapshot.firstImpEcpmReported = this.firstImpEcpmReported;
                snapshot.lastSessionImpCount = this.lastSessionImpCount;
                snapshot.lastSessionRevenue = this.lastSessionRevenue;
            }
            return snapshot;
        }

        /**
         * 转换为 ContentValues（持久化）
         */
        public ContentValues toContentValues() {
            // These column names must match the names read by fromContentValues, or values will
            // silently reset to 0 on the next load.
            ContentValues cv = new ContentValues();
            synchronized (this) {
                cv.put("imp_cnt_total", impressionCount);
                cv.put("rev_total", revenue);
                cv.put("ecpm_total", ecpmTotal);
                cv.put("session_cnt_total", sessionCount);
                cv.put("order_cnt_total", orderCount);
                cv.put("order_amt_total", orderAmount);
                cv.put("first_imp_ecpm", firstImpEcpm);
                cv.put("is_first_imp_reported", firstImpEcpmReported ? 1 : 0);
                cv.put("last_session_imp_cnt", lastSessionImpCount);
                cv.put("last_session_rev", lastSessionRevenue);
            }
            return cv;
        }

        /**
         * 转换为 JSON（序列化）
         * <p>
         * 仅序列化指标字段，不包含 per_sess 等派生值。
         */
        public JSONObject toJson() {
            // These keys differ from the database columns, and firstImpEcpmReported is omitted, so
            // this JSON cannot fully restore a snapshot.
            JSONObject json = new JSONObject();
            try {
                synchronized (this) {
                    json.put("imp_cnt", impressionCount);
                    json.put("revenue", revenue);
                    json.put("ecpm", ecpmTotal);
                    json.put("session_cnt", sessionCount);
                    json.put("order_cnt", orderCount);
                    json.put("order_amt", orderAmount);
                    json.put("first_imp_ecpm", firstImpEcpm);
                    // 不写 first_imp_ecpm_reported
                    json.put("last_session_imp_cnt", lastSessionImpCount);
                    json.put("last_session_rev", lastSessionRevenue);
                }
            } catch (Throwable ignored) {
            }
            return json;
        }

        /**
         * 从 ContentValues 恢复
         */
        public static MetricsSnapshot fromContentValues(ContentValues cv) {
            // A null argument or a missing column leaves that field at 0 or false.
            MetricsSnapshot snapshot = new MetricsSnapshot();
            if (cv != null) {
                Double v;
                Integer iv;
                if ((v = cv.getAsDouble("imp_cnt_total")) != null) snapshot.impressionCount = v;
                if ((v = cv.getAsDouble("rev_total")) != null) snapshot.revenue = v;
                if ((v = cv.getAsDouble("ecpm_total")) != null) snapshot.ecpmTotal = v;
                if ((v = cv.getAsDouble("session_cnt_total")) != null) snapshot.sessionCount = v;
                if ((v = cv.getAsDouble("order_cnt_total")) != null) snapshot.orderCount = v;
                if ((v = cv.getAsDouble("order_amt_total")) != null) snapshot.orderAmount = v;
                if ((v = cv.getAsDouble("first_imp_ecpm")) != null) snapshot.firstImpEcpm = v;
                // The flag is stored as the integer 1 or 0, and any nonzero value reads back as
                // true.
                if ((iv = cv.getAsInteger("is_first_imp_reported")) != null) snapshot.firstImpEcpmReported = iv != 0;
                if ((v = cv.getAsDouble("last_session_imp_cnt")) != null) snapshot.lastSessionImpCount = v;
                if ((v = cv.getAsDouble("last_session_rev")) != null) snapshot.lastSessionRevenue = v;
            }
            return snapshot;
        }
    }
}
