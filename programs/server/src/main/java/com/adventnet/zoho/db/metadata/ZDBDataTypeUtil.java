package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.data.ZDBDataValidator;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The checks of the values of imported and entered data by their type. The same rules hold on
 * every database (the isPGBuild flags the callers pass do not change them); the rules themselves
 * are those of ZDBDataValidator.
 */
public class ZDBDataTypeUtil {
    /** The date text with the spaces around separators removed, as dates are checked. */
    public static String getValueForDateValidation(String value) {
        return ZDBDataValidator.getValueForDateValidation(value);
    }

    /** The value as the check of its type reads it (separators are Character[] {thousand, decimal}, or null). */
    public static String getValueForValidation(Object value, Long type, Object separators) {
        return ZDBDataValidator.getValueForValidation(value, type, (Character[]) separators);
    }

    /** The date format the value is written in (see ZDBUserDefinedTypeAPI.identifyFormat). */
    public static SimpleDateFormat identifyFormat(String value, boolean[] isMultiDate, boolean isPGBuild) {
        return ZDBUserDefinedTypeAPI.identifyFormat(ZDBDataValidator.getValueForDateValidation(value), isMultiDate);
    }

    public static boolean isCurrency(String value, Locale locale, boolean isPGBuild) {
        return ZDBDataValidator.isCurrency(value, locale);
    }

    /** The value is a date in the column's format (dateFormat[colIndex], found from the first value when null). */
    public static boolean isDate(int colIndex, String value, String[] dateFormat, boolean[] isMultiDate, boolean isPGBuild) {
        return ZDBDataValidator.isDate(colIndex, value, dateFormat, isMultiDate);
    }

    public static boolean isDecimal(String value, Character[] separators, boolean isPGBuild) {
        return ZDBDataValidator.isDecimal(value, separators);
    }

    public static boolean isNumber(String value, Character[] separators, boolean isPGBuild) {
        return ZDBDataValidator.isNumber(value, separators);
    }

    public static boolean isPercent(String value, Character[] separators, boolean isPGBuild) {
        return ZDBDataValidator.isPercent(value, separators);
    }

    public static boolean isPositive(String value, Character[] separators, boolean isPGBuild) {
        return ZDBDataValidator.isPositive(value, separators);
    }

    /** The value looks like an e-mail address (blank passes). */
    public static boolean isEmail(String value) {
        return ZDBDataValidator.isEmail(value);
    }
}
