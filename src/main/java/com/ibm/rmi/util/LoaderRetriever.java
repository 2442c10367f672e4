package com.ibm.rmi.util;

/**
 * Gives the latest user-defined class loader on the current thread's stack.
 */
public interface LoaderRetriever {

    ClassLoader getUserDefinedLoader();
}
