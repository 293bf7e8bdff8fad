/*
 * Each record gets a random UUID as its id and its creation time when it is constructed; describe
 * renders all three fields for logs.
 */
package com.velvatra.core.record;

import java.util.UUID;

/**
 * A tracking event as stored until it is uploaded: its JSON content.
 */
public class EventRecord {

    public String id = UUID.randomUUID().toString();
    public String content;
    public long createTime = System.currentTimeMillis();

    public String describe() {
        return "{id=" + id + ", createTime=" + createTime + ", content=" + content + "}";
    }
}
