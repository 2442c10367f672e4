/*
 * Value type holding one int, marshalled by VBHelper rather than by itself.
 */
package test.values;

import org.omg.CORBA.portable.ValueBase;

/** A boxed long. */
public class VB implements ValueBase {
    public int value;

    public String[] _truncatable_ids() {
        return new String[] { "IDL:test/values/VB:1.0" };
    }
}
