package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The column sub types (the user's data types) and their database types, sizes, names and
 * message keys.
 */
public class ZDBUserDefinedTypeAPI {

    public static final Long INVALIDTYPE = -1L;
    public static final Long PLAIN = 1L;
    public static final Long MULTI_LINE = 2L;
    public static final Long EMAIL = 3L;
    public static final Long URL = 4L;
    public static final Long NUMBER = 5L;
    public static final Long POSITIVE_NUMBER = 6L;
    public static final Long DECIMAL_NUMBER = 7L;
    public static final Long CURRENCY = 8L;
    public static final Long PERCENT = 9L;
    public static final Long DATE = 10L;
    public static final Long BOOLEAN = 11L;
    public static final Long AUTO_NUMBER = 12L;
    public static final Long GEO = 13L;
    public static final Long GEO_NUM = 14L;
    public static final Long DATE_AS_DATE = 15L;
    public static final Long RELCOL = 16L;
    public static final Long REFCOL = 17L;
    public static final Long FKCOL = 18L;
    public static final Long FORMULA = 19L;
    public static final Long NAVIG = 20L;
    public static final Long DEFAULT = 21L;
    public static final Long DATATYPE = 22L;
    public static final Long AUTO = 23L;

    /** sub type id: name, database type, maximum size, message key of the display name */
    private static final Map<Long, Object[]> SUB_TYPES = new LinkedHashMap<Long, Object[]>();
    public static final Map<Long, String> dataTypeTxtToMsgKeyMap = new HashMap<Long, String>();
    public static final Map<Integer, Long> JDBC_MAPPING = new HashMap<Integer, Long>();
    public static final Map<String, Integer> GEOENAMEVSMAP = new HashMap<String, Integer>();
    public static final JSONArray dataTypeOptionsValue = new JSONArray();

    static {
        addType(PLAIN, "PLAIN", "VARCHAR", 255);
        addType(MULTI_LINE, "MULTI_LINE", "TEXT", 65535);
        addType(EMAIL, "EMAIL", "VARCHAR", 255);
        addType(URL, "URL", "VARCHAR", 2083);
        addType(NUMBER, "NUMBER", "BIGINT", 20);
        addType(POSITIVE_NUMBER, "POSITIVE_NUMBER", "BIGINT", 20);
        addType(DECIMAL_NUMBER, "DECIMAL_NUMBER", "DOUBLE", 22);
        addType(CURRENCY, "CURRENCY", "DOUBLE", 22);
        addType(PERCENT, "PERCENT", "DOUBLE", 22);
        addType(DATE, "DATE", "BIGINT", 20);
        addType(BOOLEAN, "BOOLEAN", "BOOLEAN", 1);
        addType(AUTO_NUMBER, "AUTO_NUMBER", "BIGINT", 20);
        addType(GEO, "GEO", "VARCHAR", 255);
        addType(GEO_NUM, "GEO_NUM", "DOUBLE", 22);
        addType(DATE_AS_DATE, "DATE_AS_DATE", "TIMESTAMP", 20);
        addType(RELCOL, "LOOKUP", "BIGINT", 20);
        addType(REFCOL, "REFERENCE", "BIGINT", 20);
        addType(FKCOL, "FOREIGN_KEY", "BIGINT", 20);
        addType(FORMULA, "FORMULA", "VARCHAR", 255);
        addType(NAVIG, "NAVIGATION", "VARCHAR", 255);
        initialize();
    }

    private static void addType(Long id, String name, String dbType, int maxSize) {
        String msgKey = "zrpt.datatype." + name.toLowerCase();
        SUB_TYPES.put(id, new Object[]{name, dbType, maxSize, msgKey});
        dataTypeTxtToMsgKeyMap.put(id, msgKey);
    }

    public static synchronized void initialize() {
        if (!JDBC_MAPPING.isEmpty()) {
            return;
        }
        for (int t : new int[]{Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR}) {
            JDBC_MAPPING.put(t, PLAIN);
        }
        for (int t : new int[]{Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB}) {
            JDBC_MAPPING.put(t, MULTI_LINE);
        }
        for (int t : new int[]{Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT}) {
            JDBC_MAPPING.put(t, NUMBER);
        }
        for (int t : new int[]{Types.FLOAT, Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC}) {
            JDBC_MAPPING.put(t, DECIMAL_NUMBER);
        }
        for (int t : new int[]{Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE}) {
            JDBC_MAPPING.put(t, DATE_AS_DATE);
        }
        JDBC_MAPPING.put(Types.BIT, BOOLEAN);
        JDBC_MAPPING.put(Types.BOOLEAN, BOOLEAN);
        String[] geoRoles = {"COUNTRY", "STATE", "DISTRICT", "CITY", "ZIPCODE", "LATITUDE", "LONGITUDE", "CONTINENT", "COUNTY", "AIRPORT"};
        for (int i = 0; i < geoRoles.length; i++) {
            GEOENAMEVSMAP.put(geoRoles[i], i + 1);
        }
        for (Map.Entry<Long, Object[]> e : SUB_TYPES.entrySet()) {
            if (e.getKey() <= DATE_AS_DATE) {
                dataTypeOptionsValue.put(new JSONObject().put("ID", e.getKey()).put("NAME", e.getValue()[0]).put("MSGKEY", e.getValue()[3]));
            }
        }
    }

    private static Object[] typeOf(Long subType) {
        Object[] t = subType == null ? null : SUB_TYPES.get(subType);
        if (t == null) {
            throw new IllegalArgumentException("Unknown sub type " + subType);
        }
        return t;
    }

    public static String getDataTypeForSubType(Long subType) {
        return (String) typeOf(subType)[0];
    }

    public static String getDbTypeName(Long subType) {
        return (String) typeOf(subType)[1];
    }

    public static Integer getMaxSize(Long subType) {
        return (Integer) typeOf(subType)[2];
    }

    public static String getSubTypeDispName(Long subType) {
        Object[] t = SUB_TYPES.get(subType);
        return t == null ? String.valueOf(subType) : (String) t[0];
    }

    public static Long getSubTypeIdForName(String name) {
        for (Map.Entry<Long, Object[]> e : SUB_TYPES.entrySet()) {
            if (((String) e.getValue()[0]).equalsIgnoreCase(name)) {
                return e.getKey();
            }
        }
        return INVALIDTYPE;
    }

    /** The sub type that a column of the given database type gets when nothing else is known. */
    public static Long getDefaultSubType(String dbType) {
        if (dbType == null) {
            return PLAIN;
        }
        String t = dbType.toUpperCase();
        int paren = t.indexOf('(');
        if (paren > 0) {
            t = t.substring(0, paren).trim();
        }
        switch (t) {
            case "TINYINT": case "SMALLINT": case "INT": case "INTEGER": case "BIGINT": case "NUMBER":
                return NUMBER;
            case "FLOAT": case "REAL": case "DOUBLE": case "DECIMAL": case "NUMERIC": case "DOUBLE PRECISION": case "DECIMAL_NUMBER":
                return DECIMAL_NUMBER;
            case "DATE": case "DATETIME": case "TIMESTAMP": case "TIME": case "DATE_AS_DATE":
                return DATE_AS_DATE;
            case "BOOLEAN": case "BIT": case "BOOL":
                return BOOLEAN;
            case "TEXT": case "MEDIUMTEXT": case "LONGTEXT": case "MULTI_LINE":
                return MULTI_LINE;
            default:
                Long byName = getSubTypeIdForName(t);
                return byName.equals(INVALIDTYPE) ? PLAIN : byName;
        }
    }

    public static Boolean isNumberType(Long subType) {
        return NUMBER.equals(subType) || POSITIVE_NUMBER.equals(subType) || DECIMAL_NUMBER.equals(subType) || CURRENCY.equals(subType)
                || PERCENT.equals(subType) || AUTO_NUMBER.equals(subType) || GEO_NUM.equals(subType);
    }

    public static String getMySqlTypeFromJavaSqlType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                return "BIGINT";
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return "DOUBLE";
            case Types.BIT: case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DATETIME";
            case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB:
                return "TEXT";
            default:
                return "VARCHAR";
        }
    }

    /** PostgreSQL reports some types under other JDBC codes; null where the type has no MySQL form. */
    public static String getMySqlTypeFromPostgreSqlType(int sqlType) {
        switch (sqlType) {
            case Types.OTHER: case Types.ARRAY: case Types.STRUCT: case Types.JAVA_OBJECT:
                return null;
            default:
                return getMySqlTypeFromJavaSqlType(sqlType);
        }
    }

    /** The value that a cell of this type takes when its imported value is dropped. */
    public static Object getResetValueForType(Long subType, boolean nullable) {
        if (nullable) {
            return null;
        }
        if (isNumberType(subType)) {
            return "0";
        }
        if (BOOLEAN.equals(subType)) {
            return "false";
        }
        return "";
    }

    /** Converts a date format written with the user's letters (dd/MM/yyyy and the like) into a Java pattern. */
    public static String getJavaDateFormat(String format) {
        if (format == null) {
            return null;
        }
        return format.replace("YYYY", "yyyy").replace("YY", "yy").replace("DD", "dd").replace("hh24", "HH").replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss");
    }

    /** The value with the currency symbols and codes removed, so that the number left can be parsed. */
    public static String getMagicCurrency(String value) {
        return value == null ? null : value.replaceAll("[\\p{Sc}]|\\b[A-Z]{3}\\b", "").trim();
    }

    public static String getSpacelessCurrency(String value) {
        return value == null ? null : value.replaceAll("\\s+", "");
    }

    public static String convertForImport(Long id, int num, String name, String name3, Object obj, String[] stringArr, ZDBRequest request, boolean flag, Object obj8, Object obj9, boolean flag10, boolean flag11, Integer num12, boolean flag13) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.convertForImport not written yet");
    }

    public static String getCurrencyValueWithCode(String name, String name1, String[] stringArr, ZDBRequest request, Character[] characters) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getCurrencyValueWithCode not written yet");
    }

    public static String getCurrencyValueWithSymbol(String name, Object obj, String[] stringArr, ZDBRequest request, Character[] characters) {
        throw new UnsupportedOperationException("ZDBUserDefinedTypeAPI.getCurrencyValueWithSymbol not written yet");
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

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
        "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "dd-MM-yyyy", "MM-dd-yyyy", "dd MMM yyyy", "MMM dd, yyyy", "dd-MMM-yyyy"};

    /**
     * The first date pattern that reads the whole value; isMultiDate[0] is set when more than one
     * pattern reads it (the order of day and month is then a guess). Null when none does.
     */
    public static SimpleDateFormat identifyFormat(String value, boolean[] isMultiDate) {
        SimpleDateFormat found = null;
        int matches = 0;
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.ENGLISH);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            if (value != null && f.parse(value.trim(), pos) != null && pos.getIndex() == value.trim().length()) {
                matches++;
                if (found == null) {
                    found = f;
                }
            }
        }
        if (isMultiDate != null && isMultiDate.length > 0) {
            isMultiDate[0] = matches > 1;
        }
        return found;
    }
}
