package com.adventnet.zoho.db.metadata;

public class ZDBDataTypeUtil {
    public static String getValueForDateValidation(String name) {
        throw new UnsupportedOperationException("ZDBDataTypeUtil.getValueForDateValidation not written yet");
    }

    public static String getValueForValidation(Object obj, Long id, Object obj2) {
        throw new UnsupportedOperationException("ZDBDataTypeUtil.getValueForValidation not written yet");
    }

    public static boolean isEmail(String name) {
        throw new UnsupportedOperationException("ZDBDataTypeUtil.isEmail not written yet");
    }
}
