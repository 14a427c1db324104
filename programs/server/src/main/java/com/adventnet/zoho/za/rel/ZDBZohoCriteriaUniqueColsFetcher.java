package com.adventnet.zoho.za.rel;

import com.adventnet.zoho.db.api.ZDBReportAPICriteria;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.rel.model.ZRTable;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects, while a criteria is parsed, the tables and the columns it names (by their display
 * names, quoted or not); the names in the criteria stay as they are.
 */
public class ZDBZohoCriteriaUniqueColsFetcher implements ZDBReportAPICriteria.TableAliasFetcher
{
    private final ZRGraphModel graphModel;
    private final ZDBRequest req;
    private final Set<ZRTable> tableSet = new LinkedHashSet<ZRTable>();
    private final Set<Long> columnIds = new LinkedHashSet<Long>();

    public ZDBZohoCriteriaUniqueColsFetcher(ZRGraphModel graphModel, ZDBRequest req)
    {
        this.graphModel = graphModel;
        this.req = req;
    }

    @Override
    public String[] getTableColumnDetails(String viewName, String colName) throws Exception
    {
        String table = unquote(viewName);
        if (table == null)
        {
            return null;
        }
        Object[] tabDet = graphModel.getTabDetByDispName(table);
        tabDet = tabDet == null ? graphModel.getTabDetByName(table) : tabDet;
        if (tabDet == null)
        {
            return null;
        }
        tableSet.add(new ZRTable((String) tabDet[0]));
        String col = unquote(colName);
        if (col != null)
        {
            ViewConfig vc = ZDBCacheAPI.getConfig((Long) tabDet[3], req);
            Object[] colDet = vc.allViewColLCaseDispNameMap.get(col.toLowerCase());
            colDet = colDet == null ? vc.viewColNameMap.get(col) : colDet;
            if (colDet != null)
            {
                columnIds.add((Long) colDet[0]);
            }
        }
        return null;
    }

    private static String unquote(String name)
    {
        if (name != null && name.length() > 1 && (name.startsWith("\"") || name.startsWith("`")))
        {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    public Set<ZRTable> getTableSet()
    {
        return tableSet;
    }

    public Set<Long> getColumnIdsSet()
    {
        return columnIds;
    }
}
