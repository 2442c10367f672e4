package com.ibm.CORBA.iiop;

/**
 * The delegate of a local object reference.
 */
public interface Delegate {

    /**
     * Returns the servant behind the object reference.
     */
    Object getCorbaServant();
}
