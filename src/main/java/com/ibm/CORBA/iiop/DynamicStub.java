package com.ibm.CORBA.iiop;

/**
 * Marker interface of generated dynamic stubs.
 */
public interface DynamicStub {
}
