/*
 * Client stub for Hello: hello sends its argument as the single string of a "hello" request that
 * expects a reply, and returns the reply's string.
 */
package test.objref;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/** The stub of Hello, found for IDL:test/objref/Hello:1.0. */
public class _HelloStub extends ObjectImpl implements Hello {
    public String[] _ids() {
        return new String[] { "IDL:test/objref/Hello:1.0" };
    }

    public String hello(String s) throws Exception {
        OutputStream out = _request("hello", true);
        out.write_string(s);
        return _invoke(out).read_string();
    }
}
