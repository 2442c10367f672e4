/*
 * Streamable CORBA value holding one int; _write emits it as a single long and _read reads it back
 * the same way.
 */
package test.values;

import org.omg.CORBA.portable.*;

public class SV implements StreamableValue {
    public int n;

    public void _read(InputStream in) {
        n = in.read_long();
    }

    public void _write(OutputStream out) {
        out.write_long(n);
    }

    public org.omg.CORBA.TypeCode _type() {
        return null;
    }

    public String[] _truncatable_ids() {
        return new String[] { "IDL:test/values/SV:1.0" };
    }
}
