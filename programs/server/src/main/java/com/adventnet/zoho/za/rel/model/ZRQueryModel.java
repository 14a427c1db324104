package com.adventnet.zoho.za.rel.model;

import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The tables of a report's query as the relations join them. */
public class ZRQueryModel
{
    private final boolean multiPath;

    /** The tables (ids) of the query in the database's graph of relations. */
    public ZRQueryModel(ZRGraphModel graphModel, Set<Long> tableIds)
    {
        List<Long> tables = new ArrayList<Long>(new LinkedHashSet<Long>(tableIds));
        ZRGraphUtil.sortTablesIdList(graphModel, tables);
        boolean multi = false;
        if (!tables.isEmpty())
        {
            Long base = tables.get(tables.size() - 1);
            for (Long table : tables)
            {
                multi |= !table.equals(base) && ZRPathUtil.getPaths(graphModel, base, table).size() > 1;
            }
        }
        this.multiPath = multi;
    }

    /** Whether some table of the query is joined to the base table in more than one way. */
    public boolean isMultiPath()
    {
        return multiPath;
    }
}
