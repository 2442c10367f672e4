package com.ibm.rmi.iiop;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.sun.org.omg.SendingContext.CodeBaseHelper;

/**
 * A code base served by the ORB: the sender's CodeBase reached over IIOP, or the local
 * run-time code base of the value handler.
 */
public class FVDCodeBaseDelegate implements CodeBase {

    private final com.sun.org.omg.SendingContext.CodeBase codeBase;

    public FVDCodeBaseDelegate(com.sun.org.omg.SendingContext.CodeBase codeBase) {
        this.codeBase = codeBase;
    }

    /**
     * Returns the CodeBase of the given IOR, reached through the ORB.
     */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb,
                    com.ibm.CORBA.iiop.IOR ior) {
        return new FVDCodeBaseDelegate(CodeBaseHelper.narrow(
                        orb.string_to_object(((com.ibm.rmi.IOR) ior).stringify())));
    }

    public FullValueDescription meta(String repId) {
        FullValueDescription fvd = new FullValueDescription();
        fvd.supported_interfaces = codeBase.meta(repId).supported_interfaces;
        return fvd;
    }
}
