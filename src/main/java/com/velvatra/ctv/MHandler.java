/*
 * Keeps two static slots, one filled by the plug-in and one by the core, so each side can find the
 * other's listener without holding a direct reference.
 */
package com.velvatra.ctv;

/**
 * Where the plug-in and the core meet: a plug-in sets its listener here, and the core registers
 * its callback (by reflection, PluginBridge.registerProxy) for the plug-in's answers.
 */
public class MHandler {

    public static volatile PluginListener pluginListener;
    /**
     * Volatile like pluginListener, so a value set on one thread is seen on the others; both slots
     * stay null until they are set.
     */
    public static volatile PluginListener coreCallback;

    public static PluginListener getPluginListener() {
        return pluginListener;
    }

    public static void setPluginListener(PluginListener listener) {
        pluginListener = listener;
    }

    public static void registerCallback(PluginListener callback) {
        coreCallback = callback;
    }

    public static PluginListener getCoreCallback() {
        return coreCallback;
    }
}
