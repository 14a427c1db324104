/*
 * Groups rows by a boolean column and turns its stored values into labels, converted values and
 * SQL filter text. Values arrive in several forms: the strings "true"/"false"/"1"/"0", Boolean, or
 * Integer 1/0. Two static lookup tables map each of these forms to one canonical entry. Display
 * entries hold an English label at index 0, an I18NAPI key at index 1 and a canonical token at
 * index 2; index 1 is localized when a ChartContext is present, and index 0 is used otherwise. The
 * filter methods build their conditions by filling named slots of ZAQueryFormats templates with
 * the column and with fixed SQL fragments.
 */
package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAQueryFormats;
import com.adventnet.zoho.za.rel.model.internal.BooleanTableModelValue;
import com.adventnet.zoho.za.rel.model.internal.TableModelValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupByBooleanOperation extends GroupByOperation implements DisplayOperation
{

    public GroupByBooleanOperation(String operation)
    {
        super(operation);
    }

    public ZAQueryCol getQueryCol(ZAQueryIP input) throws Exception
    {
        return OperationUtil.getBooleanGroupCol(input);
    }

    /**
     * This method returns the Operation to be persisted. <br>
     * 
     * @return operation string of the operation to be persisted.
     */
    public String getPersistedOperation()
    {
        // The operation is saved as the generic "GROUPBY" rather than as the name passed to the
        // constructor.
        return "GROUPBY";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ///                        PRESENTATION INTERFACE IMPLEMENTATION                        ///
    ////////////////////////////////////////////////////////////////////////////////////////////

    public String formatTickLbl(String label, ChartContext context, int[] subTypeCodes) throws Exception
    {
        // A label equal to the context's null marker is returned unchanged; any other label is
        // localized through its index-1 key, so "1" becomes the localized form of
        // "zrpt.common.js.yes".
        if (label != null && label.equals(context.getNullValueForData()))
        {
            return label;
        }
        String[] displayVal = DISPLAYMAP.get(label);
        return I18NAPI.getValForRequest(context.getZDBRequest(), displayVal[1]);
    }

    public Object getConvertedValue(Object val, ChartContext context)
    {
        if (val == null || val.equals(context.getNullValueForData()))
        {
            return val;
        }
        // Both "0" and Integer 0 become Boolean.FALSE; values not in the table, such as "Unknown",
        // pass through unchanged.
        return (TABLEVALMAP.containsKey(val)) ? TABLEVALMAP.get(val) : val;
    }

    public List formatTickLbl(List modelList, ChartContext context, int[] subTypeCodes) throws Exception
    {
        int size = modelList.size();
        List boolList = new ArrayList(size);
        for (int i = 0; i < size; i++)
        {
            Object boolEl = modelList.get(i);
            // Null elements and elements equal to the null marker both become the context's null
            // marker, so the output list stays the same length and order as the input.
            if (boolEl == null || boolEl.toString().equals(context.getNullValueForData()))
            {
                boolList.add(context.getNullValueForData());
            }
            else
            {
                String[] displayVal = DISPLAYMAP.get(modelList.get(i));
                boolList.add(I18NAPI.getValForRequest(context.getZDBRequest(), displayVal[1]));
            }
        }
        return boolList;
    }

    @Override
    public boolean isString(int graphType, int group)
    {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ///                         PRESENTATION BASED UTIL                                     ///
    ////////////////////////////////////////////////////////////////////////////////////////////

    private static final Map<Object, String[]> DISPLAYMAP = Collections.unmodifiableMap(new HashMap<Object, String[]>()
    {
        {
            put("true", new String[]
            { "Yes", "zrpt.common.js.yes", "true" });
            put("false", new String[]
            { "No", "zrpt.common.js.no", "false" });
            put(null, new String[]
            { "Unknown", "zrpt.za.analysis.nullcode", "--NULL--" });
            put("Unknown", new String[]
            { "Unknown", "zrpt.za.analysis.nullcode", "--NULL--" });
            put(true, new String[]
            { "Yes", "zrpt.common.js.yes", "true" });
            put(false, new String[]
            { "No", "zrpt.common.js.no", "false" });
            put(1, new String[]
            { "Yes", "zrpt.common.js.yes", "true" });
            put(0, new String[]
            { "No", "zrpt.common.js.no", "false" });
            put("1", new String[]
            { "Yes", "zrpt.common.js.yes", "true" });
            put("0", new String[]
            { "No", "zrpt.common.js.no", "false" });

        }
    });

    /**
     * Unlike the display table, this table has no null or "Unknown" entry, so
     * getTableModelBoolValue returns null for those keys.
     */
    private static final Map<Object, Boolean> TABLEVALMAP = Collections.unmodifiableMap(new HashMap<Object, Boolean>()
    {
        {
            put("true", Boolean.TRUE);
            put("false", Boolean.FALSE);
            put(Boolean.TRUE, Boolean.TRUE);
            put(Boolean.FALSE, Boolean.FALSE);
            put("1", Boolean.TRUE);
            put("0", Boolean.FALSE);
            put(1, Boolean.TRUE);
            put(0, Boolean.FALSE);
        }
    });

    public static Boolean getTableModelBoolValue(Object key)
    {
        return TABLEVALMAP.get(key);
    }

    public static String[] getDisplayBoolValue(Object key)
    {
        return DISPLAYMAP.get(key);
    }

    /**
     * Maps the boolean values to the conditions used in the WHERE clause
     */

    private static final Map<String, String> VALMAP = Collections.unmodifiableMap(new HashMap<String, String>()
    {
        {
            put("true", " = 1 ");
            put("false", " = 0 ");
            put("--NULL--", " is NULL ");
        }
    });

    private static final Map<String, String> LESSTHANVALMAP = Collections.unmodifiableMap(new HashMap<String, String>()
    {
        {
            put("true", " <= 1 ");
            put("false", " <= 0 ");
            put("--NULL--", " is NULL ");
        }
    });

    @Override
    public String getDisplayVal(Object originalVal, Object[] viewColDet, ChartContext context)
    {
        if (originalVal != null)
        {
            // The entry at index 71 is what this method returns for null values. Both the literal
            // "--NULL--" and that entry short-circuit to it.
            String defNullVal = (String) viewColDet[71];
            if ("--NULL--".equals(originalVal) || originalVal.equals(defNullVal))
            {
                return defNullVal;
            }
        }
        // A null originalVal skips the check above and resolves through the null key, so with no
        // context it displays "Unknown".
        String[] displayVal = DISPLAYMAP.get(originalVal);
        if (context != null)
        {
            return I18NAPI.getValForRequest(context.getZDBRequest(), displayVal[1]);
        }
        return displayVal[0];
    }

    @Override
    public String getVUDAbsCriteria(int oprID, String fnCol, ChartContext context, String val) throws Exception
    {
        Object[] absFormat = ZAQueryFormats.BOOLEAN_EQUAL;
        // Anything other than the exact string "true", including null, becomes "false", so the
        // condition always tests one of the two values.
        val = ("true".equals(val)) ? "true" : "false";
        Object[][] values =
        {
        { "COL", fnCol },
        { "VAL", val } };
        return ZAQueryFormats.format(absFormat, values);
    }

    @Override
    public String getVUDRangeCriteria(int oprID, String fnCol, String selCol, ChartContext context, String startVal, String endVal) throws Exception
    {
        Object[][] values = null;
        Object[] absFormat = null;

        // startVal must be non-null. Equal ends give a single equality, such as " = 1 " for
        // "true". Different ends fill both slots of the range template, so "false" to "true" gives
        // " <= 0 " and " <= 1 ".
        if (startVal.equals(endVal))
        {
            values = new Object[][]
            { { "COL", fnCol }, { "VAL", VALMAP.get(startVal) } };
            absFormat = ZAQueryFormats.BOOL_EQUAL;
        }
        else
        {
            values = new Object[][]
            { { "COL", fnCol }, { "FIRSTVAL", LESSTHANVALMAP.get(startVal) }, { "SECONDVAL", LESSTHANVALMAP.get(endVal) } };
            absFormat = ZAQueryFormats.BOOL_RANGE;
        }
        return ZAQueryFormats.format(absFormat, values);
    }




    @Override
    public String getLegendFilterVal(Object val)
    {
        // val must be non-null. Boolean.TRUE prints as "true" and so becomes "1"; any other text,
        // such as "--NULL--", is returned unchanged.
        String value = val.toString();
        switch(value)
        {
            case "true":
                value = "1";
                break;
            case "false":
                value = "0";
                break;
        }
        return value;
    }

    @Override
    public TableModelValue getTableModelvalueInst(boolean remCastAsBinary, boolean isVectorWise)
    {
        // Only the vector-wise path gets a value handler, namely the shared instance;
        // remCastAsBinary does not affect the result.
        if (isVectorWise)
        {
            return BooleanTableModelValue.getInstance();
        }
        return null;
    }

    @Override
    public Object getDrillCrValFromString(String val, ChartContext context)
    {
        if (val == null)
        {
            return "--NULL--";
        }

        // The comparison is case-sensitive: only the exact "yes" maps to "true", and "Yes" or
        // "true" map to "false".
        return "yes".equals(val) ? "true" : "false";
    }

    @Override
    public String getDummyFilterOriginalValue()
    {
        return "1,";
    }
}
