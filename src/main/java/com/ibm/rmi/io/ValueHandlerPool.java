package com.ibm.rmi.io;

import java.util.ArrayDeque;

/**
 * A pool of value handlers, so that streams need not create one for each value.
 */
public final class ValueHandlerPool {

    private static final ArrayDeque pool = new ArrayDeque();

    private ValueHandlerPool() {
    }

    public static synchronized ValueHandlerImpl getValueHandler() {
        ValueHandlerImpl handler = (ValueHandlerImpl) pool.poll();
        return handler != null ? handler : new ValueHandlerImpl();
    }

    public static synchronized void returnValueHandler(ValueHandlerImpl handler) {
        pool.push(handler);
    }
}
