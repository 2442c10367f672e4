package com.ibm.rmi.corba;

/**
 * A Principal read from a stream: the octets of its name.
 */
public class PrincipalImpl extends org.omg.CORBA.Principal {

    private byte[] value;

    public byte[] name() {
        return value;
    }

    public void name(byte[] value) {
        this.value = value;
    }
}
