/*
 * A custom-marshaled IDL value: marshal and unmarshal carry the string s by hand, and
 * _truncatable_ids names its one repository id.
 */
package test.values;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.CustomValue;

public class CV implements CustomValue {
    public String s;

    public void marshal(DataOutputStream out) {
        out.write_string(s);
    }

    public void unmarshal(DataInputStream in) {
        s = in.read_string();
    }

    public String[] _truncatable_ids() {
        return new String[] { "IDL:test/values/CV:1.0" };
    }
}
