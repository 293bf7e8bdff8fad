package com.velvatra.core.api;

/**
 * How a mediation adapter reports an ad's load and show back to the SDK.
 */
public interface MCAdapterListener {
}
