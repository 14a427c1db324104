package com.adventnet.zoho.za.timeline;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * How a dashboard's timeline finds the date column of each report: the columns it prefers (names,
 * in order) and the sources it may search, in order: 0 the report's own date columns, 1 the tables
 * the report uses, 2 all tables related to them. The column association index is the last source
 * searched.
 */
public class ZRTimelineCompDet
{
    private static final List<Integer> ORDER = Collections.unmodifiableList(Arrays.asList(0, 1, 2));
    private final JSONArray prefCols;
    private final Integer colAssIdx;

    /** From the dashboard's ZRTimelineDet row: 5 preferred columns (a JSON array, or names separated by commas), 6 the index. */
    public ZRTimelineCompDet(Row tlRow)
    {
        String pc = (String) tlRow.get(5);
        JSONArray cols = new JSONArray();
        if (pc != null && pc.trim().startsWith("["))
        {
            cols = new JSONArray(pc);
        }
        else if (pc != null && !pc.trim().isEmpty())
        {
            for (String name : pc.split(","))
            {
                cols.put(name.trim());
            }
        }
        this.prefCols = cols;
        Object cai = tlRow.get(6);
        this.colAssIdx = cai == null ? ORDER.size() - 1 : ((Number) cai).intValue();
    }

    public JSONArray getPrefCOls()
    {
        return prefCols;
    }

    public List<Integer> getTLColOrder()
    {
        return ORDER;
    }

    public Integer getColAssIdx()
    {
        return colAssIdx;
    }
}
