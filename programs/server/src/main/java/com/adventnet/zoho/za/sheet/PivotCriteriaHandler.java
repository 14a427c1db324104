package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.za.ChartContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles one pair of a pivot's criteria string ("key-P-value", see PivotUtil): the instance key
 * and its value. A subclass matches the key to the query's columns and records the value by
 * position (valMap), or the position of the value column (valPos) for a "-V-" value; it sets
 * discontinue when the key names no column, so that the rest of the criteria is not handled.
 */
public abstract class PivotCriteriaHandler
{
    String key;
    String val;
    final ChartContext ctx;
    int valPos = -1;
    boolean showValueAsSorted;
    boolean discontinue;
    final Map<Integer, String> valMap = new HashMap<Integer, String>();

    PivotCriteriaHandler(String key, ChartContext ctx)
    {
        this.ctx = ctx;
        int idx = key == null ? -1 : key.indexOf(PivotUtil.PPAT);
        this.key = idx < 0 ? key : key.substring(0, idx);
        this.val = idx < 0 ? "" : key.substring(idx + PivotUtil.PPAT.length());
    }

    abstract void handleCriteria() throws Exception;
}
