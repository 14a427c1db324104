package com.adventnet.zoho.db.metadata;

import java.util.Arrays;
import java.util.List;

/**
 * Which sub types (ZDBUserDefinedTypeAPI) go together: the families a column may move within
 * while views use it, and the default functions each family takes.
 */
public class ZDBSubDataTypes {
    private static final List<Long> NUMERIC = Arrays.asList(ZDBUserDefinedTypeAPI.NUMBER, ZDBUserDefinedTypeAPI.POSITIVE_NUMBER,
        ZDBUserDefinedTypeAPI.DECIMAL_NUMBER, ZDBUserDefinedTypeAPI.CURRENCY, ZDBUserDefinedTypeAPI.PERCENT);

    private static final List<Long> TEXT = Arrays.asList(ZDBUserDefinedTypeAPI.PLAIN, ZDBUserDefinedTypeAPI.MULTI_LINE,
        ZDBUserDefinedTypeAPI.EMAIL, ZDBUserDefinedTypeAPI.URL);

    private static final List<Long> DATES = Arrays.asList(ZDBUserDefinedTypeAPI.DATE, ZDBUserDefinedTypeAPI.DATE_AS_DATE);

    /** The default functions that give a date (for date columns). */
    private static final List<String> DATE_FUNCTIONS = Arrays.asList("CURRENT_DATE", "CURRENTDATE", "NOW", "CURRENT_TIMESTAMP", "CURRENTTIMESTAMP", "TODAY"); // No I18N

    /** The default functions that give the user who adds the row (for text columns). */
    private static final List<String> USER_FUNCTIONS = Arrays.asList("CURRENT_USER", "CURRENTUSER", "USEREMAIL", "USERNAME"); // No I18N

    /** The family of the sub type: 0 numbers, 1 text, 2 dates, -1 any other type on its own. */
    private static int family(Long subType) {
        if (subType == null) {
            return -1;
        }
        if (NUMERIC.contains(subType)) {
            return 0;
        }
        if (TEXT.contains(subType)) {
            return 1;
        }
        if (DATES.contains(subType)) {
            return 2;
        }
        return -1;
    }

    /** A column that views use may still change between sub types of one family (numbers, text or dates). */
    public static boolean isConversionAllowedEvenIfUsedInViews(Long oldSubType, Long newSubType) {
        if (oldSubType != null && oldSubType.equals(newSubType)) {
            return true;
        }
        int f = family(oldSubType);
        return f >= 0 && f == family(newSubType);
    }

    /** The default function (none, a date function for dates, a user function for text) suits the sub type. */
    public static boolean isSuitableDefaultFunction(Long subType, String defaultFunction) {
        if (defaultFunction == null || defaultFunction.trim().length() == 0) {
            return true;
        }
        String fn = normalize(defaultFunction);
        int f = family(subType);
        return f == 2 && DATE_FUNCTIONS.contains(fn) || f == 1 && USER_FUNCTIONS.contains(fn);
    }

    /** A default function is dropped when the column moves to another family of sub types. */
    public static boolean shouldDefaultFuntionBeReset(Long newSubType, Long oldSubType, String defaultFunction) {
        if (defaultFunction == null || defaultFunction.trim().length() == 0 || newSubType == null || newSubType.equals(oldSubType)) {
            return false;
        }
        int f = family(newSubType);
        return f < 0 || f != family(oldSubType);
    }

    /** "now()" and "NOW" are the same function. */
    private static String normalize(String fn) {
        String name = fn.trim().toUpperCase();
        int paren = name.indexOf('(');
        return paren >= 0 ? name.substring(0, paren).trim() : name;
    }
}
