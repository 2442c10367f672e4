package com.ibm.CORBA.iiop;

import java.util.Arrays;

/**
 * The object key of a profile; two keys are equal when their bytes are.
 */
public class ObjectKey {

    private final byte[] key;

    public ObjectKey(byte[] key) {
        this.key = key;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectKey && Arrays.equals(key, ((ObjectKey) o).key);
    }

    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
