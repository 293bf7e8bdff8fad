/*
 * Factory that returns a fresh, empty defaults object on each call.
 */
package com.velvatra.core.config;

/**
 * The defaults that the built-in local strategy carries; it has no settings of its own yet.
 */
public class StrategyDefaults {

    public static StrategyDefaults createDefaults() {
        return new StrategyDefaults();
    }
}
