package com.ibm.jtc.orb.map;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A list entry that refers weakly to its referent; once the referent is collected the entry is
 * queued so that its owner can remove it from the map.
 */
public class WeakDataValueListEntry extends WeakReference implements DataValueListEntry, Value {

    private final Reference key;
    private final Object data;
    private DataValueListEntry next;

    public WeakDataValueListEntry(Reference key, Object data, DataValueListEntry next,
                    Object referent, ReferenceQueue queue) {
        super(referent, queue);
        this.key = key;
        this.data = data;
        this.next = next;
    }

    public DataValueListEntry getNext() {
        return next;
    }

    public Object getData() {
        return data;
    }

    public Object getKey() {
        return key;
    }

    public void remove(Map map, Object key) {
        DataValueListEntry head = (DataValueListEntry) map.get(key);
        if (head == this) {
            if (next == null) {
                map.remove(key);
            } else {
                map.put(key, next);
            }
            return;
        }
        for (DataValueListEntry e = head; e != null; e = e.getNext()) {
            if (e.getNext() == this) {
                ((WeakDataValueListEntry) e).next = next;
                return;
            }
        }
    }
}
