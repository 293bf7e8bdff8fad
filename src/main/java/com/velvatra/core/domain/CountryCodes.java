/*
 * Shared country-code list, null until assigned, read once when DomainManager is constructed.
 */
package com.velvatra.core.domain;

public class CountryCodes {
    public static volatile String[] SUPPORTED_COUNTRIES = null;
}
