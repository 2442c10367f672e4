package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace of the ORB, written to the java.util.logging logger "com.ibm.CORBA".
 * The first argument of each method is the trace type of the caller.
 */
public class ORBRas {

    static final Logger LOGGER = Logger.getLogger("com.ibm.CORBA");

    /**
     * True when the logger logs FINE at start-up; callers test it before building trace text.
     */
    public static boolean isTrcLogging = LOGGER.isLoggable(Level.FINE);

    public static ORBRas orbTrcLogger = new ORBRas();

    public void entry(long type, Object obj, String method, Object parm) {
        LOGGER.logp(Level.FINER, className(obj), method, "ENTRY {0}", parm);
    }

    public void exit(long type, Object obj, String method, Object parm) {
        LOGGER.logp(Level.FINER, className(obj), method, "RETURN {0}", parm);
    }

    public void trace(long type, Object obj, String method, String text) {
        LOGGER.logp(Level.FINE, className(obj), method, text);
    }

    public void trace(long type, Object obj, String method, String text, Throwable t) {
        LOGGER.logp(Level.FINE, className(obj), method, text, t);
    }

    public void exception(long type, Object obj, String method, Exception e) {
        LOGGER.logp(Level.FINE, className(obj), method, e.toString(), e);
    }

    /*
     * Callers give either the name of their class or the object itself.
     */
    private static String className(Object obj) {
        return obj instanceof String ? (String) obj : obj == null ? null : obj.getClass().getName();
    }
}
