package com.ibm.rmi;

import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Gives the client delegates of object references.
 */
public class SubcontractRegistry {

    private final org.omg.CORBA.ORB orb;

    public SubcontractRegistry(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    /**
     * Returns the client delegate for the IOR: that of the ORB's object reference for it.
     */
    public Delegate getClientSubcontract(IOR ior) {
        return ((ObjectImpl) orb.string_to_object(ior.stringify()))._get_delegate();
    }
}
