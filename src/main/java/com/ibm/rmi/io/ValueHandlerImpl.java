package com.ibm.rmi.io;

import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.FVDCodeBaseDelegate;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.lang.reflect.Proxy;

import javax.rmi.CORBA.EnumDesc;
import javax.rmi.CORBA.ProxyDesc;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.SendingContext.RunTime;

/**
 * Reads RMI values with the value handler of the served ORB.
 */
public class ValueHandlerImpl {

    private final ValueHandler handler = Util.createValueHandler();

    /**
     * Reads the state of a value whose header has been read; offset is the position of its value tag.
     * An enum constant or a dynamic proxy, which arrive as their descriptors, is returned as itself.
     */
    public Serializable readValue(InputStream in, int offset, Class clz, String repId, RunTime sender) {
        Serializable value = handler.readValue(in, offset, clz, repId, sender);
        ClassLoader loader = in instanceof CDRReader ? ((CDRReader) in).getClassLoader() : null;
        try {
            if (value instanceof EnumDesc) {
                EnumDesc desc = (EnumDesc) value;
                return Enum.valueOf(Utility.loadClassForClass(desc.className, null, loader, null, null), desc.value);
            }
            if (value instanceof ProxyDesc) {
                ProxyDesc desc = (ProxyDesc) value;
                Class[] interfaces = new Class[desc.interfaces.length];
                for (int i = 0; i < interfaces.length; i++) {
                    interfaces[i] = Utility.loadClassForClass(desc.interfaces[i], desc.codebase, loader, null, null);
                }
                return (Serializable) Proxy.newProxyInstance(loader != null ? loader
                                : Thread.currentThread().getContextClassLoader(), interfaces, desc.handler);
            }
        } catch (ClassNotFoundException e) {
            MARSHAL ex = new MARSHAL("Unable to load class " + e.getMessage(), 1229125797,
                            CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
        return value;
    }

    /**
     * Returns the local run-time code base.
     */
    public CodeBase getRunTimeCodeBase() {
        return new FVDCodeBaseDelegate((com.sun.org.omg.SendingContext.CodeBase) handler.getRunTimeCodeBase());
    }
}
