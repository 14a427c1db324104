package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBRequest;
import java.text.DecimalFormat;

public class ZDBUserDefinedTypeAPI {
    public static final Object dataTypeTxtToMsgKeyMap = null /*VAL*/;

    public static final String dataTypeOptionsValue = null /*VAL*/;

    public static final Long URL = null /*VAL*/;

    public static final boolean RELCOL = null /*VAL*/;

    public static final boolean REFCOL = null /*VAL*/;

    public static final boolean POSITIVE_NUMBER = null /*VAL*/;

    public static final Long PLAIN = null /*VAL*/;

    public static final Long PERCENT = null /*VAL*/;

    public static final Long NUMBER = null /*VAL*/;

    public static final String NAVIG = null /*VAL*/;

    public static final Long MULTI_LINE = null /*VAL*/;

    public static final Object JDBC_MAPPING = null /*VAL*/;

    public static final String INVALIDTYPE = null /*VAL*/;

    public static final boolean GEO_NUM = null /*VAL*/;

    public static final Object GEOENAMEVSMAP = null /*VAL*/;

    public static final boolean GEO = null /*VAL*/;

    public static final String FORMULA = null /*VAL*/;

    public static final String FKCOL = null /*VAL*/;

    public static final boolean EMAIL = null /*VAL*/;

    public static final String DEFAULT = null /*VAL*/;

    public static final Long DECIMAL_NUMBER = null /*VAL*/;

    public static final old DATE_AS_DATE = null /*VAL*/;

    public static final old DATE = null /*VAL*/;

    public static final String DATATYPE = null /*VAL*/;

    public static final boolean CURRENCY = null /*VAL*/;

    public static final boolean BOOLEAN = null /*VAL*/;

    public static final boolean AUTO_NUMBER = null /*VAL*/;

    public static final String AUTO = null /*VAL*/;

    public static String convertForImport(Long id, int num, String name, String name3, Object obj, String[] stringArr, ZDBRequest request, boolean flag, Object obj8, Object obj9, boolean flag10, boolean flag11, Integer num12, boolean flag13) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.convertForImport not written yet");
    }

    public static String getCurrencyValueWithCode(String name, String name1, String[] stringArr, ZDBRequest request, Character[] characters) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getCurrencyValueWithCode not written yet");
    }

    public static String getCurrencyValueWithSymbol(String name, Object obj, String[] stringArr, ZDBRequest request, Character[] characters) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getCurrencyValueWithSymbol not written yet");
    }

    public static String getDataTypeForSubType(Long id) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getDataTypeForSubType not written yet");
    }

    public static Object getDbTypeName(Long id) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getDbTypeName not written yet");
    }

    public static old getDefaultSubType(String name) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getDefaultSubType not written yet");
    }

    public static String getJavaDateFormat(String name) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getJavaDateFormat not written yet");
    }

    public static Object getMagicCurrency(String name) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getMagicCurrency not written yet");
    }

    public static int getMaxSize(Long id) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getMaxSize not written yet");
    }

    public static String getMySqlTypeFromJavaSqlType(int num) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getMySqlTypeFromJavaSqlType not written yet");
    }

    public static Object getMySqlTypeFromPostgreSqlType(int num) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getMySqlTypeFromPostgreSqlType not written yet");
    }

    public static Object getResetValueForType(Long id, boolean flag) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getResetValueForType not written yet");
    }

    public static Object getSpacelessCurrency(String name) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getSpacelessCurrency not written yet");
    }

    public static String getSubTypeDispName(Long id) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getSubTypeDispName not written yet");
    }

    public static Long getSubTypeIdForName(String name) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getSubTypeIdForName not written yet");
    }

    public static Object identifyFormat(String name, boolean[] booleanArr) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.identifyFormat not written yet");
    }

    public static void initialize() {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.initialize not written yet");
    }

    public static boolean isCurrencyValueWithCode(String name, String[] stringArr, ZDBRequest request, Character[] characters) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.isCurrencyValueWithCode not written yet");
    }

    public static boolean isCurrencyValueWithSymbol(String name, String[] stringArr, Character[] characters) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.isCurrencyValueWithSymbol not written yet");
    }

    public static boolean isValidCurrencyValue(String name, DecimalFormat decimalFormat, String name2, Character[] characters) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.isValidCurrencyValue not written yet");
    }
}
