package com.ibm.rmi.util;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A parsed repository id, with the value tag rules of the CDR value encoding.
 */
public class RepositoryId {

    public static final String kClassDescValueRepID = com.sun.corba.ee.impl.util.RepositoryId.kClassDescValueRepID;

    /* names no class: an untyped value without type information is refused */
    private static final String kNoTypeRepID = "RMI:-:0000000000000000";

    private static final Map cache = new ConcurrentHashMap();

    private final String repId;
    private final com.sun.corba.ee.impl.util.RepositoryId id;

    private RepositoryId(String repId) {
        this.repId = repId;
        id = com.sun.corba.ee.impl.util.RepositoryId.cache.getId(repId);
    }

    /**
     * Returns the parsed repository id, parsing it only the first time.
     */
    public static RepositoryId get(String repId) {
        return (RepositoryId) cache.computeIfAbsent(repId, r -> new RepositoryId((String) r));
    }

    public Class getClassFromType() throws ClassNotFoundException {
        try {
            return id.getClassFromType();
        } catch (ClassNotFoundException e) {
            /* an IDL type declared inside an interface or another type I is in the Java package IPackage */
            String name = id.getClassName();
            int dot = name.lastIndexOf('.');
            if (!isIDLType() || dot < 0) {
                throw e;
            }
            return javax.rmi.CORBA.Util.loadClass(name.substring(0, dot) + "Package" + name.substring(dot), null, null);
        }
    }

    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        return getClassFromType(null, codebase, loader, (short) 0, (short) 0);
    }

    /**
     * Loads the class through the given loader first, then from the codebase (with the loader
     * of the expected type, when there is one).
     */
    public Class getClassFromType(Class expected, String codebase, ClassLoader loader,
                    short partnerMajor, short partnerMinor) throws ClassNotFoundException {
        if (loader != null) {
            try {
                return Class.forName(id.getClassName(), false, loader);
            } catch (ClassNotFoundException e) {
                // not visible to that loader, try the codebase
            }
        }
        Class clz;
        try {
            clz = expected != null ? id.getClassFromType(expected, codebase) : id.getClassFromType(codebase);
        } catch (MalformedURLException e) {
            throw new ClassNotFoundException(id.getClassName(), e);
        }
        if (clz == null) {
            throw new ClassNotFoundException(id.getClassName());
        }
        return clz;
    }

    /**
     * Whether this is the RMI id of a dynamic proxy class.
     */
    public boolean isProxy() {
        String name = id.getClassName();
        return repId.startsWith("RMI:") && name.substring(name.lastIndexOf('.') + 1).startsWith("$Proxy");
    }

    public boolean isIDLType() {
        return id.isIDLType();
    }

    public static boolean isChunkedEncoding(int valueTag) {
        return com.sun.corba.ee.impl.util.RepositoryId.isChunkedEncoding(valueTag);
    }

    public static boolean isCodeBasePresent(int valueTag) {
        return com.sun.corba.ee.impl.util.RepositoryId.isCodeBasePresent(valueTag);
    }

    public static int getTypeInfo(int valueTag) {
        return com.sun.corba.ee.impl.util.RepositoryId.getTypeInfo(valueTag);
    }

    public static String createForAnyType(Class clz) {
        return clz == null ? kNoTypeRepID : com.sun.corba.ee.impl.util.RepositoryId.createForAnyType(clz);
    }

    /**
     * The repository id of the class; the ids follow the standard rules for every partner version.
     */
    public static String createForAnyType(Class clz, boolean b, short partnerMajor, short partnerMinor) {
        return createForAnyType(clz);
    }

    /**
     * Escapes the characters of the id that are outside ISO 8859-1.
     */
    public static String escape(String repId) {
        StringBuilder escaped = new StringBuilder(repId.length());
        for (int i = 0; i < repId.length(); i++) {
            char c = repId.charAt(i);
            if (c > 0xff) {
                escaped.append(String.format("\\U%04X", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
