package com.adventnet.zoho.za.filter;

import java.util.List;

/**
 * The values a filter offers. With a jump of 2 the list alternates the value the criteria use and
 * the value shown; with 1 it holds the values alone.
 */
public class ZAFilterData
{
    private ZAFilterInput filterInput;
    private final List dataList;
    private final int jump;

    public ZAFilterData(List dataList, int jump)
    {
        this(null, dataList, jump);
    }

    public ZAFilterData(ZAFilterInput filterInput, List dataList, int jump)
    {
        this.filterInput = filterInput;
        this.dataList = dataList;
        this.jump = jump;
    }

    public List getDataList()
    {
        return dataList;
    }

    public int getJump()
    {
        return jump;
    }

    public ZAFilterInput getFilterInput()
    {
        return filterInput;
    }

    public void setFilterInput(ZAFilterInput filterInput)
    {
        this.filterInput = filterInput;
    }
}
