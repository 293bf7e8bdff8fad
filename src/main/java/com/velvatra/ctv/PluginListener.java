/*
 * Receives each core event as an int type with a map of named parameters.
 */
package com.velvatra.ctv;

import java.util.Map;

/**
 * The plug-in side of the bridge: the core sends its events here, and the plug-in answers through
 * the listener the core registered with MHandler.
 */
public interface PluginListener {
    void onEvent(int type, Map<String, Object> params);
}
