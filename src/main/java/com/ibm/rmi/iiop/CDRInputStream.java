package com.ibm.rmi.iiop;

import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.rmi.util.Interop;

/**
 * Reads CDR from a byte array. Index 0 is the start of the buffer (a GIOP message or an
 * encapsulation) and alignment is relative to it; the data is big-endian until setEndian or
 * consumeEndian says otherwise.
 */
public class CDRInputStream extends CDRReader {

    /* Settings used when the ORB is not one of ours. */
    private static final Interop DEFAULT_INTEROP = new Interop(System.getProperties());

    private byte[] buf;
    private int size;
    private int index;
    private final Connection conn;

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size) {
        this(orb, buf, size, null);
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, Connection conn) {
        this.orb = orb;
        this.buf = buf;
        this.size = size;
        this.conn = conn;
    }

    public int mark() {
        return index;
    }

    public void reset(int index) {
        this.index = index;
    }

    public int get_offset() {
        return index;
    }

    public int getSize() {
        return size;
    }

    public boolean isAtEnd() {
        return index >= size;
    }

    public Interop getInterop() {
        return orb instanceof ORB ? ((ORB) orb).getInterop() : DEFAULT_INTEROP;
    }

    /**
     * Moves the read position up to the boundary of the aligner, or to n without one.
     */
    public void toAlign(Aligner aligner, int n) {
        int boundary = aligner == null ? n : aligner.boundary();
        index += (boundary - index % boundary) % boundary;
    }

    public void skip(int n) {
        index += n;
    }

    public int getBufferStart() {
        return 0;
    }

    public int getBufferIndex() {
        return index;
    }

    public void closeBuffer() {
        buf = null;
        size = 0;
    }

    public Connection getConnection() {
        return conn;
    }

    public byte fast_read_byte() {
        return buf[index++];
    }

    public void setEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    protected int getCurrentRemaining() {
        return size - index;
    }

    protected int checkSize(int nLen) {
        return availableData(1, nLen, 1);
    }

    public byte read_octet() {
        alignAndCheck(1, 1);
        return buf[index++];
    }

    public short read_short() {
        alignAndCheck(2, 2);
        return (short) readBytes(2);
    }

    public int read_long() {
        alignAndCheck(4, 4);
        return (int) readBytes(4);
    }

    public long read_longlong() {
        alignAndCheck(8, 8);
        return readBytes(8);
    }

    public void read_octet_array(byte[] b, int offset, int length) {
        while (length > 0) {
            int n = alignAndCheck(1, length);
            System.arraycopy(buf, index, b, offset, n);
            index += n;
            offset += n;
            length -= n;
        }
    }

    /*
     * Assembles n octets in the byte order of the stream.
     */
    private long readBytes(int n) {
        long value = 0;
        for (int i = 0; i < n; i++) {
            long octet = buf[index++] & 0xffL;
            value |= littleEndian ? octet << (8 * i) : octet << (8 * (n - 1 - i));
        }
        return value;
    }
}
