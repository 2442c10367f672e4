package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import java.io.Serializable;

/**
 * The service contexts of a GIOP message, at most one per context id.
 */
public class ServiceContextList implements Serializable {

    private ServiceContext[] contexts;

    public ServiceContext[] get() {
        return contexts;
    }

    public void set(ServiceContext[] contexts) {
        this.contexts = contexts;
    }

    /*
     * The context with the given id, else null.
     */
    public ServiceContext getServiceContext(int id) {
        int i = indexOf(id);
        return (i < 0) ? null : contexts[i];
    }

    /*
     * Adds the context, or replaces the one with the same id when replace is true.
     * Returns true when the context was added or replaced.
     */
    public boolean add(ServiceContext sc, boolean replace) {
        int i = indexOf(sc.getId());
        if (i >= 0) {
            if (!replace) return false;
            contexts = (ServiceContext[]) contexts.clone();
            contexts[i] = sc;
            return true;
        }
        int n = (contexts == null) ? 0 : contexts.length;
        ServiceContext[] grown = new ServiceContext[n + 1];
        if (n > 0) System.arraycopy(contexts, 0, grown, 0, n);
        grown[n] = sc;
        contexts = grown;
        return true;
    }

    private int indexOf(int id) {
        if (contexts != null) {
            for (int i = 0; i < contexts.length; i++) {
                if (contexts[i].getId() == id) return i;
            }
        }
        return -1;
    }
}
