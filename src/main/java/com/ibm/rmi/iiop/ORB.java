package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.Interop;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * The IIOP ORB: keeps its init properties and the objects it has connected, by object key.
 */
public class ORB extends com.ibm.rmi.ORB {

    /** The init properties. */
    private Properties props = new Properties();

    /** The interoperability settings, built from the init properties. */
    private Interop interop;

    /** The connected objects, keyed by the object key of their IOR. */
    private final Map localObjects = new Hashtable();

    protected void set_parameters(String[] args, Properties props) {
        if (props != null) {
            this.props = props;
        }
        interop = new Interop(this.props);
        super.set_parameters(args, props);
    }

    /**
     * Returns the default wchar code set given as the ORB property
     * <code>com.ibm.CORBA.WCharCodeSetDefault</code>, 0 when unset.
     */
    public int getWCharDefault() {
        String value = props.getProperty("com.ibm.CORBA.WCharCodeSetDefault");
        return value == null ? 0 : Integer.decode(value).intValue();
    }

    public Interop getInterop() {
        return interop;
    }

    /**
     * Returns the object that this ORB connected under the object key, else null.
     */
    public org.omg.CORBA.Object lookupLocalObject(Class stubClass, Class actualType, IOR ior, ObjectKey key) {
        return (org.omg.CORBA.Object) localObjects.get(key);
    }

    public synchronized void connect(org.omg.CORBA.Object obj) {
        super.connect(obj);
        localObjects.put(objectKeyOf(obj), obj);
    }

    public synchronized void disconnect(org.omg.CORBA.Object obj) {
        localObjects.remove(objectKeyOf(obj));
        super.disconnect(obj);
    }

    private ObjectKey objectKeyOf(org.omg.CORBA.Object obj) {
        return new IOR(this, object_to_string(obj)).getProfile().getObjectKeyObject();
    }
}
