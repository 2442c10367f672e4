package com.ibm.rmi.util.buffer;

/**
 * A growable byte buffer.
 */
public class ByteBuffer {

    private byte[] data = new byte[256];
    private int length;

    public ByteBuffer() {
    }

    /**
     * Appends a byte.
     */
    public void put(byte b) {
        if (length == data.length) {
            byte[] bigger = new byte[data.length * 2];
            System.arraycopy(data, 0, bigger, 0, length);
            data = bigger;
        }
        data[length++] = b;
    }

    /**
     * Overwrites four bytes at the given offset with a big-endian int.
     */
    public void putInt(int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns a copy of the written bytes.
     */
    public byte[] getBytes() {
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }
}
