/*
 * Holds the tracking state of one ad request (ids, prices, scores, timestamps, init outcome, bid
 * and reward results) and turns it into a JSON report for a numeric tracking type. buildReport
 * starts from the parent's JSON. Each put* helper then checks tkType against its own list of cases
 * and adds its group of fields. A final switch adds fields for a single type. The metrics and
 * order sections read shared counters from the AdMetricsManager singleton, so their values reflect
 * global state at the moment of the call. Failures inside the helpers are swallowed, and the
 * report keeps whatever fields were already written.
 */
package com.velvatra.core.model;

import android.text.TextUtils;

import com.velvatra.core.log.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * Cloneable is needed for the super.clone call in copy; without it clone throws and copy falls
 * back to returning this.
 */
public class AdTrackingInfo extends AdEvent implements Cloneable {

    /**
     * Values for status. Status starts at STATE_INIT and is written into the report only for
     * tracking type 2.
     */
    public static final int STATE_INIT   = 0;
    public static final int STATE_LOADED = 1;
    public static final int STATE_FAILED = 2;

    public static final String TAG = "AdTrackingInfo";
    public String requestId;
    public String placementId;
    public int status = STATE_INIT;
    public String placementKey;
    public int failCount;
    public int retryTimes;
    public int dataLevel;
    public int priority;
    public int rank;
    public long timeoutTs;
    public String srvPrice;
    public String srvPriceCny;
    public double ecpm;
    public Map<String, Object> extras;
    public double priceFactor;
    public double srvPriceUsd;
    public Map<String, Object> extraParams;
    public long loadTs;
    public int errorCode;
    public String trackingNote;
    public RewardResult rewardResult;
    public boolean load;
    public int reasonCode;
    public int anrNum;
    public int dynScore;
    public int staticScore;
    public String estCmpPrice;
    public String priceCpId;
    public boolean enabled;
    public BidResult winResult;
    public BidResult lossResult;
    public int bidPriceType;
    public String sdkApiPrice;
    public long bidTs;
    public long readyTs;
    /**
     * Int flag read by isLoaded as "equals 1" and set to 1 by markLoaded; no method here sets it
     * back to 0.
     */
    public int loaded;
    public int orderCount;
    public double orderAmount;
    public long impressionTs;
    public long adStartTs;
    public long adCloseTs;
    public long sessionTs;
    public long appEnterTs;
    public long appExitTs;
    public long loadTime;
    public int appDurScene;
    public long sessionStartTs;
    public int initType;
    public int initResult;
    public int initErrCode;
    public String initErrMsg;
    /**
     * Kept as a string so it can be reported as is. The int overload of setStrategySource stores
     * String.valueOf(source), so 2 becomes "2".
     */
    public String strategySource = "1";
    public int anrHitType;
    /**
     * A null value is reported as "2" by putFirstLaunchData.
     */
    public String firstLaunchReq;
    public int sessionCount = 0;

    /**
     * JSONObject.put(String, double) throws for NaN or infinite values, so these are reported as
     * 0.0 instead. Any other failure, such as a null json, is swallowed so the caller keeps
     * building the report.
     */
    public static void putDouble(JSONObject json, String key, double value) {
        try {
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                value = 0.0;
            }
            json.put(key, value);
        } catch (Throwable ignored) {}
    }

    public void setPlacementId(String plId) {
        this.placementId = plId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setPlacementKey(String plKey) {
        this.placementKey = plKey;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getDataLevel() {
        return dataLevel;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }

    public boolean isLoaded() {
        return loaded == 1;
    }

    public void setStaticScore(int staticScore) {
        this.staticScore = staticScore;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setStrategySource(int source) {
        this.strategySource = String.valueOf(source);
    }

    public boolean isLoad() {
        return load;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void markLoaded() {
        this.loaded = 1;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDataLevel(int dataLevel) {
        this.dataLevel = dataLevel;
    }

    /**
     * super.clone already copies every field, including these four references, so the copy shares
     * the extras map and the result objects with the original, and changes to them show in both.
     * If cloning fails, the same instance is returned rather than a copy.
     */
    public AdTrackingInfo copy() {
        try {
            AdTrackingInfo newInfo = (AdTrackingInfo) super.clone();
            newInfo.extras = extras;
            newInfo.rewardResult = rewardResult;
            newInfo.winResult = winResult;
            newInfo.lossResult = lossResult;
            return newInfo;
        } catch (Throwable ignored) {
            return this;
        }
    }

    public long getAdCloseTs() {
        return adCloseTs;
    }

    public long getSessionStartTs() {
        return sessionStartTs;
    }

    public long getAdStartTs() {
        return adStartTs;
    }

    public long getImpressionTs() {
        return impressionTs;
    }

    public long getLoadTs() {
        return loadTs;
    }

    public int getAnrHitType() {
        return anrHitType;
    }

    public int getAnrNum() {
        return anrNum;
    }

    public int getAppDurScene() {
        return appDurScene;
    }

    public long getAppEnterTs() {
        return appEnterTs;
    }

    public long getAppExitTs() {
        return appExitTs;
    }

    public int getBidPriceType() {
        return bidPriceType;
    }

    public double getEcpm() {
        return ecpm;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public double getSrvPriceUsd() {
        return srvPriceUsd;
    }

    public int getDynScore() {
        return dynScore;
    }

    public void setAdCloseTs(long adCloseTs) {
        this.adCloseTs = adCloseTs;
    }

    public void setSessionStartTs(long sessionStartTs) {
        this.sessionStartTs = sessionStartTs;
    }

    public String getEstCmpPrice() {
        return estCmpPrice;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    public void setSrvPriceUsd(double srvPriceUsd) {
        this.srvPriceUsd = srvPriceUsd;
    }

    public void setAdStartTs(long adStartTs) {
        this.adStartTs = adStartTs;
    }

    public double getPriceFactor() {
        return priceFactor;
    }

    public void setImpressionTs(long impressionTs) {
        this.impressionTs = impressionTs;
    }

    public void setPriceFactor(double priceFactor) {
        this.priceFactor = priceFactor;
    }

    public long getBidTs() {
        return bidTs;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public void setLoadTs(long loadTs) {
        this.loadTs = loadTs;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setAppEnterTs(long appEnterTs) {
        this.appEnterTs = appEnterTs;
    }

    public long getReadyTs() {
        return readyTs;
    }

    public void setAppExitTs(long appExitTs) {
        this.appExitTs = appExitTs;
    }

    public String getFirstLaunchReq() {
        return firstLaunchReq;
    }

    public void setBidTs(long bidTs) {
        this.bidTs = bidTs;
    }

    public long getSessionTs() {
        return sessionTs;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public void setReadyTs(long readyTs) {
        this.readyTs = readyTs;
    }

    public int getStatus() {
        return status;
    }

    public void setSessionTs(long sessionTs) {
        this.sessionTs = sessionTs;
    }

    public long getTimeoutTs() {
        return timeoutTs;
    }

    public void setTimeoutTs(long timeoutTs) {
        this.timeoutTs = timeoutTs;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public String getSdkApiPrice() {
        return sdkApiPrice;
    }

    public void setEstCmpPrice(String estCmpPrice) {
        this.estCmpPrice = estCmpPrice;
    }

    public String getTrackingNote() {
        return trackingNote;
    }

    public void setFirstLaunchReq(String firstLaunchReq) {
        this.firstLaunchReq = firstLaunchReq;
    }

    /**
     * Helper order only affects key order; no helper reads what another wrote. If the parent
     * returns null, each helper returns at once, the first put in the switch throws, the outer
     * catch swallows it, and null is returned.
     */
    @Override
    public JSONObject buildReport(int tkType) {

        JSONObject json = super.buildReport(tkType);

        try {
            putBidData(json, tkType);
            putPriceCpData(json, tkType);
            putAnrData(json, tkType);
            putRequestId(json, tkType);
            putFirstLaunchData(json, tkType);
            putDriveMetrics(json, tkType);
            // extra fields that depend on the tracking type
            switch (tkType) {
                case 2:
                    json.put("status", status);
                    // For type 2, loadTime is reported under the key filledtime.
                    json.put("filledtime", loadTime);
                    break;
                case 10:
                    json.put("isload", load ? 1 : 0);
                    json.put("reason", reasonCode);
                    break;
                case 17:
                    // The nested try means init_d is still attached even if one of its puts fails.
                    // A null initErrMsg leaves error_msg out, because JSONObject.put with a null
                    // value removes the key.
                    JSONObject initJson = new JSONObject();
                    try {
                        initJson.put("type", initType);
                        initJson.put("result", initResult);
                        initJson.put("err_code", initErrCode);
                        initJson.put("error_msg", initErrMsg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    json.put("init_d", initJson);
                    break;
                case 12:
                    // Type 12 reports the same loadTime value under both loadtime and filledtime.
                    json.put("loadtime", loadTime);
                    json.put("filledtime", loadTime);
                    json.put("reason", reasonCode);
                    break;
                case 25:
                    // With no reward result, the key is left out of the report rather than written
                    // as null.
                    if (null != rewardResult) {
                        json.put("reward_d", rewardResult.toJson());
                    }
                    break;
                case 22:
                    if (null != winResult) {
                        json.put("win_d", winResult.toJson());
                    }
                    break;
                case 23:
                    if (null != lossResult) {
                        json.put("loss_d", lossResult.toJson());
                    }
                    break;
                // After adding the ad times, case 30 falls through into default, which only
                // breaks.
                case 30:
                    putAdTimes(json);
                default:
                    break;
                case 29:
                    putAppDuration(json);
                    break;
                case 28:
                    putOrderData(json);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return json;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setInitErrMsg(String msg) {
        this.initErrMsg = msg;
    }

    public void setAnrHitType(int hitType) {
        this.anrHitType = hitType;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSrvPrice() {
        return srvPrice;
    }

    public void setAnrNum(int anrNum) {
        this.anrNum = anrNum;
    }

    public void setPriceCpId(String priceCpId) {
        this.priceCpId = priceCpId;
    }

    public String getSrvPriceCny() {
        return srvPriceCny;
    }

    public void setSdkApiPrice(String sdkApiPrice) {
        this.sdkApiPrice = sdkApiPrice;
    }

    public void setAppDurScene(int scene) {
        this.appDurScene = scene;
    }

    public int getStaticScore() {
        return staticScore;
    }

    public void setTrackingNote(String note) {
        this.trackingNote = note;
    }

    public void setBidPriceType(int bidPriceType) {
        this.bidPriceType = bidPriceType;
    }

    public String getStrategySource() {
        return strategySource;
    }

    public void setDynScore(int dynScore) {
        this.dynScore = dynScore;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setSrvPrice(String srvPrice) {
        this.srvPrice = srvPrice;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getRank() {
        return rank;
    }

    public void setSrvPriceCny(String srvPriceCny) {
        this.srvPriceCny = srvPriceCny;
    }

    public void setInitErrCode(int errCode) {
        this.initErrCode = errCode;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setStrategySource(String strategySource) {
        this.strategySource = strategySource;
    }

    public void setInitResult(int result) {
        this.initResult = result;
    }

    public String getPlacementKey() {
        return placementKey;
    }

    public void setLossResult(BidResult lossResult) {
        this.lossResult = lossResult;
    }

    public void setRewardResult(RewardResult rewardResult) {
        this.rewardResult = rewardResult;
    }

    public void setWinResult(BidResult winResult) {
        this.winResult = winResult;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExtraParams(Map<String, Object> extraParams) {
        this.extraParams = extraParams;
    }

    public void setInitType(int type) {
        this.initType = type;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * Adds the four ANR and score fields only for the listed types; any other type leaves json
     * untouched.
     */
    public final void putAnrData(JSONObject json, int tkType) {

        if (null == json) return;

        switch (tkType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 22:
            case 23:
                try {
                    json.put("anr_num", anrNum);
                    json.put("dyn_score", dynScore);
                    json.put("static_score", staticScore);
                    json.put("anr_hit_type", anrHitType);
                } catch (Throwable ignored) {
                }
                break;
        }
    }

    /**
     * A null priceCpId removes or leaves out price_cp_id, per JSONObject.put semantics.
     */
    public final void putPriceCpData(JSONObject json, int tkType) {

        if (null == json) return;

        switch (tkType) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 13:
            case 22:
            case 23:
            case 25:
                try {
                    json.put("price_cp_id", priceCpId);
                } catch (Throwable ignored) {
                }
                break;
        }
    }

    public final void putDriveMetrics(JSONObject json, int tkType) {
        if (null == json) return;

        // Only the listed types get metrics. Any other type returns here, before the metrics
        // singleton is touched.
        switch (tkType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 16:
            case 21:
            case 22:
            case 23:
            case 28:
            case 29:
            case 30:
                break;
            default:
                return;
        }

        try {
            com.velvatra.core.metrics.AdMetricsManager metricsManager =
                    com.velvatra.core.metrics.AdMetricsManager.getInstance();

            String plId = getAdPlacementId();
            Logger.debug("AdTrackingInfo", "setDataByDriveMetrics: plId=" + plId + ", adType=" + getAdType());

            String adType = getAdType();

            // Metrics keys are namespaced, for example placement id "p1" becomes "placement:p1". A
            // null id or ad type skips that whole section, but the app section below is still
            // written.
            String plKey = (plId != null) ? "placement:" + plId : null;
            String formatKey = (adType != null) ? "format:" + adType : null;

            com.velvatra.core.metrics.AdMetricsManager.MetricsSnapshot appTotal =
                    metricsManager.getMetrics("app");
            // The app-wide session count is the divisor for the per-session averages of all three
            // sections.
            double completedSessionCount = appTotal.sessionCount;

            if (plKey != null) {
                com.velvatra.core.metrics.AdMetricsManager.MetricsSnapshot plTotal =
                        metricsManager.getMetrics(plKey);
                com.velvatra.core.metrics.AdMetricsManager.MetricsSnapshot plSession =
                        metricsManager.getSessionMetrics(plKey);

                putDouble(json, "pl_imp_cnt_total", plTotal.impressionCount);
                putDouble(json, "pl_rev_total", plTotal.revenue);
                // eCPM is reported only when there is at least one impression, so a
                // zero-impression snapshot never sends an eCPM value.
                if (plTotal.impressionCount > 0) putDouble(json, "pl_ecpm_total", plTotal.ecpmTotal);

                putDouble(json, "pl_imp_cnt_sess", plSession.impressionCount);
                putDouble(json, "pl_rev_sess", plSession.revenue);
                if (plSession.impressionCount > 0) putDouble(json, "pl_ecpm_avg_sess", plSession.ecpmTotal);

                // Averages over the sessions before the latest one, by removing the latest
                // session's share. For example, 30 total impressions, 6 in the latest session and
                // 5 sessions give (30 - 6) / 4 = 6.0. With one session or none, the result is 0,
                // which avoids dividing by zero. The double divisor keeps fractions.
                double perSessImp = completedSessionCount > 1
                        ? (plTotal.impressionCount - plTotal.lastSessionImpCount) / (completedSessionCount - 1)
                        : 0;
                double perSessRev = completedSessionCount > 1
                        ? (plTotal.revenue - plTotal.lastSessionRevenue) / (completedSessionCount - 1)
                        : 0;
                putDouble(json, "pl_imp_cnt_avg_per_sess", perSessImp);
                putDouble(json, "pl_rev_avg_per_sess", perSessRev);

                if (plTotal.impressionCount > 0) putDouble(json, "pl_first_imp_ecpm", plTotal.firstImpEcpm);
            }

            if (formatKey != null) {
                com.velvatra.core.metrics.AdMetricsManager.MetricsSnapshot atTotal =
                        metricsManager.getMetrics(formatKey);
                com.velvatra.core.metrics.AdMetricsManager.MetricsSnapshot atSession =
                        metricsManager.getSessionMetrics(formatKey);

                putDouble(json, "ad_type_imp_cnt_total", atTotal.impressionCount);
                putDouble(json, "ad_type_rev_total", atTotal.revenue);
                if (atTotal.impressionCount > 0) putDouble(json, "ad_type_ecpm_total", atTotal.ecpmTotal);

                putDouble(json, "ad_type_imp_cnt_sess", atSession.impressionCount);
                putDouble(json, "ad_type_rev_sess", atSession.revenue);
                if (atSession.impressionCount > 0) putDouble(json, "ad_type_ecpm_avg_sess", atSession.ecpmTotal);

                double atPerSessImp = completedSessionCount > 1
                        ? (atTotal.impressionCount - atTotal.lastSessionImpCount) / (completedSessionCount - 1)
                        : 0;
                double atPerSessRev = completedSessionCount > 1
                        ? (atTotal.revenue - atTotal.lastSessionRevenue) / (completedSessionCount - 1)
                        : 0;
                putDouble(json, "ad_type_imp_cnt_avg_per_sess", atPerSessImp);
                putDouble(json, "ad_type_rev_avg_per_sess", atPerSessRev);

                if (atTotal.impressionCount > 0) putDouble(json, "ad_type_first_imp_ecpm", atTotal.firstImpEcpm);
            }

            // The app section is written whether or not the placement and format sections were.
            com.velvatra.core.metrics.AdMetricsManager.MetricsSnapshot appSession =
                    metricsManager.getSessionMetrics("app");

            putDouble(json, "app_imp_cnt_total", appTotal.impressionCount);
            putDouble(json, "app_rev_total", appTotal.revenue);
            if (appTotal.impressionCount > 0) putDouble(json, "app_ecpm_total", appTotal.ecpmTotal);

            putDouble(json, "app_imp_cnt_sess", appSession.impressionCount);
            putDouble(json, "app_rev_sess", appSession.revenue);
            if (appSession.impressionCount > 0) putDouble(json, "app_ecpm_avg_sess", appSession.ecpmTotal);

            // The raw session count is reported, not the count minus one that the averages divide
            // by.
            putDouble(json, "app_sess_cnt_total", appTotal.sessionCount);

            double appPerSessImp = completedSessionCount > 1
                    ? (appTotal.impressionCount - appTotal.lastSessionImpCount) / (completedSessionCount - 1)
                    : 0;
            double appPerSessRev = completedSessionCount > 1
                    ? (appTotal.revenue - appTotal.lastSessionRevenue) / (completedSessionCount - 1)
                    : 0;
            putDouble(json, "app_imp_cnt_avg_per_sess", appPerSessImp);
            putDouble(json, "app_rev_avg_per_sess", appPerSessRev);

            if (appTotal.impressionCount > 0) putDouble(json, "app_first_imp_ecpm", appTotal.firstImpEcpm);

        } catch (Throwable t) {
        }
    }

    /**
     * Its type list differs from the other helpers, for example types 8 and 9 get no first-launch
     * fields.
     */
    public final void putFirstLaunchData(JSONObject json, int tkType) {

        if (null == json) return;

        switch (tkType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 10:
            case 12:
            case 13:
            case 22:
            case 23:
                try {
                    // An unset firstLaunchReq is reported as "2", the same value as the field's
                    // documented default.
                    String firstLaunchStr = (firstLaunchReq != null) ? firstLaunchReq : "2";
                    json.put("is_first_launch_req", firstLaunchStr);
                    json.put("strategy_source", strategySource);
                    Logger.debug("AdTrackingInfo", "setDataByFirstLaunchReq: tkType=" + tkType
                            + ", is_first_launch_req=" + firstLaunchStr
                            + ", strategy_source=" + strategySource);
                } catch (Throwable t) {
                }
                break;
        }
    }

    /**
     * A null or empty requestId writes nothing for any type.
     */
    public final void putRequestId(JSONObject json, int tkType) {

        if (null == json || TextUtils.isEmpty(requestId)) return;

        switch (tkType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 22:
            case 23:
            case 25:
                try {
                    json.put("request_id_from_format", requestId);
                } catch (Throwable ignored) {
                }
                break;
        }
    }

    /**
     * Null price strings remove or leave out their keys, so only set prices show up in the report.
     */
    public final void putBidData(JSONObject json, int tkType) {

        if (null == json) return;

        switch (tkType) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 13:
            case 22:
            case 23:
            case 25:
                try {
                    json.put("bidprice_type", bidPriceType);
                    json.put("est_cmp_price", estCmpPrice);
                    json.put("sdk_api_price", sdkApiPrice);
                    json.put("srv_price", srvPrice);
                    json.put("srv_price_cny", srvPriceCny);
                } catch (Throwable ignored) {
                }
                break;
        }
    }

    /**
     * Pairs this event's own order count and amount with the app-wide totals from the metrics
     * singleton. Counts are written as strings, and amounts as numbers through putDouble.
     */
    public void putOrderData(JSONObject json) {

        if (null == json) {
            return;
        }

        try {
            com.velvatra.core.metrics.AdMetricsManager metricsManager =
                    com.velvatra.core.metrics.AdMetricsManager.getInstance();

            long appOrderCountTotal;
            double appOrderAmountTotal;

            com.velvatra.core.metrics.AdMetricsManager.MetricsSnapshot appTotal =
                    metricsManager.getMetrics("app");
            // The count is narrowed to int before it is stored in the long, so a total outside int
            // range does not keep its value.
            appOrderCountTotal = (int) appTotal.orderCount;
            appOrderAmountTotal = appTotal.orderAmount;

            json.put("order_cnt_cur", String.valueOf(orderCount));
            json.put("order_cnt_total", String.valueOf(appOrderCountTotal));
            putDouble(json, "order_amt_cur", orderAmount);
            putDouble(json, "order_amt_total", appOrderAmountTotal);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The duration is set only when enter is set and exit comes after it. For example, enter 1000
     * and exit 4500 give 3500. A missing enter, or an exit at or before enter, gives 0, while the
     * raw timestamps are still reported.
     */
    public void putAppDuration(JSONObject json) {

        if (null == json) {
            return;
        }

        try {
            long appDurCur = 0;
            if (appEnterTs > 0 && appExitTs > appEnterTs) {
                appDurCur = appExitTs - appEnterTs;
            }

            json.put("app_dur_scene", appDurScene);
            json.put("app_enter_ts", appEnterTs);
            json.put("app_exit_ts", appExitTs);
            json.put("app_dur_cur", appDurCur);
        } catch (Throwable ignored) {
        }
    }

    /**
     * An unset close time counts as now. For example, start 2000, close 0 and now 9000 give a
     * close of 9000 and a show duration of 7000. A zero adStartTs or loadTs reports a duration of
     * 0 for that span.
     */
    public void putAdTimes(JSONObject json) {

        if (null == json) {
            return;
        }

        try {
            long startTs = adStartTs;
            long closeTs = adCloseTs <= 0 ? System.currentTimeMillis() : adCloseTs;
            long reqTs = loadTs;

            long adShowDur = startTs > 0 ? closeTs - startTs : 0;
            long adLoadToCloseDur = reqTs > 0 ? closeTs - reqTs : 0;

            json.put("ad_start_ts", startTs);
            json.put("ad_close_ts", closeTs);
            json.put("ad_show_dur", adShowDur);
            json.put("ad_load_to_close_dur", adLoadToCloseDur);
        } catch (Throwable ignored) {
        }
    }

}
