package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR {

    /**
     * Returns the code base URL of the object (its <code>TAG_JAVA_CODEBASE</code> component), or null.
     */
    String getCodebase();
}
