/*
 * Holds fixed names that the plug-in bridge resolves by reflection, and maps mediation ids to
 * adapter class names.
 */
package com.velvatra.core.ad;

/**
 * Fixed names: the plug-in bridge's reflection targets and the adapter class of each mediation id.
 */
public class Constants {

    /** The mediation id of the MAX adapter. */
    public static final int MEDIATION_MAX = 1;

    /**
     * Class, method and key names looked up at runtime; a rename on either side must change these
     * strings too.
     */
    public static class Plugin {
        public static final String HANDLER_CLASS = "com.velvatra.ctv.MHandler";
        public static final String LISTENER_CLASS = "com.velvatra.ctv.PluginListener";
        public static final String REGISTER_METHOD = "registerCallback";
        public static final String CALLBACK_METHOD = "onEvent";
        public static final String SDK_VERSION_KEY = "sdk_ver";
        public static final String EXTRA_KEY = "extra";
    }

    /** The adapter class of a mediation id, or null for an id with none. */
    public static String getAdapterClassName(int mediationId) {
        // Only MEDIATION_MAX (1) has an adapter class; any other id, e.g. 2, gives null.
        switch (mediationId) {
            case MEDIATION_MAX:
                return "com.velvatra.adapter.max.MaxMediationAdapter";
            default:
                return null;
        }
    }
}
