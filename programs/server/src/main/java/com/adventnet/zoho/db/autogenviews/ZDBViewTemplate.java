package com.adventnet.zoho.db.autogenviews;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Views made from patterns: the sample charts of a table, or the charts of one table made again over a similar table. */
public class ZDBViewTemplate {

    /** The sample charts of the table (see ZDBAutoGenViews), put into the folder. */
    public Object createViewFromTemplate(Long tableId, Long folderId, ZDBRequestHttpImpl request, HashMap resultMap) throws Exception {
        return new ZDBAutoGenViews().createSampleViews(tableId, folderId, request, resultMap);
    }

    /**
     * Makes the charts, pivots and summaries built on the table refTableId again over the table tableId, put
     * into the folder folderId: each column is taken from the table matched to its own (see
     * DBConfig.getMatchedTableIds) by its name; a view with a column the match lacks is left out.
     * The result map gets AUTOGENRESULT, OBJID and VIEWIDS, as ZDBAutoGenViews fills it.
     */
    public Object createViewsFromTable(Long tableId, Long refTableId, Long folderId, ZDBRequestHttpImpl request, HashMap resultMap) throws Exception {
        ViewConfig target = ZDBCacheAPI.getConfig(tableId, request);
        Long dbId = target.getDBID();
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
        Map<Long, Long> matchedTables = dbConfig.getMatchedTableIds(refTableId, tableId, request);
        ArrayList<Long> refIds = new ArrayList<Long>();
        refIds.add(refTableId);
        List<Long> viewIds = new ArrayList<Long>();
        for (Long viewId : ZDBCopyReportUtil.getAllDependentViews(refIds, ZDBCacheAPI.getConfig(refTableId, request).getDBID(), request)) {
            ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
            if (!(vc instanceof AnalysisViewConfig) || !refTableId.equals(vc.viewDet[9])) {
                continue;
            }
            JSONObject json = toJSON((AnalysisViewConfig) vc, matchedTables, dbId, request);
            if (json != null) {
                viewIds.add(ZDBAutoGenViews.saveChart(json, tableId, folderId, request));
            }
        }
        return ZDBAutoGenViews.result(tableId, viewIds, resultMap);
    }

    /** The view as ZDBAnalysisViewAPI describes it, over the matched tables; null when a column has no match. */
    private static JSONObject toJSON(AnalysisViewConfig vc, Map<Long, Long> matchedTables, Long dbId, ZDBRequestHttpImpl request) throws Exception {
        DataObject dao = vc.getAnalysisDO(request);
        Row view = dao.getFirstRow("ZAAnalysisView"); // No I18N
        JSONArray axisColumns = new JSONArray();
        Iterator<?> colInsts = dao.getRows("ZAViewColInst"); // No I18N
        while (colInsts.hasNext()) {
            Row colInst = (Row) colInsts.next();
            Long colId = (Long) colInst.get(3);
            Long tableObjId = colId == null ? null : vc.colIdTabObjIdMap.get(colId);
            Long matched = tableObjId == null ? null : matchedTables.get(tableObjId);
            Object[] col = matched == null ? null : ZDBCacheAPI.getConfig(tableObjId, request).viewColsMap.get(colId);
            ViewConfig matchedTable = matched == null ? null : ZDBCacheAPI.getConfig(matched, request);
            if (col == null || !hasColumn(matchedTable, (String) col[2])) {
                return null;
            }
            axisColumns.put(new JSONObject().put("tablename", matchedTable.getDisplayName()).put("columnname", col[2]) // No I18N
                .put("type", colInst.get(7)).put("operation", colInst.get(4))); // No I18N
        }
        String title = ZDBMetaDataUtil.handleObjectName(dbId, request, vc.getDisplayName());
        return new JSONObject().put("title", title).put("viewtype", viewType(vc.getViewType())) // No I18N
            .put("graphtype", view.get(3)).put("subgraphtype", view.get(6)).put("axiscolumns", axisColumns); // No I18N
    }

    private static boolean hasColumn(ViewConfig table, String dispName) {
        for (Object[] col : table.viewCols) {
            if (dispName.equals(col[2])) {
                return true;
            }
        }
        return false;
    }

    private static String viewType(int type) {
        return type == 3 ? "pivot" : type == 4 ? "summary" : type == 8 ? "widget" : "chart"; // No I18N
    }
}
