package com.ibm.jtc.orb.nio;

/**
 * An alignment boundary of CDR data.
 */
public final class Aligner {

    public static final Aligner TWO = new Aligner(2);
    public static final Aligner EIGHT = new Aligner(8);

    private final int boundary;

    private Aligner(int boundary) {
        this.boundary = boundary;
    }

    /**
     * The boundary in octets.
     */
    public int boundary() {
        return boundary;
    }
}
