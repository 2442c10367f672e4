package com.ibm.rmi.util;

/**
 * Rules that depend on the version of the partner ORB. The version 0.0 stands for an unknown
 * partner (or no connection), which follows the standard rules; a partner older than the
 * threshold of a rule follows the old behaviour.
 */
public final class PartnerVersionUtil {

    /* Partners from this version on send a wchar code set. */
    static final int WCHAR_CODESET_MAJOR = 1;
    static final int WCHAR_CODESET_MINOR = 1;

    /* Partners from this version on compute serial version UIDs the standard way. */
    static final int NEW_SUID_MAJOR = 1;
    static final int NEW_SUID_MINOR = 2;

    /* Partners from this version on count value nesting depths only for chunked values. */
    static final int NEW_NESTING_DEPTHS_MAJOR = 1;
    static final int NEW_NESTING_DEPTHS_MINOR = 3;

    private PartnerVersionUtil() {
    }

    public static boolean noWCharCodeset(short major, short minor) {
        return olderThan(major, minor, WCHAR_CODESET_MAJOR, WCHAR_CODESET_MINOR);
    }

    public static boolean useOldSUID(short major, short minor) {
        return olderThan(major, minor, NEW_SUID_MAJOR, NEW_SUID_MINOR);
    }

    public static boolean useOldNestingDepths(short major, short minor) {
        return olderThan(major, minor, NEW_NESTING_DEPTHS_MAJOR, NEW_NESTING_DEPTHS_MINOR);
    }

    private static boolean olderThan(short major, short minor, int thresholdMajor, int thresholdMinor) {
        if (major == 0 && minor == 0) {
            return false;
        }
        return major < thresholdMajor || (major == thresholdMajor && minor < thresholdMinor);
    }
}
