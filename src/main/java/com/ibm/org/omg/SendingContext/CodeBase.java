package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The code base of a sending context: describes the value types it knows.
 */
public interface CodeBase {

    /**
     * Returns the full description of the value type with the given repository id.
     */
    FullValueDescription meta(String repId);
}
