/*
 * A small stand-in for the application server's buffer management, which lies outside the
 * ORB: a wrapper of a java.nio.ByteBuffer.
 */
package com.ibm.wsspi.buffermgmt;

public class WsByteBuffer {

    private final java.nio.ByteBuffer buf;

    public WsByteBuffer(java.nio.ByteBuffer buf) {
        this.buf = buf;
    }

    public java.nio.ByteBuffer getWrappedByteBuffer() {
        return buf;
    }
}
