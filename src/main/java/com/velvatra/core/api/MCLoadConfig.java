package com.velvatra.core.api;

/**
 * The load settings of an ad; no SDK code reads its contents.
 */
public class MCLoadConfig {
}
