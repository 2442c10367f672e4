package com.ibm.rmi.util;

import java.lang.ref.WeakReference;

/**
 * A class cached with the code base, repository id and class loader it was loaded for. The class
 * and the loader are held weakly.
 */
public class ClassInfo {

    private final WeakReference actualClass;
    private final Class relatedType;
    private final String codebase;
    private final String repId;
    private final WeakReference loader;

    public ClassInfo(Class actual, Class relatedType, String codebase, String repId, ClassLoader loader) {
        this.actualClass = new WeakReference(actual);
        this.relatedType = relatedType;
        this.codebase = codebase;
        this.repId = repId;
        this.loader = new WeakReference(loader);
    }

    /**
     * True when this entry was made for the same related type, code base, repository id and loader.
     */
    public boolean matches(Class relatedType, String codebase, String repId, ClassLoader loader) {
        return this.relatedType == relatedType
                        && java.util.Objects.equals(this.codebase, codebase)
                        && java.util.Objects.equals(this.repId, repId)
                        && this.loader.get() == loader;
    }

    /**
     * Returns the cached class, or null once it has been collected.
     */
    public Class getActualClass() {
        return (Class) actualClass.get();
    }

    /**
     * True when <code>have</code> can be used as <code>want</code> and is the class that
     * <code>loader</code> loads under its name.
     */
    public static boolean isCompatible(Class have, Class want, ClassLoader loader) {
        if (want == null || !want.isAssignableFrom(have)) {
            return false;
        }
        try {
            return loader == null || Class.forName(have.getName(), false, loader) == have;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
