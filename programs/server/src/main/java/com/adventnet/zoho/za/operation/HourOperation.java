/*
 * Groups date values by hour of day (0–23) and treats each hour as one of 24 fixed numeric
 * symbols. getZASelCol picks one of three SQL forms for the hour, depending on whether the column
 * holds real dates or epoch milliseconds and on the build type. The static list HOURLISTSTR is
 * filled with "0" to "23" by a static block, and it provides the symbol count, the reverse index
 * and the missing-value series. Display code can turn an hour into a 12-hour label, and the filter
 * strings prefix the hour with "H ".
 */
package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.IndexHashList;
import com.zoho.reports.framework.windowfun.WindowUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HourOperation extends AbstractDTFixedSymbol implements NumericFixedXYSymbol, DisplayOperation
{
    public HourOperation(String operation)
    {
        super(operation);
    }

    @Override
    protected ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
    {
        String operation = ip.operation.trim();
        String selCol = ip.getFirstSelCol();
        String functionCol = null;

        // A remote database, or a column whose metadata entry at index 10 is "DATE_AS_DATE",
        // stores real dates, so the native HOUR() applies. Otherwise the column holds epoch
        // milliseconds.
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(ip.getDbId(), ip.getZDBRequest());

        boolean dateAsDate = false;
        if (ip.fieldIns.getColMetaList().get(0)[10].equals("DATE_AS_DATE"))
        {
            dateAsDate = true;
        }
        boolean dateIsNotMillisecond = isRemoteDB || dateAsDate;

        if (dateIsNotMillisecond)
        {
            // Remote Database don't save the date value as milliseconds, it will be saved as Date type
            functionCol = "HOUR(" + selCol + ")";
        }
        else
        {
            if (ZDBUtil.IS_ONPREMISE_BUILD)
            {
                functionCol = operation + "(" + ZDBGeneralUtil.getFromUnixTimeSQL(selCol) + ")";
            }
            else
            {
                // Non-negative milliseconds: 5,400,000 DIV 3,600,000 = 1, and 1 % 24 = 1. Negative
                // values count down from 23, so -1 ms gives 23 and -3,600,001 gives 23 -
                // ((3,600,000 DIV 3,600,000) % 24) = 22.
                functionCol = "(if((" + selCol + ">=0),(((" + selCol + ") DIV (3600000))%24),(23-((((ABS(" + selCol + "))-1) DIV (3600000))%24))))";
            }
        }

        return new ZAQueryCol(functionCol);
    }

    private static String[] symVals = new String[24];

    private static IndexHashList<String> symValList = null;

    static final IndexHashList<String> HOURLISTSTR = new IndexHashList();

    @Override
    public Object getConvertedValue(Object value, ChartContext context)
    {
        String val = value.toString();
        // Numbers pass through unchanged. Numeric strings of at most two characters, such as "7",
        // become Integer 7. Anything longer, such as "123", stays as the original object.
        return (value instanceof Number) ? value : (ZDBDataValidator.isNumber(val) && (val.length() <= 2)) ? Integer.parseInt(val) : value;
    }

    @Override
    public ZACompUtil.ZAComparator getComparator()
    {
        return new ZACompUtil.NumberComparator();
    }

    @Override
    public IndexHashList<String> getSymbolicValues()
    {
        return HOURLISTSTR;
    }

    @Override
    public Number getSymNumberValue(Object value)
    {
        return (Number) value;
    }

    @Override
    public Number getRevSymNumberValue(Object value)
    {
        // Mirrors the index across the 24 symbols: hour 5 gives 24 - 5 - 1 = 18.
        return new Integer(HOURLISTSTR.size() - ((Number) value).intValue() - 1);
    }

    @Override
    public int getSymbolCount()
    {
        return HOURLISTSTR.size();
    }

    double[] minMax =
    { 0, 23 };

    static
    {
        // Runs once at class load and gives HOURLISTSTR its 24 entries, which the size-based
        // methods depend on.
        for (int i = 0; i <= 23; i++)
        {
            HOURLISTSTR.add(i + "");
        }
    }

    @Override
    public double[] getMinMax()
    {
        return minMax;
    }

    @Override
    public String getSubType(boolean dateAsStr)
    {
        return "POSITIVE_NUMBER";
    }

    @Override
    public String getLegendFilterVal(Object val)
    {
        // Hour 5 gives "H 5"; getFilterCriteria reuses this prefixed form.
        return "H " +val;
    }

    @Override
    public String getDummyFilterOriginalValue()
    {
        return "H 1,";
    }

    @Override
    public String getFilterCriteria(Object val)
    {
        return getLegendFilterVal(val);
    }

    @Override
    public List<Number> getMissingValueList(Long min, Long max, boolean insertNullAtStart, Object dataTypeRefVal, FiscalYear fYear, int weekStartDay, int weekMode)
    {
        // min and max do not narrow the result: all 24 hours are listed, optionally after a
        // leading null. Each hour is cast to the class of dataTypeRefVal through
        // WindowUtil.dataTypeMap, so that reference value must be non-null and of a mapped class.
        List<Number> missList = new ArrayList(HOURLISTSTR.size() + 1);
        if (insertNullAtStart == true)
        {
            missList.add(null);
        }
        WindowUtil.ArithmeticOpPerformer op1 = WindowUtil.dataTypeMap.get(dataTypeRefVal.getClass());
        for (int i = 0, j = HOURLISTSTR.size(); i < j; i++)
        {
            missList.add(op1.cast(Integer.valueOf(i)));
        }
        return missList;
    }

    @Override
    public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode)
    {
        // The caller must supply Calendar objects in both arrays. For hour 14, interval[0] is set
        // to 14:00:00.000 and interval[1] to 14:59:59.999 on reference[0]'s date.
        int hour = Integer.parseInt(String.valueOf(object));
        interval[0].set(reference[0].get(Calendar.YEAR), reference[0].get(Calendar.MONTH), reference[0].get(Calendar.DATE), hour, 0, 0);
        interval[0].set(Calendar.MILLISECOND, 0);
        interval[1].set(reference[0].get(Calendar.YEAR), reference[0].get(Calendar.MONTH), reference[0].get(Calendar.DATE), hour, 59, 59);
        interval[1].set(Calendar.MILLISECOND, 999);
    }

    @Override
    public int getDateType()
    {
        return 2;
    }

    @Override
    public String getDisplayVal(Object originalVal, Object[] viewColDet, ChartContext context)
    {
        String origVal = (originalVal == null) ? null : String.valueOf(originalVal);
        if (origVal != null)
        {
            String defNullVal = (String) viewColDet[71];
            if (origVal.equals("--NULL--") || origVal.equals(defNullVal))
            {
                return defNullVal;
            }
            
            String hourFmt = ((String) viewColDet[35]);
            Integer intVal =  Integer.valueOf(origVal);
            // Only the "12-h" format converts: 0 gives "12 AM", 12 gives "12 PM", 15 gives "3 PM"
            // and 9 gives "9 AM". Any other format returns the hour unchanged as text.
            if(hourFmt!= null && !hourFmt.equals("dd MMM, yyyy HH:mm:ss") && hourFmt.equals("12-h"))
            {
                if(intVal.intValue() == 0)
                {
                    origVal = "12 AM";
                }
                else if(intVal.intValue() == 12)
                {
                    origVal = "12 PM";
                }
                else if(intVal.intValue() > 12)
                {
                    intVal = intVal.intValue() - 12;
                    origVal = intVal.toString() + " PM";
                }
                else
                {
                    origVal = origVal + " AM";
                }
            }
        }
        return origVal;
    }

    @Override
    public boolean isExprCol()
    {
        return false;
    }

}
