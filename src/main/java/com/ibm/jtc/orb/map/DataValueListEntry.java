package com.ibm.jtc.orb.map;

/**
 * An entry of a linked list stored as a map value.
 */
public interface DataValueListEntry {

    DataValueListEntry getNext();

    Object getData();

    /**
     * Returns the <code>Reference</code> to the map key under which the list is stored.
     */
    Object getKey();
}
