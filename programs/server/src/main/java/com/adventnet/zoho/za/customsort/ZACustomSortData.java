package com.adventnet.zoho.za.customsort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A custom sort order of a column: the values in the order the user gave them. A global order
 * (global 1) is shared by every view that sorts the column by it; a view that changes it works
 * on a copy of its own.
 */
public class ZACustomSortData
{
    private final Long id;
    private final Long columnId;
    private final int global;
    private final List<Object> values;
    private final long modifiedTime;
    volatile long lastAccessTime = System.currentTimeMillis();

    public ZACustomSortData(Long id, Long columnId, int global, List<Object> values, long modifiedTime)
    {
        this.id = id;
        this.columnId = columnId;
        this.global = global;
        this.values = new ArrayList<Object>(values);
        this.modifiedTime = modifiedTime;
    }

    public Long getId()
    {
        return id;
    }

    public Long getColumnId()
    {
        return columnId;
    }

    public int getGlobal()
    {
        return global;
    }

    public List<Object> getValues()
    {
        return Collections.unmodifiableList(values);
    }

    public long getModifiedTime()
    {
        return modifiedTime;
    }
}
