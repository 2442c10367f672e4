package com.ibm.rmi.util;

import com.ibm.rmi.iiop.CDRReader;
import com.sun.corba.ee.impl.misc.ORBUtility;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Class, stub, helper and factory look-ups for the streams.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * Returns the Java class name of the exception with the given repository id.
     */
    public static String classNameOf(String repId) {
        return ORBUtility.classNameOf(repId);
    }

    /**
     * Reads a system exception: its repository id, minor code and completion status.
     */
    public static SystemException readSystemException(InputStream in) {
        return ORBUtility.readSystemException(in);
    }

    /**
     * Loads the stub class for the repository id: pkg._Intf_Stub for an RMI id, pkg._IntfStub
     * for an IDL id; through the given loader first, then from the codebase.
     */
    public static Class loadStubClass(String repId, String codebase, Class expected, ClassLoader loader)
                    throws ClassNotFoundException {
        String name = com.sun.corba.ee.impl.util.Utility.stubNameFromRepID(repId);
        if (loader != null) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                // not visible to that loader, try the codebase
            }
        }
        return Util.loadClass(name, codebase, expected == null ? null : expected.getClassLoader());
    }

    /**
     * Returns a stub whose delegate is the delegate of the local object: of the given stub
     * class, else of the one found for the object's type or the target type; null when none.
     */
    public static org.omg.CORBA.Object loadStub(org.omg.CORBA.Object obj, Class stubClass, Class target,
                    String codebase, boolean b) {
        try {
            ObjectImpl local = (ObjectImpl) obj;
            if (stubClass == null) {
                String[] ids = local._ids();
                String repId = ids.length > 0 ? ids[0] : RepositoryId.createForAnyType(target);
                stubClass = loadStubClass(repId, codebase, target, obj.getClass().getClassLoader());
            }
            ObjectImpl stub = (ObjectImpl) stubClass.getConstructor().newInstance();
            stub._set_delegate(local._get_delegate());
            return stub;
        } catch (Exception e) {
            return null;
        }
    }

    public static BoxedValueHelper getHelper(Class clz, String codebase, String repId) {
        return com.sun.corba.ee.impl.util.Utility.getHelper(clz, codebase, repId);
    }

    public static ValueFactory getFactory(Class clz, String codebase, org.omg.CORBA.ORB orb, String repId) {
        return com.sun.corba.ee.impl.util.Utility.getFactory(clz, codebase, orb, repId);
    }

    /**
     * Reads the state of a javax.rmi.CORBA.ClassDesc value (codebase and repository id, both
     * values) and returns the class it names.
     */
    public static Class readClassValue(CDRReader in) {
        String codebase = (String) in.read_value(String.class);
        String repId = (String) in.read_value(String.class);
        try {
            return RepositoryId.get(repId).getClassFromType(codebase, in.getClassLoader());
        } catch (ClassNotFoundException e) {
            MARSHAL ex = new MARSHAL("Unable to load class " + repId, 1229125797, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    public static Class loadClassForClass(String className, String codebase, ClassLoader loader,
                    Class relatedType, ClassLoader relatedLoader) throws ClassNotFoundException {
        return com.sun.corba.ee.impl.util.Utility.loadClassForClass(className, codebase, loader, relatedType,
                        relatedLoader);
    }
}
