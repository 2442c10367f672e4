package com.ibm.misc;

/**
 * Package-private, so only classes in com.ibm.misc can call this.
 */
class JavaRuntimeVersion {
    /**
     * @return The current Java Runtime version.
     */
    static public String getValue()
    {
    	// Fixed literal, marked as not to be translated.
    	return "pap32devifx-20141028 (SR16 FP8 )"; //$NON-NLS-1$
    }
}
