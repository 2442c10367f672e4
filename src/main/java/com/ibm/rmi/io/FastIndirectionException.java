package com.ibm.rmi.io;

import org.omg.CORBA.portable.IndirectionException;

/**
 * Raised for an indirection to a value that is still being read; the value handler resolves it.
 */
public class FastIndirectionException extends IndirectionException {

    private static final long serialVersionUID = 1L;

    public FastIndirectionException(int offset) {
        super(offset);
    }
}
