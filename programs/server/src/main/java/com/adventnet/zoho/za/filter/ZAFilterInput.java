package com.adventnet.zoho.za.filter;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;

/** What a filter's values are fetched for: the chart, the column and the filter type (1 values, 2 range). */
public class ZAFilterInput
{
    private final ChartContext ctx;
    private final ZAFieldInstance fieldIns;
    private final int subTypeCode;

    public ZAFilterInput(ChartContext ctx, ZAFieldInstance fieldIns, int subTypeCode)
    {
        this.ctx = ctx;
        this.fieldIns = fieldIns;
        this.subTypeCode = subTypeCode;
    }

    public ChartContext getChartContext()
    {
        return ctx;
    }

    public ZAFieldInstance getFieldInstance()
    {
        return fieldIns;
    }

    public int getSubTypecode()
    {
        return subTypeCode;
    }
}
