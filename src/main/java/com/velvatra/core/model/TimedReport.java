package com.velvatra.core.model;

import org.json.JSONObject;

public class TimedReport extends ReportItem {

    public int sdkTime;
    public long sdkTime2;
    public AdEvent report;

    /**
     * sdkTime is passed as the tracking type, and the sdk_time field carries sdkTime2. A null
     * build result is returned unchanged.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = report.buildReport(sdkTime);

        if (null != jsonObject) {
            try {
                jsonObject.put("sdk_time", sdkTime2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return jsonObject ;
    }

}
