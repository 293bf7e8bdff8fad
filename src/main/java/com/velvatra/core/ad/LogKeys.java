/*
 * Action words for the ad call log, one for each kind of public ad call.
 */
package com.velvatra.core.ad;

/**
 * The words of the ad call log (AdLogger).
 */
public class LogKeys {

    /**
     * Plain strings written to the log exactly as they stand.
     */
    public static class Action {
        public static final String CALLED = "called";
        public static final String LOAD = "load";
        public static final String SHOW = "show";
        public static final String SHOW_IN_VIEW = "show in view";
        public static final String IS_READY = "isReady";
        public static final String GET_STATUS = "getStatus";
        public static final String REGISTER_VIEWS = "registerViews";
    }
}
