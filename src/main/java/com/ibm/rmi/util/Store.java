package com.ibm.rmi.util;

/**
 * Objects kept by their position in a stream, for indirections.
 */
public interface Store {

    void add(int pos, Object o);

    Object get(int pos) throws Store.NoSuchElementException;

    /**
     * No object is kept at the position asked for.
     */
    class NoSuchElementException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NoSuchElementException(String msg) {
            super(msg);
        }
    }
}
