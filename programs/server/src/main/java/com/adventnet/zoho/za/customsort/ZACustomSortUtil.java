package com.adventnet.zoho.za.customsort;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.IndexHashList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Custom sort orders as the charts and pivots apply them. */
public class ZACustomSortUtil
{
    /** The values of the order the chart's category is sorted by. */
    public static IndexHashList getCustOrderList(ChartContext ctx) throws Exception
    {
        return getCustOrderList(ctx.getSortDetails().getCustomSortId(), ctx);
    }

    /** The values of the order, in it; empty when it is not stored. */
    public static IndexHashList getCustOrderList(Long csId, ChartContext ctx) throws Exception
    {
        IndexHashList list = new IndexHashList();
        ZACustomSortData data = csId == null ? null : ZACustomSortCacheAPI.getCustSortData(csId, ctx.getZDBRequest());
        if (data != null)
        {
            list.addAll(data.getValues());
        }
        return list;
    }

    /**
     * A pivot's column and row instances that have no order of their own take the global order of
     * their column, when there is one (the lowest id of them).
     */
    public static void addCustomSortIfGlobalForPivot(DataObject ipData, ChartContext ctx, List<Row> xRows, List<Row> yRows) throws Exception
    {
        List<Row> rows = new ArrayList<Row>();
        if (xRows != null)
        {
            rows.addAll(xRows);
        }
        if (yRows != null)
        {
            rows.addAll(yRows);
        }
        for (Row vci : rows)
        {
            Object colId = vci.get(3);
            if (colId == null || ipData.getRow("ZACSToView", vci) != null)
            {
                continue;
            }
            Criteria cr = new Criteria(new Column(ZACustomSortCacheAPI.CONFIG, "COLUMN_ID"), colId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column(ZACustomSortCacheAPI.CONFIG, "GLOBAL"), 1, QueryConstants.EQUAL));
            DataObject global = ZDBPersistenceUtil.getPersistence().get(ZACustomSortCacheAPI.CONFIG, cr);
            Long csId = null;
            Iterator<Row> it = global.getRows(ZACustomSortCacheAPI.CONFIG);
            while (it.hasNext())
            {
                Long id = ((Number) it.next().get("ID")).longValue();
                csId = csId == null || id < csId ? id : csId;
            }
            if (csId != null)
            {
                Row link = new Row("ZACSToView");
                link.set(1, csId);
                link.set(2, vci.get(1));
                ipData.addRow(link);
            }
        }
    }
}
