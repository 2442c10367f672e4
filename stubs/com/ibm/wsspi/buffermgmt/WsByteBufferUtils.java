/*
 * A small stand-in for the application server's buffer management, which lies outside the
 * ORB: copies the contents of buffers into one array.
 */
package com.ibm.wsspi.buffermgmt;

import java.io.ByteArrayOutputStream;

public final class WsByteBufferUtils {

    private WsByteBufferUtils() {
    }

    /**
     * The remaining bytes of each buffer, in order; the buffers' positions are left as they are.
     */
    public static byte[] asByteArray(WsByteBuffer[] bufs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (WsByteBuffer b : bufs) {
            java.nio.ByteBuffer bb = b.getWrappedByteBuffer().duplicate();
            byte[] part = new byte[bb.remaining()];
            bb.get(part);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
