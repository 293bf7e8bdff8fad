package com.velvatra.core.api;

/**
 * Set by the app through VELVATRA and kept in CoreConfig; no SDK code reads its contents.
 */
public class MCDebuggerConfig {
}
