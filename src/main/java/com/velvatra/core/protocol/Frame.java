/*
 * Keeps both the frame's logical type and how it travelled. The constructor assumes the frame went
 * unchanged, and FrameCodec overwrites wireType and wireBodyLength after it writes or reads one.
 */
package com.velvatra.core.protocol;

/**
 * One frame of the TCP channel (README, "TCP frame"): a logical type (1 heartbeat, 2 JSON data)
 * and its body. FrameCodec records how it went over the wire: type 3 is a gzip body of type 2.
 */
public class Frame {

    public static final byte TYPE_HEARTBEAT = 1;
    public static final byte TYPE_DATA = 2;
    public static final byte TYPE_GZIP = 3;

    public final byte logicalType;
    public final byte[] body;
    public byte wireType;
    public int wireBodyLength;

    public Frame(byte logicalType, byte[] body) {
        this.logicalType = logicalType;
        this.body = body;
        this.wireType = logicalType;
        // A null body counts as length 0.
        this.wireBodyLength = body != null ? body.length : 0;
    }

    public static Frame heartbeat() {
        // A heartbeat has an empty body, so on the wire it is 5 bytes: the type byte and a zero
        // length.
        return new Frame(TYPE_HEARTBEAT, new byte[0]);
    }

    public boolean isHeartbeat() {
        return logicalType == TYPE_HEARTBEAT;
    }

    public byte getLogicalType() {
        return logicalType;
    }

    public byte[] getBody() {
        return body;
    }

    public byte getWireType() {
        return wireType;
    }

    public int getWireBodyLength() {
        return wireBodyLength;
    }
}
