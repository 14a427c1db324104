package com.adventnet.zoho.za.sheet.summation;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZADataConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Totals of a pivot's or summary's values over rows of the query result: the value of every
 * result row whose group instances hold the given values, combined by the value's function (sum
 * for SUM and COUNT, least for MIN, greatest for MAX, mean for AVG). When the result holds the
 * report's own rows (hitQuery, a projection report), a COUNT counts them.
 */
public class ZAFormulaSumGenrator implements ZADataConstants
{
    private final ChartContext ctx;
    private final boolean hitQuery;
    private RowSummation rowSummation;

    public ZAFormulaSumGenrator(ChartContext ctx, boolean hitQuery)
    {
        this.ctx = ctx;
        this.hitQuery = hitQuery;
    }

    public RowSummation getRowSummationData()
    {
        if (rowSummation == null)
        {
            rowSummation = new RowSummation();
        }
        return rowSummation;
    }

    /** The totals of the current query result, each computed once. */
    public class RowSummation
    {
        private final Map<List<Object>, Number> cache = new HashMap<List<Object>, Number>();

        /** The total of valRow's value over the rows whose instances hold rowKeys' (and colKeys') values; null when no row does. */
        public Number getData(Row valRow, Map<Row, Object> rowKeys, Map<Row, Object> colKeys)
        {
            Map<Row, Object> keys = new HashMap<Row, Object>(rowKeys);
            if (colKeys != null)
            {
                keys.putAll(colKeys);
            }
            List<Object> cacheKey = new ArrayList<Object>();
            cacheKey.add(valRow);
            cacheKey.add(keys);
            if (cache.containsKey(cacheKey))
            {
                return cache.get(cacheKey);
            }
            int valIdx = ctx.getIndexByInstance(valRow);
            Map<Integer, Object> idxKeys = new HashMap<Integer, Object>();
            for (Map.Entry<Row, Object> e : keys.entrySet())
            {
                idxKeys.put(ctx.getIndexByInstance(e.getKey()), e.getValue());
            }
            int fn = String.valueOf(valRow.get(4)).hashCode();
            double total = 0;
            int count = 0;
            List<Object[]> rows = ctx.getDataProvider().getDataList();
            for (Object[] row : rows == null ? new ArrayList<Object[]>() : rows)
            {
                if (!matches(row, idxKeys) || valIdx < 0 || valIdx >= row.length)
                {
                    continue;
                }
                Object v = row[valIdx];
                if (fn == COUNT && hitQuery)
                {
                    total += v == null ? 0 : 1;
                    count++;
                    continue;
                }
                if (!(v instanceof Number))
                {
                    continue;
                }
                double d = ((Number) v).doubleValue();
                total = count == 0 ? d : fn == MIN ? Math.min(total, d) : fn == MAX ? Math.max(total, d) : total + d;
                count++;
            }
            Number result = count == 0 ? null : fn == AVG ? total / count : total;
            cache.put(cacheKey, result);
            return result;
        }

        private boolean matches(Object[] row, Map<Integer, Object> idxKeys)
        {
            for (Map.Entry<Integer, Object> e : idxKeys.entrySet())
            {
                int idx = e.getKey();
                if (idx < 0 || idx >= row.length || !Objects.equals(String.valueOf(row[idx]), String.valueOf(e.getValue())))
                {
                    return false;
                }
            }
            return true;
        }
    }
}
