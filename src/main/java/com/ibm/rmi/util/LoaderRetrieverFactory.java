package com.ibm.rmi.util;

import java.security.PrivilegedAction;

/**
 * Makes the LoaderRetriever. The stack walker that it uses keeps class references, which
 * needs a permission, hence the privileged action that gives the factory.
 */
public final class LoaderRetrieverFactory {

    public static final PrivilegedAction<LoaderRetrieverFactory> ACCESS_ACTION = LoaderRetrieverFactory::new;

    private final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LoaderRetrieverFactory() {
    }

    /**
     * A retriever that walks the stack to the nearest class whose loader is neither the
     * bootstrap loader, the platform loader nor the loader of the ORB's own classes, and gives
     * that loader; else the ORB's own loader (on a plain class path the user's classes share it).
     */
    public LoaderRetriever getLatest() {
        final ClassLoader own = LoaderRetrieverFactory.class.getClassLoader();
        final ClassLoader platform = ClassLoader.getPlatformClassLoader();
        return () -> walker.walk(frames -> frames
                        .map(f -> f.getDeclaringClass().getClassLoader())
                        .filter(l -> l != null && l != platform && l != own)
                        .findFirst()
                        .orElse(own));
    }
}
