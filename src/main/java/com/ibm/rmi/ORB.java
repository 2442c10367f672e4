package com.ibm.rmi;

import com.sun.corba.ee.impl.orb.ORBImpl;

/**
 * The ORB: the served ORB with the look-ups that the readers need.
 */
public class ORB extends ORBImpl {

    private final SubcontractRegistry subcontractRegistry = new SubcontractRegistry(this);

    public SubcontractRegistry getSubcontractRegistry() {
        return subcontractRegistry;
    }
}
