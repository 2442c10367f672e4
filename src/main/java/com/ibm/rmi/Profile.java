package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;

/**
 * An IIOP profile (<code>TAG_INTERNET_IOP</code>): version, host, port, object key and, from
 * IIOP 1.1 on, tagged components. The object key and the components are kept.
 */
public class Profile {

    /** The tag of the component that holds the code base URL. */
    public static final int TAG_JAVA_CODEBASE = 25;

    private final org.omg.CORBA.ORB orb;
    private final ObjectKey objectKey;
    private int[] componentTags = new int[0];
    private byte[][] componentData = new byte[0][];

    /**
     * Parses the profile data, an encapsulation.
     */
    public Profile(org.omg.CORBA.ORB orb, byte[] data) {
        this.orb = orb;
        CDRInputStream in = new CDRInputStream(orb, data, data.length);
        in.consumeEndian();
        byte major = in.read_octet();
        byte minor = in.read_octet();
        // host and port: connections are made by the served ORB from the stringified IOR
        in.read_string();
        in.read_ushort();
        objectKey = new ObjectKey(readOctets(in));
        if (major > 1 || minor >= 1) {
            int count = in.read_ulong();
            componentTags = new int[count];
            componentData = new byte[count][];
            for (int i = 0; i < count; i++) {
                componentTags[i] = in.read_ulong();
                componentData[i] = readOctets(in);
            }
        }
    }

    /** Reads a sequence of octets. */
    static byte[] readOctets(org.omg.CORBA.portable.InputStream in) {
        byte[] bytes = new byte[in.read_ulong()];
        in.read_octet_array(bytes, 0, bytes.length);
        return bytes;
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    /**
     * Returns the code base URL of the <code>TAG_JAVA_CODEBASE</code> component, else null.
     */
    public String getCodebase() {
        for (int i = 0; i < componentTags.length; i++) {
            if (componentTags[i] == TAG_JAVA_CODEBASE) {
                CDRInputStream in = new CDRInputStream(orb, componentData[i], componentData[i].length);
                in.consumeEndian();
                return in.read_string();
            }
        }
        return null;
    }
}
