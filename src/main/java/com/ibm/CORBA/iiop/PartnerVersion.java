package com.ibm.CORBA.iiop;

/**
 * The version of the partner ORB on the other side of a connection.
 */
public interface PartnerVersion {

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
