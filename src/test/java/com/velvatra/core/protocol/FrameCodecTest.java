package com.velvatra.core.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The TCP frame: type byte, big-endian length, body; bodies of 1024 bytes or more go gzipped. */
public class FrameCodecTest {

    Frame roundTrip(Frame frame, int expectedWireType) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FrameCodec.write(out, frame);
        byte[] wire = out.toByteArray();
        assertEquals(expectedWireType, wire[0]);
        assertEquals(wire.length - 5, ((wire[1] & 0xff) << 24) | ((wire[2] & 0xff) << 16) | ((wire[3] & 0xff) << 8) | (wire[4] & 0xff));
        assertEquals(wire.length - 5, frame.getWireBodyLength());
        return FrameCodec.read(new ByteArrayInputStream(wire));
    }

    @Test
    public void framesSurviveTheWireWithAndWithoutGzip() throws Exception {
        byte[] small = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        Frame read = roundTrip(new Frame(Frame.TYPE_DATA, small), 2);
        assertArrayEquals(small, read.getBody());
        assertEquals(2, read.getLogicalType());

        byte[] large = new byte[4096];
        Arrays.fill(large, (byte) 'x');
        Frame big = new Frame(Frame.TYPE_DATA, large);
        read = roundTrip(big, 3);
        assertTrue(big.getWireBodyLength() < large.length);
        assertArrayEquals(large, read.getBody());
        assertEquals(2, read.getLogicalType());
        assertEquals(3, read.getWireType());

        read = roundTrip(Frame.heartbeat(), 1);
        assertTrue(read.isHeartbeat());
        assertEquals(0, read.getBody().length);
    }

    @Test(expected = java.io.IOException.class)
    public void aNegativeLengthIsRefused() throws Exception {
        FrameCodec.read(new ByteArrayInputStream(new byte[]{2, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}));
    }
}
