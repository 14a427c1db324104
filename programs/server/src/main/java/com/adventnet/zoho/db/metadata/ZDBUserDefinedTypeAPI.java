package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportConstants;
import com.zoho.bi.datatypeutil.FileMetaDataConfig;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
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

    /** The database type of the sub type's column (as ColumnDetails.DATA_TYPE holds it). */
    public static String getDataTypeForSubType(Long subType) {
        return (String) typeOf(subType)[1];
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
    public static String getResetValueForType(Long subType, boolean nullable) {
        if (nullable) {
            return "\\N"; //the import file's null marker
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

    /**
     * The imported text of a cell as the database loads it, "\\N" for null. errorMsg[0] is left
     * "NONE" when the value converts, else set to a message that starts with the import error text
     * (the row is skipped) or the import warning text (the cell is reset).
     */
    public static String convertForImport(Long subType, int maxSize, String value, String dateFormat, Object currencyInfo, String[] errorMsg, ZDBRequest req, boolean applyTZone, Object userTZone, Object separators, boolean truncateMilliSeconds, boolean nullable, Integer geoRole, boolean isPgBuild) throws Exception {
        return convertForImport(subType, maxSize, value, dateFormat, (String) currencyInfo, errorMsg, req, applyTZone, (String) userTZone, (Character[]) separators, truncateMilliSeconds, nullable, geoRole, false, isPgBuild, false);
    }

    public static String convertForImport(Long subType, int maxSize, String value, String dateFormat, String currencyInfo, String[] errorMsg, ZDBRequest req, boolean applyTZone, String userTZone, Character[] separators, boolean truncateMilliSeconds, boolean nullable, Integer geoRole, boolean isUserPk, boolean isPgBuild, boolean isInteg) throws Exception {
        errorMsg[0] = "NONE"; //No I18N
        if (value == null || value.trim().isEmpty() || "\\N".equals(value)) {
            if (isUserPk) {
                errorMsg[0] = I18NAPI.g(req, "zrpt.importutil.importfail.err") + " " + I18NAPI.g(req, "zrpt.importutil.importfail.nullinpk");
                return "\\N";
            }
            if (!nullable) {
                errorMsg[0] = I18NAPI.g(req, "zrpt.importutil.importfail.warn");
                String reset = getResetValueForType(subType, false);
                return reset == null ? "\\N" : reset;
            }
            return "\\N";
        }
        String converted;
        if (NUMBER.equals(subType) || POSITIVE_NUMBER.equals(subType) || AUTO_NUMBER.equals(subType)) {
            converted = ZDBDataValidator.isNumber(value, separators) ? ZDBDataValidator.getValueForValidation(value, NUMBER, separators) : null;
            if (converted != null && POSITIVE_NUMBER.equals(subType) && converted.startsWith("-")) {
                converted = null;
            }
        } else if (DECIMAL_NUMBER.equals(subType) || PERCENT.equals(subType) || GEO_NUM.equals(subType)) {
            converted = ZDBDataValidator.getValueForValidation(value, subType, separators);
            converted = isParsableNumber(converted) ? converted : null;
            if (converted != null && GEO_NUM.equals(subType) && geoRole != null) {
                boolean isLat = Integer.valueOf(6).equals(geoRole), isLng = Integer.valueOf(7).equals(geoRole);
                if ((isLat && !ZDBDataValidator.isLatGeo(converted)) || (isLng && !ZDBDataValidator.isLngGeo(converted))) {
                    converted = null;
                }
            }
        } else if (CURRENCY.equals(subType)) {
            converted = ZDBDataValidator.getCurrencyValueAsDecimalString(value, currencyInfo, errorMsg, req, separators);
            if (!"NONE".equals(errorMsg[0])) {
                converted = null;
            }
        } else if (DATE.equals(subType) || DATE_AS_DATE.equals(subType)) {
            Date date = parseDate(value.trim(), dateFormat, applyTZone ? userTZone : null);
            if (date == null) {
                converted = null;
            } else {
                long time = date.getTime();
                if (truncateMilliSeconds) {
                    time = time - (time % 1000);
                }
                if (DATE.equals(subType)) {
                    converted = String.valueOf(time);
                } else {
                    SimpleDateFormat out = new SimpleDateFormat(truncateMilliSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS"); //No I18N
                    converted = out.format(new Date(time));
                }
            }
        } else if (BOOLEAN.equals(subType)) {
            String v = value.trim().toLowerCase();
            int idx = ZDBDataValidator.BOOLEANVALUES.indexOf(v);
            if (idx < 0) {
                converted = null;
            } else {
                boolean b = idx % 2 == 0;
                converted = isPgBuild ? String.valueOf(b) : (b ? "1" : "0");
            }
        } else if (EMAIL.equals(subType)) {
            converted = ZDBDataValidator.isEmail(value.trim()) ? value.trim() : null;
        } else if (URL.equals(subType)) {
            converted = ZDBDataValidator.isUrl(value.trim()) ? value.trim() : null;
        } else {
            converted = value;
            if (!isInteg && maxSize > 0 && converted.length() > maxSize) {
                errorMsg[0] = I18NAPI.g(req, "zrpt.importutil.importfail.warn") + " " + I18NAPI.g(req, "zrpt.importutil.importfail.truncated");
                converted = converted.substring(0, maxSize);
            }
        }
        if (converted == null) {
            errorMsg[0] = I18NAPI.g(req, "zrpt.importutil.importfail.err") + " " + I18NAPI.g(req, "zrpt.importutil.importfail.invalidformat", getSubTypeDispName(subType));
            return "\\N";
        }
        return converted;
    }

    private static boolean isParsableNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The date read by the given format (in the user's letters) or, failing that, by the first format that reads the whole value;
     * else a whole number as a count of milliseconds (format MILLI), as the tables store dates and a workspace's backup holds them.
     */
    private static Date parseDate(String value, String dateFormat, String timeZone) {
        List<SimpleDateFormat> formats = new ArrayList<>();
        if (dateFormat != null && !dateFormat.isEmpty() && !ZDBImportConstants.MILLI.equalsIgnoreCase(dateFormat)) {
            formats.add(new SimpleDateFormat(getJavaDateFormat(dateFormat), Locale.ENGLISH));
        }
        SimpleDateFormat identified = identifyFormat(value, null);
        if (identified != null) {
            formats.add(identified);
        }
        for (SimpleDateFormat f : formats) {
            f.setLenient(false);
            if (timeZone != null && !timeZone.isEmpty()) {
                f.setTimeZone(TimeZone.getTimeZone(timeZone));
            }
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(value, pos);
            if (d != null && pos.getIndex() == value.length()) {
                return d;
            }
        }
        return value.matches("-?\\d{1,18}") ? new Date(Long.parseLong(value)) : null;
    }

    /** The locale of a currency setting "language;country;" (English, United States when none is given). */
    private static Locale currencyLocale(String currencyInfo) {
        if (currencyInfo == null || currencyInfo.isEmpty() || currencyInfo.equalsIgnoreCase("None")) { //No I18N
            currencyInfo = "en;US;"; //No I18N
        }
        Locale locale = FileMetaDataConfig.LOCALE_INSTANCES.get(currencyInfo);
        if (locale == null) {
            String[] parts = currencyInfo.split(";");
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return locale;
    }

    private static Currency currencyOf(String currencyInfo) {
        try {
            return Currency.getInstance(currencyLocale(currencyInfo));
        } catch (IllegalArgumentException e) {
            return Currency.getInstance(Locale.US);
        }
    }

    /** The number left when the text at the start or the end of the value is taken away; null when the value has no such text. */
    private static String stripAffix(String value, String affix) {
        String v = value.trim();
        boolean negative = false;
        if (v.startsWith("-")) {
            negative = true;
            v = v.substring(1).trim();
        }
        if (v.toUpperCase().startsWith(affix.toUpperCase())) {
            v = v.substring(affix.length());
        } else if (v.toUpperCase().endsWith(affix.toUpperCase())) {
            v = v.substring(0, v.length() - affix.length());
        } else {
            return null;
        }
        v = v.trim();
        return negative ? "-" + v : v;
    }

    /** The value as a decimal string when it is a number in the given separators; null else. */
    private static String toDecimal(String number, Character[] separators) {
        if (number == null || number.isEmpty() || !ZDBDataValidator.isDigitFound(number)) {
            return null;
        }
        String decimal = ZDBDataValidator.getValueForValidation(number, DECIMAL_NUMBER, separators);
        return isParsableNumber(decimal) ? decimal : null;
    }

    /** Whether the value is a number with the ISO code of the setting's currency before or after it ("USD 12.50"). */
    public static boolean isCurrencyValueWithCode(String value, String[] currencyInfo, ZDBRequest req, Character[] separators) {
        if (value == null) {
            return false;
        }
        return toDecimal(stripAffix(value, currencyOf(currencyInfo[0]).getCurrencyCode()), separators) != null;
    }

    public static String getCurrencyValueWithCode(String value, String currencyInfo, String[] errorMsg, ZDBRequest req, Character[] separators) {
        String decimal = toDecimal(stripAffix(value, currencyOf(currencyInfo).getCurrencyCode()), separators);
        if (decimal == null) {
            errorMsg[0] = I18NAPI.g(req, "zrpt.importutil.importfail.invalidcurrformat");
            return "\\N";
        }
        return decimal;
    }

    /** Whether the value is a number with the symbol of the setting's currency before or after it ("$12.50"). */
    public static boolean isCurrencyValueWithSymbol(String value, String[] currencyInfo, Character[] separators) {
        if (value == null) {
            return false;
        }
        Locale locale = currencyLocale(currencyInfo[0]);
        return toDecimal(stripAffix(value, currencyOf(currencyInfo[0]).getSymbol(locale)), separators) != null;
    }

    /** The number of a value written with a currency symbol; the symbol is the setting's (a String) or that of the format (a DecimalFormat). */
    public static String getCurrencyValueWithSymbol(String value, Object currency, String[] errorMsg, ZDBRequest req, Character[] separators) {
        String symbol;
        if (currency instanceof DecimalFormat) {
            symbol = ((DecimalFormat) currency).getDecimalFormatSymbols().getCurrencySymbol();
        } else {
            String info = (String) currency;
            symbol = currencyOf(info).getSymbol(currencyLocale(info));
        }
        String number = stripAffix(value, symbol);
        String decimal = toDecimal(number == null ? value : number, separators);
        if (decimal == null) {
            errorMsg[0] = I18NAPI.g(req, "zrpt.importutil.importfail.invalidcurrformat");
            return "\\N";
        }
        return decimal;
    }

    /** Whether the format of the setting's locale reads the whole value. */
    public static boolean isValidCurrencyValue(String value, DecimalFormat format, String currencyInfo, Character[] separators) {
        if (value == null || format == null) {
            return false;
        }
        ParsePosition pos = new ParsePosition(0);
        String v = value.trim();
        return format.parse(v, pos) != null && pos.getIndex() == v.length();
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
