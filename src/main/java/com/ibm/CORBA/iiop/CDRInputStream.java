package com.ibm.CORBA.iiop;

/**
 * The CDR input stream of the ORB: a portable input stream whose read position can be
 * remembered and restored.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {

    /**
     * Returns the current read position, to be given to reset(int) later.
     */
    public abstract int mark();

    /**
     * Moves the read position back to a position returned by mark().
     */
    public abstract void reset(int index);
}
