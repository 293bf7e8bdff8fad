/*
 * write encodes a Frame onto the stream, compressing large data bodies, and read decodes one frame
 * back, inflating a gzip body into a data frame. Both record the wire type and the wire body
 * length on the frame, so callers can see what actually crossed the stream. Each call wraps the
 * given stream in a new DataOutputStream or DataInputStream, which adds no buffer of its own, so
 * frames can follow one another on the same stream.
 */
package com.velvatra.core.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes and reads frames: a type byte, the body length as a 4-byte big-endian int, the body.
 * Data bodies of GZIP_THRESHOLD bytes or more go gzipped as wire type 3.
 */
public class FrameCodec {

    public static final int GZIP_THRESHOLD = 1024;
    public static final int MAX_BODY = 16 * 1024 * 1024;

    public static void write(OutputStream out, Frame frame) throws IOException {
        byte[] body = frame.getBody() != null ? frame.getBody() : new byte[0];
        byte wireType = frame.getLogicalType();
        // Only data frames are compressed: a 2000-byte JSON body goes as type 3 with its gzip size
        // as the length, while a 1023-byte body or a heartbeat goes unchanged.
        if (wireType == Frame.TYPE_DATA && body.length >= GZIP_THRESHOLD) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            // The try block has already closed the gzip stream, which writes its trailer, so the
            // bytes taken here are complete.
            body = zipped.toByteArray();
            wireType = Frame.TYPE_GZIP;
        }
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(wireType);
        data.writeInt(body.length);
        data.write(body);
        data.flush();
        frame.wireType = wireType;
        frame.wireBodyLength = body.length;
    }

    public static Frame read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte wireType = data.readByte();
        int length = data.readInt();
        // The length is checked before the buffer is allocated, so a corrupt header can't ask for
        // more than MAX_BODY (16 MiB); a negative length is rejected too.
        if (length < 0 || length > MAX_BODY) {
            throw new IOException("bad frame length " + length);
        }
        byte[] body = new byte[length];
        // readFully blocks until the whole body has arrived and throws EOFException if the stream
        // ends first.
        data.readFully(body);
        Frame frame;
        if (wireType == Frame.TYPE_GZIP) {
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = gzip.read(buf)) > 0) out.write(buf, 0, n);
                // A gzip frame comes back with logical type 2, so callers handle it like any data
                // frame.
                frame = new Frame(Frame.TYPE_DATA, out.toByteArray());
            }
        } else {
            // Any other type byte, an unknown one included, passes through as the logical type.
            frame = new Frame(wireType, body);
        }
        frame.wireType = wireType;
        // wireBodyLength is the length read from the wire, which is the compressed size for type
        // 3, not the length of the body.
        frame.wireBodyLength = length;
        return frame;
    }
}
