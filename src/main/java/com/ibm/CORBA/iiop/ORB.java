package com.ibm.CORBA.iiop;

/**
 * The ORB class that users name as <code>org.omg.CORBA.ORBClass</code>.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    /**
     * Returns a new, empty IOR of the given ORB.
     */
    public static com.ibm.rmi.IOR createIOR(ORB orb) {
        return new com.ibm.rmi.IOR(orb);
    }
}
