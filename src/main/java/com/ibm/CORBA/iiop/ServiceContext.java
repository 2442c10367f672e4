package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: its id and its data (an encapsulation or plain octets).
 */
public interface ServiceContext {

    int getId();

    byte[] getContextData();
}
