package com.velvatra.core.record;

/**
 * An ad request as stored until it is uploaded; it is kept in its own table.
 */
public class RequestRecord extends EventRecord {
}
