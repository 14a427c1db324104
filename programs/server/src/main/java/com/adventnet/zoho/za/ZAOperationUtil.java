package com.adventnet.zoho.za;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.za.operation.OperationUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The names of the operations of an analysis as users read them, and the check that a field of a
 * config names an operation the analysis knows. A name is the message "zrpt.za.operation." and
 * the operation in the user's language, else the English name.
 */
public class ZAOperationUtil
{
    private static volatile Map<String, String> displayNames = Collections.emptyMap();

    /** Operations shown by the column's name alone. */
    private static final Set<String> PLAIN_OPERATIONS = Set.of("GROUPBY", "GROUPBY_BOOLEAN", "ACTUAL", "GEO", "GEO_NUM", "MEACATEGORY", "DISCRETE", "CONTINUOUS", "VIEWFORMULA", "AGG_FORMULA", "DATE", "TIMESTAMP"); // No I18N

    /** Builds the English names of the operations; run once when the server starts. */
    public static void initialize()
    {
        Map<String, String> names = new HashMap<>();
        String[][] pairs = {
            {"SUM", "Sum"}, {"AVG", "Average"}, {"COUNT", "Count"}, {"DC", "Distinct Count"}, {"MAX", "Maximum"}, {"MIN", "Minimum"}, // No I18N
            {"STD", "Standard Deviation"}, {"STDDEV", "Standard Deviation"}, {"VARIANCE", "Variance"}, {"MEDIAN", "Median"}, {"STATS_MODE", "Mode"}, // No I18N
            {"MX_DATE", "Latest"}, {"MI_DATE", "Earliest"}, {"YEAR", "Year"}, {"QUARTER", "Quarter"}, {"MONTH", "Month"}, {"WEEK", "Week"}, // No I18N
            {"WEEKDAY", "Day of Week"}, {"DAY", "Day"}, {"HOUR", "Hour"}, {"ABSQUARTER", "Quarter & Year"}, {"ABSMONTH", "Month & Year"}, // No I18N
            {"ABSWEEK", "Week & Year"}, {"ABSHOUR", "Date & Hour"}, {"ABSMINUTE", "Date & Minute"} // No I18N
        };
        for (String[] pair : pairs)
        {
            names.put(pair[0], pair[1]);
        }
        displayNames = Collections.unmodifiableMap(names);
    }

    /** The operation's name for the user; the operation itself when it has none. */
    public static String getI18NDisplayOp(String operation, ZDBRequest req)
    {
        if (operation == null)
        {
            return null;
        }
        String key = "zrpt.za.operation." + operation.toLowerCase(); // No I18N
        String msg = req == null ? key : I18NAPI.getValForRequest(req, key);
        if (msg != null && !msg.equals(key))
        {
            return msg;
        }
        String name = displayNames.get(operation);
        return name != null ? name : operation;
    }

    /** A field's label: the column's name, and the operation in brackets unless it only groups, e.g. "Sales (Sum)". */
    public static String getDisplayString(String operation, String displayName, ZDBRequest req)
    {
        if (operation == null || PLAIN_OPERATIONS.contains(operation))
        {
            return displayName;
        }
        return displayName + " (" + getI18NDisplayOp(operation, req) + ")";
    }

    public static String getDisplayStringForLbl(String colName, String operation, ZDBRequest req)
    {
        return getDisplayString(operation, colName, req);
    }

    /**
     * Throws ZA_NO_SUCH_OPERATION unless the row's operation (a view column, criteria or filter row)
     * is one the analysis knows, or for a criteria or filter row a date filter's function.
     */
    public static void validateOperation(Row row, Long dbId, ZDBRequest req) throws Exception
    {
        int[] conf = ZAMetaAnalysisUtil.TYPE_VS_CONF_MAP.get(row.getTableName());
        Object operation = conf == null ? null : row.get(conf[0]);
        boolean filterFunc = conf != null && conf[3] == 1 && operation != null
                && (operation.hashCode() == ZAFilterConstants.FILTER_DT_ABS_FUNC || operation.hashCode() == ZAFilterConstants.FILTER_DT_REL_FUNC);
        if (operation == null || (!filterFunc && OperationUtil.getZAOperation(operation.hashCode()) == null))
        {
            throw new ZDBException(ZAErrorCodes.ZA_NO_SUCH_OPERATION, new Object[]{operation}, null);
        }
    }
}
