/*
 * Builds the plug-in's common fields by delegating to JsonBuilder.buildBaseObject with the
 * argument 0.
 */
package com.velvatra.core.util;

import com.velvatra.core.report.JsonBuilder;

import org.json.JSONObject;

/**
 * The common fields handed to the plug-in at its start.
 */
public class CommonInfo {

    public static JSONObject build() {
        return JsonBuilder.buildBaseObject(0);
    }
}
