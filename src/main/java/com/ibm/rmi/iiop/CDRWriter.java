package com.ibm.rmi.iiop;

import com.ibm.rmi.util.buffer.ByteBuffer;

/**
 * Writes CDR, always big-endian, into a <code>ByteBuffer</code>. Alignment is relative to the
 * start of the buffer.
 */
public class CDRWriter {

    private final ByteBuffer buf;

    /** When set, the next write first aligns to an 8-byte boundary. */
    private boolean paddingPending;

    public CDRWriter() {
        this(new ByteBuffer());
    }

    public CDRWriter(ByteBuffer buf) {
        this.buf = buf;
    }

    public ByteBuffer getByteBuffer() {
        return buf;
    }

    public int get_offset() {
        return buf.getLength();
    }

    /**
     * Pads with zero bytes up to a multiple of <code>boundary</code>, after any pending padding.
     */
    private void align(int boundary) {
        if (paddingPending) {
            paddingPending = false;
            align(8);
        }
        while (buf.getLength() % boundary != 0) {
            buf.put((byte) 0);
        }
    }

    public void write_octet(byte value) {
        align(1);
        buf.put(value);
    }

    public void write_long(int value) {
        align(4);
        buf.put((byte) (value >>> 24));
        buf.put((byte) (value >>> 16));
        buf.put((byte) (value >>> 8));
        buf.put((byte) value);
    }

    public void write_ulong(int value) {
        write_long(value);
    }

    /**
     * Writes a string in ISO 8859-1: its length including the terminating null, the bytes, the null.
     */
    public void write_string(String value) {
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        write_ulong(bytes.length + 1);
        write_octet_array(bytes, 0, bytes.length);
        buf.put((byte) 0);
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        align(1);
        for (int i = offset; i < offset + length; i++) {
            buf.put(value[i]);
        }
    }

    /**
     * Writes a long and returns the handle by which <code>setPlaceHolderLong</code> sets it later.
     */
    public Object writePlaceHolderLong(int value) {
        align(4);
        Integer placeHolder = Integer.valueOf(buf.getLength());
        write_long(value);
        return placeHolder;
    }

    public void setPlaceHolderLong(Object placeHolder, int value) {
        buf.putInt(((Integer) placeHolder).intValue(), value);
    }

    /**
     * The next write first aligns to an 8-byte boundary.
     */
    public void setPaddingPending() {
        paddingPending = true;
    }
}
