package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The stub of <code>CORBA::Object</code>, used when no stub class loads for an IDL type id.
 */
public class _ObjectStub extends ObjectImpl {

    private static final String[] ids = { "IDL:omg.org/CORBA/Object:1.0" };

    public String[] _ids() {
        return (String[]) ids.clone();
    }
}
