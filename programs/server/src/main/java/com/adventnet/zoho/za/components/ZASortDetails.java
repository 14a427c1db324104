package com.adventnet.zoho.za.components;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

/**
 * The sort type of each sorted view column instance of a chart or summary (the stored ZAVCIProp
 * sort type: 1 ascending, 2 descending, 3 custom order), kept in the chart context under SORT_TYPE.
 */
public class ZASortDetails
{
    private final Map<Row, Integer> rowVsSortType;

    public ZASortDetails(Map<Row, Integer> rowVsSortType)
    {
        this.rowVsSortType = rowVsSortType == null ? new HashMap<Row, Integer>() : rowVsSortType;
    }

    /** One sorted instance, such as the colour legend's. */
    public ZASortDetails(Row vciRow, int sortType)
    {
        this(new HashMap<Row, Integer>());
        rowVsSortType.put(vciRow, sortType);
    }
}
