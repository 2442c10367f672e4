/*
 * Parses one stringified IOR with and without an ORB. The parsed type id, codebase and object key
 * are checked, and stringify must give back the same string. A restringification by the ORB must
 * keep the codebase and key. A nil IOR and three malformed strings are also covered.
 */
package com.ibm.rmi;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.ObjectKey;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;

class IORTest {

    /**
     * Type id IDL:test/objref/Hello:1.0; an IIOP 1.2 profile in a little-endian encapsulation (host
     * 127.0.0.1, port 1, key 01, a TAG_JAVA_CODEBASE component "http://cb/"); a profile of tag 0x4242.
     */
    static final String S = "IOR:000000000000001a49444c3a746573742f6f626a7265662f48656c6c6f3a312e3000000000000002"
                    + "000000000000003b010102000a0000003132372e302e302e310001000100000001000000010000001900000013"
                    + "000000000000000000000b687474703a2f2f63622f00000000424200000003010203";

    @Test
    void readStringifyAndBack() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // The finally block destroys the ORB even when an assertion fails.
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], p);
        try {
            // A null ORB is enough to parse; stringify must reproduce S character for character.
            IOR ior = new IOR(null, S);
            assertEquals("IDL:test/objref/Hello:1.0", ior.getTypeId());
            assertEquals("http://cb/", ior.getCodebase());
            assertEquals(new ObjectKey(new byte[] { 1 }), ior.getProfile().getObjectKeyObject());
            assertFalse(ior.is_nil());
            assertEquals(S, ior.stringify());
            // the served ORB takes the string; its own stringification reads back alike
            IOR served = new IOR(orb, orb.object_to_string(orb.string_to_object(S)));
            assertEquals("http://cb/", served.getCodebase());
            assertEquals(ior.getProfile().getObjectKeyObject(), served.getProfile().getObjectKeyObject());
            // This short IOR must read as nil, and a nil IOR reports no codebase.
            IOR nil = new IOR(null, "IOR:00000000000000010000000000000000");
            assertTrue(nil.is_nil());
            assertNull(nil.getCodebase());
            // A wrong prefix, an odd number of hex digits and a non-hex digit must each throw
            // BAD_PARAM.
            for (String bad : new String[] { "XYZ:00", "IOR:0", "IOR:0g" }) {
                assertThrows(BAD_PARAM.class, () -> new IOR(orb, bad));
            }
        } finally {
            orb.destroy();
        }
    }
}
