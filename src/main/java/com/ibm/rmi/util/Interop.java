package com.ibm.rmi.util;

import java.util.Properties;

/**
 * Interoperability settings of the ORB, taken from its properties.
 */
public class Interop {

    /**
     * Read repository ids in the char code set, escaped, instead of ISO 8859-1; on when the
     * property com.ibm.CORBA.UseAlternativeRepIDEncoding is true.
     */
    public final Setting useAlternativeRepIDEncoding;

    public Interop(Properties props) {
        useAlternativeRepIDEncoding = new Setting(
                        Boolean.parseBoolean(props.getProperty("com.ibm.CORBA.UseAlternativeRepIDEncoding")));
    }

    /**
     * One setting, on or off.
     */
    public static final class Setting {
        private final boolean on;

        Setting(boolean on) {
            this.on = on;
        }

        public boolean inUse() {
            return on;
        }
    }
}
