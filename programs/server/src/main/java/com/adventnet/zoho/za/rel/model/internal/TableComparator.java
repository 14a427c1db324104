package com.adventnet.zoho.za.rel.model.internal;

import com.adventnet.zoho.za.rel.model.ZRTable;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders tables so that a child comes before the tables it looks up: the table with the most
 * tables above it first, then by name. The first table is the base the others must be parents of.
 */
public class TableComparator implements Comparator<ZRTable>
{
    private final ZRGraphModel graphModel;
    private final Map<String, Integer> parentCount = new HashMap<String, Integer>();

    public TableComparator(ZRGraphModel graphModel)
    {
        this.graphModel = graphModel;
    }

    @Override
    public int compare(ZRTable t1, ZRTable t2)
    {
        int c = Integer.compare(parents(t2.getTableName()), parents(t1.getTableName()));
        return c != 0 ? c : t1.getTableName().compareTo(t2.getTableName());
    }

    private int parents(String tableName)
    {
        Integer count = parentCount.get(tableName);
        if (count == null)
        {
            Long tableId = graphModel.getTableIdFromTblName(tableName);
            count = tableId == null ? 0 : ZRGraphUtil.getParentTablesId(graphModel, tableId).size();
            parentCount.put(tableName, count);
        }
        return count;
    }
}
