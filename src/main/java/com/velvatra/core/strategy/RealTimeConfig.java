package com.velvatra.core.strategy;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * RT（RealTime）策略配置，代表TCP/HTTPS连接相关配置。
 * <p>
 *     对外接口：
 *     <ul>
 *         <li>rtEnabled：TCP/HTTPS 总开关，1=开启，其他=关闭，未知入参默认关闭</li>
 *         <li>tcpEnabled：TCP 通道开关，1=开启，其他=关闭，未知入参默认关闭</li>
 *         <li>timeoutMs：TCP 连接超时(ms)，默认5000ms</li>
 *         <li>tcpAddr：TCP连接地址 </li>
 *     </ul>
 * </p>
 *
 */
public class RealTimeConfig {

    /**
     * Enforced only by updateFromJson and setIntervalMs; fromJson keeps interval_ms as given.
     */
    public static final long MIN_INTERVAL_MS = 30_000L;
    public static final long DEFAULT_INTERVAL_MS = 60_000L;
    /** TCP 连接超时默认值(ms) */
    public static final long DEFAULT_TIMEOUT_MS = 5000L;

    /** RT 总开关（TCP/HTTPS），1=开，2=关；未知入参默认关 */
    public boolean rtEnabled;
    /** TCP 通道开关，1=开，2=关；未知入参默认关 */
    public boolean tcpEnabled;
    /**
     * Polling period, also used as the on-demand debounce window.
     */
    public long intervalMs;
    /** TCP 连接超时(ms)，默认 DEFAULT_TIMEOUT_MS */
    public long timeoutMs;
    /** TCP 连接地址，空字符串表示未配置 */
    public String tcpAddr;

    /**
     * 从 RT 配置 JSON 解析。
     *
     * @param rtJson rt config 的 JSON 对象，null 时返回 null
     * @return RT 配置实例，入参为 null 时返回 null
     */
    public static RealTimeConfig fromJson(JSONObject rtJson) {
        if (rtJson == null) return null;
        RealTimeConfig config = new RealTimeConfig();
        // rt_enable=1 开；其他值默认关闭
        config.rtEnabled = rtJson.optInt("rt_enable", 2) == 1;
        // tcp_enable=1 开；其他值默认关闭
        config.tcpEnabled = rtJson.optInt("tcp_enable", 2) == 1;
        // Not clamped here. Example: interval_ms 10000 stays 10000, while updateFromJson would
        // raise it to 30000. timeout_ms is also taken even if zero or negative.
        config.intervalMs = rtJson.optLong("interval_ms", DEFAULT_INTERVAL_MS);
        // 解析 timeout_ms，缺省或非法由 DEFAULT_TIMEOUT_MS 兜底
        config.timeoutMs = rtJson.optLong("timeout_ms", DEFAULT_TIMEOUT_MS);
        // 解析 tcp_addr，缺省时为空字符串
        config.tcpAddr = rtJson.optString("tcp_addr", "");
        return config;
    }

    /**
     * 增量合并 RT 配置：delta 中存在的字段才覆盖当前配置，不存在的字段保持旧值。
     * intervalMs 为下限，低于 30 秒时自动调高到 30 秒，上限不做控制。
     *
     * @param delta 增量配置 JSON，null 时忽略
     */
    public void updateFromJson(JSONObject delta) {
        if (delta == null) return;
        // 入参 != 1 一律视为关闭（未填/非法/2 均关）
        if (delta.has("rt_enable")) rtEnabled = delta.optInt("rt_enable") == 1;
        if (delta.has("tcp_enable")) tcpEnabled = delta.optInt("tcp_enable") == 1;
        if (delta.has("interval_ms")) {
            // A present but non-numeric value reads as 0 and is raised to 30000.
            intervalMs = Math.max(delta.optLong("interval_ms"), MIN_INTERVAL_MS);
        }
        // timeout_ms 仅接受正数，缺省或非法时保持原值
        if (delta.has("timeout_ms")) {
            // A non-numeric value reads as 0 and leaves the old timeout.
            long v = delta.optLong("timeout_ms");
            if (v > 0) this.timeoutMs = v;
        }
        // tcp_addr 仅在提供且非空字符串时更新
        if (delta.has("tcp_addr")) {
            String v = delta.optString("tcp_addr");
            if (v != null && !v.isEmpty()) this.tcpAddr = v;
        }
    }

    /** TCP 连接超时(ms) */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /** TCP/HTTPS 总开关 = rtEnabled */
    public boolean isRtEnabled() {
        return rtEnabled;
    }

    /** TCP 通道开关 */
    public boolean isTcpEnabled() {
        return tcpEnabled;
    }

    /** 别名，等同于 isRtEnabled() */
    public boolean isRealTimeEnabled() {
        return rtEnabled;
    }

    /** 总开关且 TCP 通道开启时返回 true */
    public boolean isFullyEnabled() {
        // TCP needs the master switch too; tcpEnabled alone is not enough.
        return rtEnabled && tcpEnabled;
    }

    @Override
    public String toString() {
        return "TcpConfig{" +
                "rtEnable=" + rtEnabled +
                ", tcpEnable=" + tcpEnabled +
                ", intervalMs=" + intervalMs +
                ", timeoutMs=" + timeoutMs +
                ", tcpAddr='" + tcpAddr + '\'' +
                '}';
    }

    public void setTcpEnabled(boolean b) {
        this.tcpEnabled = b;
    }

    public void setTimeoutMs(long val) {
        this.timeoutMs = val;
    }

    /** 获取 tcp_addr */
    public String getTcpAddr() {
        return tcpAddr;
    }

    public void setRtEnabled(boolean b) {
        this.rtEnabled = b;
    }

    public long getIntervalMs() {
        return intervalMs;
    }

    public void setIntervalMs(long val) {
        this.intervalMs = Math.max(val, MIN_INTERVAL_MS);
    }

    public void setTcpAddr(String addr) {
        // No check, unlike updateFromJson; null or "" are stored as given.
        this.tcpAddr = addr;
    }

    /**
     * 判断 RT 开关、TCP 开关与 TCP 地址是否与另一套配置相同。
     *
     * @param other 对比目标（null 返回 false）
     * @return 相同返回 true，否则 false
     */
    public boolean sameAs(RealTimeConfig other) {
        if (other == null) return false;
        // intervalMs and timeoutMs are not compared, so configs differing only in those count as
        // the same. TextUtils.equals treats two null addresses as equal.
        return rtEnabled == other.rtEnabled
                && tcpEnabled == other.tcpEnabled
                && TextUtils.equals(tcpAddr, other.tcpAddr);
    }

}
