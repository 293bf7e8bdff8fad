package com.velvatra.core.model;

import org.json.JSONObject;

public class TimedReport extends ReportItem {

    public int tkType;
    public long sdkTime;
    public AdEvent report;

    /**
     * tkType is passed as the tracking type, and the sdk_time field carries sdkTime. A null
     * build result is returned unchanged.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = report.buildReport(tkType);

        if (null != jsonObject) {
            try {
                jsonObject.put("sdk_time", sdkTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return jsonObject ;
    }

}
