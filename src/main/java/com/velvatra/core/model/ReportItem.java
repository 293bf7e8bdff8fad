/*
 * A base type for records that serialize themselves; subclasses supply toJson.
 */
package com.velvatra.core.model;

import org.json.JSONObject;

/**
 * Something that is reported as one JSON record.
 */
public abstract class ReportItem {

    public abstract JSONObject toJson();
}
