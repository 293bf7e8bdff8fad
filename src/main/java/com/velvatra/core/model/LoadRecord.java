/*
 * Count-and-time record that round-trips through a JSON string using fromJson and toString.
 */
package com.velvatra.core.model;

import org.json.JSONObject;

public class LoadRecord {
    public int number;
    public long loadTime;

    /**
     * Null or malformed input throws inside the try and is swallowed, so the fields keep their
     * previous values. Missing keys become 0 through optInt and optLong.
     */
    public void fromJson(String jsonStr) {
        try {
            JSONObject obj = new JSONObject(jsonStr);
            number = obj.optInt("number");
            loadTime = obj.optLong("loadTime");
        } catch (Exception ex) {

        }
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try{
            jsonObject.put("number", number);
            jsonObject.put("loadTime", loadTime);
        }catch (Exception ex) {

        }

        return jsonObject.toString();
    }
}
