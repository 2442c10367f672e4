package com.ibm.rmi.util;

/**
 * Facts about the running Java virtual machine.
 */
public final class JVMVersionCheck {

    /**
     * True on a J9 virtual machine, as named by java.vm.name.
     */
    public static final boolean isIBMJ9VM = System.getProperty("java.vm.name", "").contains("J9");

    private JVMVersionCheck() {
    }
}
