// Stand-in for the maker's licensing library: it always refuses (no licence validates, no licence details, no evaluation days).
package com.adventnet.tools.prevalent;

/** The outcome of the last licence validation: the refusal's error code. */
public final class LUtil {

    /** The message of a licence that did not validate, with its error code. */
    static final String REFUSED = "Licence validation failed. ERROR CODE : 500";

    private static volatile String errorCode;
    private static volatile boolean ismp;

    private LUtil() {
    }

    static void refuse() {
        errorCode = REFUSED;
    }

    public static String getErrorCode() {
        return errorCode;
    }

    public static void setISMP(boolean value) {
        ismp = value;
    }
}
