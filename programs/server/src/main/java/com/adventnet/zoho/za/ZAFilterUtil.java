package com.adventnet.zoho.za;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.FiscalYear;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Reading and rewriting the criteria of a view's filters. A criteria is a comma separated list of
 * values, each value in single quotes ('' stands for a quote inside a value). Number ranges are
 * written as "B from:to", "G n" (above), "U n" (n and above), "L n" (below), "I n" (n and below) and
 * "E n" (equal); a date range as "B dd MMM yyyy - dd MMM yyyy". A relative date filter (operation PF)
 * holds names such as TODAY, YESTERDAY, TOMORROW, THISWEEK, THISMONTH, THISQUARTER, THISYEAR, or
 * LAST_n_UNIT, PREVIOUS_n_UNIT and NEXT_n_UNIT with the unit HOURS, DAYS, WEEKS, MONTHS, QUARTERS
 * or YEARS: LAST counts back from now including the current unit, PREVIOUS the n whole units before
 * the current one, NEXT the n whole units after it.
 */
public class ZAFilterUtil implements ZADataConstants
{
    private static final String[] UNITS = {"HOURS", "DAYS", "WEEKS", "MONTHS", "QUARTERS", "YEARS"};

    /** The first position at or after pos that holds no white space (the length when none). */
    public static int skipWhiteSpace(String value, int pos)
    {
        while (pos < value.length() && Character.isWhitespace(value.charAt(pos)))
        {
            pos++;
        }
        return pos;
    }

    /** Appends the number that starts at pos (sign, digits, one decimal point) and returns the position after it. */
    public static int parseAndAppendInt(StringBuilder sbf, String value, int pos)
    {
        if (pos < value.length() && (value.charAt(pos) == '-' || value.charAt(pos) == '+'))
        {
            sbf.append(value.charAt(pos++));
        }
        boolean point = false;
        while (pos < value.length())
        {
            char c = value.charAt(pos);
            if (Character.isDigit(c))
            {
                sbf.append(c);
            }
            else if (c == '.' && !point)
            {
                point = true;
                sbf.append(c);
            }
            else
            {
                break;
            }
            pos++;
        }
        return pos;
    }

    /** The values of a criteria; with removeQuotes each value is given without its quotes. */
    public static List<String> getCriteriaAsList(String criteria, boolean removeQuotes)
    {
        List<String> list = new ArrayList<String>();
        if (criteria == null)
        {
            return list;
        }
        int pos = skipWhiteSpace(criteria, 0);
        int len = criteria.length();
        while (pos < len)
        {
            StringBuilder val = new StringBuilder();
            if (criteria.charAt(pos) == '\'')
            {
                pos++;
                while (pos < len)
                {
                    char c = criteria.charAt(pos);
                    if (c == '\'' && pos + 1 < len && criteria.charAt(pos + 1) == '\'')
                    {
                        val.append(removeQuotes ? "'" : "''");
                        pos += 2;
                        continue;
                    }
                    if (c == '\'')
                    {
                        pos++;
                        break;
                    }
                    val.append(c);
                    pos++;
                }
                list.add(removeQuotes ? val.toString() : "'" + val + "'");
                pos = skipWhiteSpace(criteria, pos);
            }
            else
            {
                int end = criteria.indexOf(',', pos);
                end = end < 0 ? len : end;
                list.add(criteria.substring(pos, end).trim());
                pos = end;
            }
            if (pos < len && criteria.charAt(pos) == ',')
            {
                pos = skipWhiteSpace(criteria, pos + 1);
            }
        }
        return list;
    }

    /** The operation code of a filter row: relative date filters (PF) work on the date itself. */
    public static int getZAOperationOpCode(Row row)
    {
        int[] conf = ZAMetaAnalysisUtil.TYPE_VS_CONF_MAP.get(row.getTableName());
        String op = (String) row.get(conf == null ? 5 : conf[0]);
        if ("PF".equals(op))
        {
            return DATE;
        }
        return op.hashCode();
    }

    /** The id of a criteria row (generated now when the row is new); null for other rows. */
    public static Long generateAndGetUVHValIfZACriteriaRow(Row row) throws DataAccessException
    {
        if (!"ZACriteria".equals(row.getTableName()))
        {
            return null;
        }
        Object id = row.get(1);
        if (id instanceof UniqueValueHolder)
        {
            UniqueValueHolder uvh = (UniqueValueHolder) id;
            if (uvh.getValue() == null)
            {
                ZDBPackageAccessUtil.generateValue("ZACriteria", uvh);
            }
            return ((Number) uvh.getValue()).longValue();
        }
        return id == null ? null : ((Number) id).longValue();
    }

    /** Boolean criteria are kept as '1' and '0'; PostgreSQL compares booleans with 'true' and 'false'. */
    public static void changeBooleanCriteria_pgsql(DataObject config) throws DataAccessException
    {
        if (config == null)
        {
            return;
        }
        for (String table : new String[] {"ZACriteria", "ZAVMFilters"})
        {
            int[] conf = ZAMetaAnalysisUtil.TYPE_VS_CONF_MAP.get(table);
            Iterator<Row> it = config.getRows(table);
            while (it.hasNext())
            {
                Row row = it.next();
                Object op = row.get(conf[0]);
                Object cr = row.get(6);
                if (!"GROUPBY_BOOLEAN".equals(op) || !(cr instanceof String))
                {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (String val : getCriteriaAsList((String) cr, true))
                {
                    sb.append(sb.length() == 0 ? "" : ",").append('\'')
                            .append("1".equals(val) ? "true" : "0".equals(val) ? "false" : val.replace("'", "''")).append('\'');
                }
                row.set(6, sb.toString());
                config.updateRow(row);
            }
        }
    }

    /** Individual values (filter type 1) of a number are discrete, a range (2) continuous. */
    public static int getNumericFilterOpCode(int opCode, int filterType)
    {
        if (opCode == DISCRETE && filterType == 2)
        {
            return CONTINUOUS;
        }
        if (opCode == CONTINUOUS && filterType == 1)
        {
            return DISCRETE;
        }
        return opCode;
    }

    /** The filter operation and the filter type (1 values, 2 range) for a column of the given operation and add-on type. */
    public static String[] getOpAndFTVals(String operation, String addOnType)
    {
        int op = operation.hashCode();
        Integer opType = OPERATION_VS_TYPE_MAP.get(op);
        boolean range = opType != null && opType >= 30 && opType < 50 && op != DISCRETE;
        if (op == DISCRETE && addOnType != null && addOnType.hashCode() == NUMBER)
        {
            range = false;
        }
        return new String[] {operation, range ? "2" : "1"};
    }

    /**
     * The SQL that compares a number column with a value: 1 &gt;, 2 &gt;=, 3 &lt;, 4 &lt;=, 6 &lt;&gt;,
     * 7 =. The value must be a number.
     */
    public static String processNumberCriteria(int opType, String colName, String value)
    {
        String num = new BigDecimal(value.trim()).toPlainString();
        String[] ops = {null, " > ", " >= ", " < ", " <= ", null, " <> ", " = "};
        if (opType < 1 || opType >= ops.length || ops[opType] == null)
        {
            throw new IllegalArgumentException("Unknown number criteria type " + opType);
        }
        return colName + ops[opType] + num;
    }

    /** Throws when a date range of the criteria does not parse or ends before it starts. */
    public static boolean isValidDateRange(String criteria, DataObject dao, Boolean includeTime) throws Exception
    {
        DateFormat df = Boolean.TRUE.equals(includeTime) ? ZAUIConstants.DATETIME_FORMAT.get() : ZAUIConstants.DATE_FORMAT.get();
        for (String val : getCriteriaAsList(criteria, true))
        {
            if (val.length() < 2 || val.charAt(0) != 'B' || val.indexOf('-') < 0)
            {
                continue;
            }
            int start = skipWhiteSpace(val, 1);
            int idx = val.indexOf('-', start);
            Date from = df.parse(val.substring(start, idx).trim());
            Date to = df.parse(val.substring(idx + 1).trim());
            if (to.before(from))
            {
                throw new IllegalArgumentException("Date range ends before it starts: " + val);
            }
        }
        return true;
    }

    /**
     * Reads the relative date value that starts at startPos (inside its quotes), appends the SQL
     * condition on colName for it, and returns the position after the value's closing quote.
     */
    public static int getRelDateCriteria(String colName, String criteria, int startPos, StringBuilder computed, Boolean exclude, long dbId, ZDBRequest req, FiscalYear fiscalYear, int weekStartDay, int weekMode) throws Exception
    {
        int end = criteria.indexOf('\'', startPos);
        end = end < 0 ? criteria.length() : end;
        String name = criteria.substring(startPos, end).trim();
        Date[] range = getRelDateRange(name, new Date(), fiscalYear, weekStartDay);
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String from = sqlFormat.format(range[0]);
        String to = sqlFormat.format(range[1]);
        if (Boolean.TRUE.equals(exclude))
        {
            computed.append("(").append(colName).append(" < '").append(from).append("' or ").append(colName).append(" >= '").append(to).append("')");
        }
        else
        {
            computed.append("(").append(colName).append(" >= '").append(from).append("' and ").append(colName).append(" < '").append(to).append("')");
        }
        return end < criteria.length() ? end + 1 : end;
    }

    /** The start (inclusive) and end (exclusive) of a relative date value at the given time. */
    public static Date[] getRelDateRange(String name, Date now, FiscalYear fiscalYear, int weekStartDay)
    {
        String unit;
        int count;
        int shift;
        if (name.indexOf('_') < 0)
        {
            String[][] fixed = {{"TODAY", "DAYS", "0"}, {"YESTERDAY", "DAYS", "-1"}, {"TOMORROW", "DAYS", "1"}, {"THISWEEK", "WEEKS", "0"},
                    {"THISMONTH", "MONTHS", "0"}, {"THISQUARTER", "QUARTERS", "0"}, {"THISYEAR", "YEARS", "0"}};
            String[] found = null;
            for (String[] f : fixed)
            {
                if (f[0].equals(name))
                {
                    found = f;
                }
            }
            if (found == null)
            {
                throw new IllegalArgumentException("Unknown relative date " + name);
            }
            unit = found[1];
            count = 1;
            shift = Integer.parseInt(found[2]);
        }
        else
        {
            int i1 = name.indexOf('_');
            int i2 = name.lastIndexOf('_');
            String dir = name.substring(0, i1);
            count = Integer.parseInt(name.substring(i1 + 1, i2));
            unit = name.substring(i2 + 1);
            if ("LAST".equals(dir))
            {
                shift = 1 - count;
            }
            else if ("PREVIOUS".equals(dir))
            {
                shift = -count;
            }
            else if ("NEXT".equals(dir))
            {
                shift = 1;
            }
            else
            {
                throw new IllegalArgumentException("Unknown relative date " + name);
            }
        }
        int u = java.util.Arrays.asList(UNITS).indexOf(unit);
        if (u < 0)
        {
            throw new IllegalArgumentException("Unknown relative date unit " + unit);
        }
        Calendar cal = new GregorianCalendar();
        cal.setFirstDayOfWeek(weekStartDay);
        cal.setTime(now);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int field;
        int step = 1;
        if (u == 0)
        {
            field = Calendar.HOUR_OF_DAY;
        }
        else
        {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            field = Calendar.DATE;
            if (u == 2)
            {
                while (cal.get(Calendar.DAY_OF_WEEK) != weekStartDay)
                {
                    cal.add(Calendar.DATE, -1);
                }
                step = 7;
            }
            else if (u >= 3)
            {
                int fiscalStart = fiscalYear == null ? 0 : fiscalYear.getFiscalMonth() - 1;
                int months = u == 3 ? 1 : u == 4 ? 3 : 12;
                int monthsIn = ((cal.get(Calendar.MONTH) - fiscalStart) % months + months) % months;
                cal.set(Calendar.DATE, 1);
                cal.add(Calendar.MONTH, -monthsIn);
                field = Calendar.MONTH;
                step = months;
            }
        }
        cal.add(field, shift * step);
        Date from = cal.getTime();
        cal.add(field, count * step);
        return new Date[] {from, cal.getTime()};
    }

    /**
     * The weeks of a year when week 1 is the week that holds the year's first day (the fiscal year's
     * first day with a fiscal year) and weeks start on weekStartDay.
     */
    public static int getMaxWeekForJan1Week1Mode(int year, Calendar calendar, int weekStartDay, FiscalYear fiscalYear, int weekMode)
    {
        int startMonth = fiscalYear == null ? 0 : fiscalYear.getFiscalMonth() - 1;
        Calendar start = new GregorianCalendar(fiscalYear == null || startMonth == 0 ? year : year - 1, startMonth, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 1);
        end.add(Calendar.DATE, -1);
        int lead = ((start.get(Calendar.DAY_OF_WEEK) - weekStartDay) % 7 + 7) % 7;
        long days = (end.getTimeInMillis() - start.getTimeInMillis() + 12L * 3600 * 1000) / (24L * 3600 * 1000) + 1;
        return (int) ((lead + days + 6) / 7);
    }
}
