package com.adventnet.zoho.db.similartables;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches a table (the reference) and the tables it looks up to with a table of another place
 * (the parent) and the tables that one looks up to, so views of the reference can be built over
 * the parent. A looked-up table matches the parent's looked-up table of the same name, else the
 * one sharing the most column names; one sharing none stays unmatched.
 */
public class SimilarTables {
    private final Long refTblObjId;
    private final Long parTblObjId;
    private final ZDBRequest req;
    private final Map<Long, Long> matchedTableIds = new HashMap<Long, Long>();
    private final Map<String, String> matchedTableNames = new HashMap<String, String>();

    public SimilarTables(Long refTblObjId, Long parTblObjId, ZDBRequest request) {
        this.refTblObjId = refTblObjId;
        this.parTblObjId = parTblObjId;
        this.req = request;
    }

    public void generateIdMap() throws Exception {
        matchedTableIds.clear();
        matchedTableNames.clear();
        ViewConfig refVc = ZDBCacheAPI.getConfig(refTblObjId, req);
        ViewConfig parVc = ZDBCacheAPI.getConfig(parTblObjId, req);
        match(refVc, parVc);
        List<ViewConfig> candidates = lookedUpTables(parVc);
        for (ViewConfig refParent : lookedUpTables(refVc)) {
            ViewConfig best = null;
            int bestCount = 0;
            for (ViewConfig cand : candidates) {
                if (cand.getDisplayName().equalsIgnoreCase(refParent.getDisplayName())) {
                    best = cand;
                    break;
                }
                int count = commonColumns(refParent, cand);
                if (count > bestCount) {
                    best = cand;
                    bestCount = count;
                }
            }
            if (best != null) {
                match(refParent, best);
                candidates.remove(best);
            }
        }
    }

    public Map<Long,Long> getMatchedTableIds() {
        return matchedTableIds;
    }

    public Map<String,String> getMatchedTableNames() {
        return matchedTableNames;
    }

    private void match(ViewConfig ref, ViewConfig par) {
        matchedTableIds.put(ref.viewId, par.viewId);
        matchedTableNames.put(ref.getDisplayName(), par.getDisplayName());
    }

    private List<ViewConfig> lookedUpTables(ViewConfig vc) throws Exception {
        ZRGraphModel graph = ZRGraphUtil.getGraphModel(vc.getDBID(), req);
        List<ViewConfig> tables = new ArrayList<ViewConfig>();
        Long ownTableId = ZRGraphUtil.getTableIdByTableObjId(graph, vc.viewId);
        if (ownTableId == null) {
            return tables;
        }
        for (Long tableId : ZRGraphUtil.getParentTablesId(graph, ownTableId)) {
            tables.add(ZDBCacheAPI.getConfig(ZRGraphUtil.getTableObjIdByTableId(graph, tableId), req));
        }
        return tables;
    }

    private static int commonColumns(ViewConfig a, ViewConfig b) {
        Set<String> names = new HashSet<String>();
        for (Object[] col : a.viewCols) {
            names.add(String.valueOf(col[2]).toLowerCase());
        }
        int count = 0;
        for (Object[] col : b.viewCols) {
            if (names.contains(String.valueOf(col[2]).toLowerCase())) {
                count++;
            }
        }
        return count;
    }
}
