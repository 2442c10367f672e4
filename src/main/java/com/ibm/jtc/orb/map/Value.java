package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A map value that can take itself out of the map.
 */
public interface Value {

    /**
     * Returns the <code>Reference</code> to the map key under which this value is stored.
     */
    Object getKey();

    /**
     * Unlinks this entry from the list stored under <code>key</code>.
     */
    void remove(Map map, Object key);
}
