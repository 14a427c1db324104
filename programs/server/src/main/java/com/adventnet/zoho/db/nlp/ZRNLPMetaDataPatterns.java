package com.adventnet.zoho.db.nlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The workspace's usage patterns: in how many of its reports each column (ZAViewColInst column 3)
 * or aggregate formula (column 17) is used.
 */
public class ZRNLPMetaDataPatterns {
    private final Map<Long, Integer> usageCounts = new HashMap<>();

    public ZRNLPMetaDataPatterns(Long dbId, ZDBRequest request) throws Exception {
        List<Object> viewIds = new ArrayList<>();
        Iterator<Row> objects = DataAccess.get("ZDBDBObject", new Criteria(new Column("ZDBDBObject", "DBID"), dbId, QueryConstants.EQUAL)).getRows("ZDBDBObject");
        while (objects.hasNext()) {
            viewIds.add(objects.next().get("ID"));
        }
        if (viewIds.isEmpty()) {
            return;
        }
        Iterator<Row> viewCols = DataAccess.get("ZAViewColInst", new Criteria(new Column("ZAViewColInst", "VIEWID"), viewIds.toArray(), QueryConstants.IN)).getRows("ZAViewColInst");
        Set<String> counted = new HashSet<>();
        while (viewCols.hasNext()) {
            Row viewCol = viewCols.next();
            for (Object id : new Object[] {viewCol.get(3), viewCol.get(17)}) {
                // A column used twice in one report counts once.
                if (id != null && counted.add(viewCol.get("VIEWID") + "_" + id)) {
                    usageCounts.merge(((Number) id).longValue(), 1, Integer::sum);
                }
            }
        }
    }

    public int getColumnUsageCount(Long columnId, ZDBRequest request) {
        return usageCounts.getOrDefault(columnId, 0);
    }
}
