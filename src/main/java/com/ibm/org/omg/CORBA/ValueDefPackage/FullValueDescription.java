package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * The full description of a value type, as far as this ORB uses it.
 */
public final class FullValueDescription {

    /* repository ids of the interfaces the value type supports */
    public String[] supported_interfaces;
}
