/*
 * Keeps objects in a TreeMap keyed by stream position; add at a position already used replaces the
 * earlier object.
 */
package com.ibm.rmi.util;

import java.util.TreeMap;

/**
 * A Store kept in a sorted map.
 */
public class TreeStore implements Store {

    private final TreeMap map = new TreeMap();

    public void add(int pos, Object o) {
        map.put(pos, o);
    }

    public Object get(int pos) throws Store.NoSuchElementException {
        Object o = map.get(pos);
        // A null stored at pos also lands here.
        if (o == null) {
            throw new Store.NoSuchElementException("nothing at position " + pos);
        }
        return o;
    }
}
