/*
 * Carries an error code and message to the app's listeners. BaseAdapter builds one for a missing
 * placement, a failed strategy request, a waterfall with no fill, a show with no ready ad, or a
 * failed display.
 */
package com.velvatra.core.api;

import com.velvatra.core.report.ErrorCodes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Why an ad did not load or show; for a waterfall that failed, the error of each unit, keyed by
 * its unit id in the order they were tried.
 */
public class MCError {

    /**
     * The codes reuse the report codes of ErrorCodes, so the code the app sees matches the reason
     * code tracked for a failed load.
     */
    public static final int PLACEMENT_NOT_FOUND = ErrorCodes.ERROR_NEG_1000;
    public static final int NO_FILL = ErrorCodes.ERROR_NEG_1001;
    public static final int NO_ADAPTER = ErrorCodes.ERROR_NEG_1002;
    public static final int NO_STRATEGY = ErrorCodes.ERROR_NEG_1003;
    public static final int NOT_READY = ErrorCodes.ERROR_NEG_1004;
    public static final int DISPLAY_FAILED = ErrorCodes.ERROR_NEG_1005;

    public final int code;
    public final String message;
    public final Map<String, MCAdapterError> adapterErrorMap;

    public MCError(int code, String message) {
        // Starts with an empty insertion-ordered map, so unit errors added later keep the order
        // they were added in.
        this(code, message, new LinkedHashMap<String, MCAdapterError>());
    }

    public MCError(int code, String message, Map<String, MCAdapterError> adapterErrorMap) {
        this.code = code;
        this.message = message;
        this.adapterErrorMap = adapterErrorMap;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, MCAdapterError> getAdapterErrorMap() {
        return adapterErrorMap;
    }

    @Override
    public String toString() {
        return "MCError{" + code + ", " + message + ", " + adapterErrorMap + "}";
    }
}
