package com.ibm.CORBA.ras;

import java.util.logging.Level;

/**
 * Static trace calls of the ORB, written to the same logger as ORBRas: ffdc and warn at
 * WARNING, the others at FINE or finer.
 */
public final class Trc {

    private Trc() {
    }

    public static void info(Object msg, String cls, String loc) {
        log(Level.FINE, msg, cls, loc);
    }

    public static void info(Object msg, Object msg2, String cls, String loc) {
        log(Level.FINE, msg + " " + msg2, cls, loc);
    }

    /**
     * First failure data capture: a failure that the caller handles.
     */
    public static void ffdc(Object msg, String cls, String loc) {
        log(Level.WARNING, msg, cls, loc);
    }

    public static void warn(Object msg, String cls, String loc) {
        log(Level.WARNING, msg, cls, loc);
    }

    public static void begin(String cls, String loc) {
        log(Level.FINER, "ENTRY", cls, loc);
    }

    public static void begin1(Object parm, String cls, String loc) {
        log(Level.FINER, "ENTRY " + parm, cls, loc);
    }

    public static void complete(Object result, String cls, String loc) {
        log(Level.FINER, "RETURN " + result, cls, loc);
    }

    private static void log(Level level, Object msg, String cls, String loc) {
        if (msg instanceof Throwable) {
            ORBRas.LOGGER.logp(level, cls, loc, msg.toString(), (Throwable) msg);
        } else {
            ORBRas.LOGGER.logp(level, cls, loc, String.valueOf(msg));
        }
    }
}
