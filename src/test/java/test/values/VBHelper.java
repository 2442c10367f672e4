/*
 * Marshals VB as a boxed value: read_value builds a new VB from one long, and write_value writes
 * it back.
 */
package test.values;

import java.io.Serializable;
import org.omg.CORBA.portable.*;

public class VBHelper implements BoxedValueHelper {
    public Serializable read_value(InputStream in) {
        VB v = new VB();
        v.value = in.read_long();
        return v;
    }

    public void write_value(OutputStream out, Serializable v) {
        // Any argument that is not a VB throws ClassCastException.
        out.write_long(((VB) v).value);
    }

    public String get_id() {
        return "IDL:test/values/VB:1.0";
    }
}
