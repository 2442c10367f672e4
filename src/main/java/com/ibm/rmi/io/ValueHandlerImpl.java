package com.ibm.rmi.io;

import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.FVDCodeBaseDelegate;

import java.io.Serializable;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.portable.InputStream;
import org.omg.SendingContext.RunTime;

/**
 * Reads RMI values with the value handler of the served ORB.
 */
public class ValueHandlerImpl {

    private final ValueHandler handler = Util.createValueHandler();

    /**
     * Reads the state of a value whose header has been read; offset is the position of its value tag.
     */
    public Serializable readValue(InputStream in, int offset, Class clz, String repId, RunTime sender) {
        return handler.readValue(in, offset, clz, repId, sender);
    }

    /**
     * Returns the local run-time code base.
     */
    public CodeBase getRunTimeCodeBase() {
        return new FVDCodeBaseDelegate((com.sun.org.omg.SendingContext.CodeBase) handler.getRunTimeCodeBase());
    }
}
