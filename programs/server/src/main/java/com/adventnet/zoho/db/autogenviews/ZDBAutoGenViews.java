package com.adventnet.zoho.db.autogenviews;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.report.ZDBAnalysisViewAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Charts made for a table without the user designing them: each text (dimension) column of the
 * table charted by the count of its rows or by the sum of a number (measure) column. The result
 * map gets AUTOGENRESULT (SUCCESS, or NOCOLUMNS when the table has nothing to chart), OBJID the
 * table and VIEWIDS the charts made.
 */
public class ZDBAutoGenViews {

    /** Charts of the table: one for each dimension column, by the first measure column or by count. */
    public Object createSampleViews(Long tableId, ZDBRequestHttpImpl request, HashMap resultMap) throws Exception {
        return createSampleViews(tableId, null, request, resultMap);
    }

    /** As above, the charts put into the folder when one is given. */
    Object createSampleViews(Long tableId, Long folderId, ZDBRequestHttpImpl request, HashMap resultMap) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tableId, request);
        List<Object[]> measures = columns(vc, true);
        List<Long> viewIds = new ArrayList<Long>();
        for (Object[] dim : columns(vc, false)) {
            if (viewIds.size() >= maxViews()) {
                break;
            }
            viewIds.add(createChart(vc, dim, measures.isEmpty() ? null : measures.get(0), folderId, request));
        }
        return result(tableId, viewIds, resultMap);
    }

    /**
     * Charts about one column of the table: a number column summed by each dimension column; a
     * dimension column by its count and by the sum of each measure column.
     */
    public Object analyzeColumn(Long colId, Long tableId, ZDBRequestHttpImpl request, HashMap resultMap) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tableId, request);
        Object[] col = vc.viewColsMap.get(colId);
        if (col == null) {
            throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[] {colId}, null);
        }
        List<Long> viewIds = new ArrayList<Long>();
        if (isMeasure(col)) {
            for (Object[] dim : columns(vc, false)) {
                if (viewIds.size() >= maxViews()) {
                    break;
                }
                viewIds.add(createChart(vc, dim, col, null, request));
            }
        } else {
            viewIds.add(createChart(vc, col, null, null, request));
            for (Object[] measure : columns(vc, true)) {
                if (viewIds.size() >= maxViews()) {
                    break;
                }
                viewIds.add(createChart(vc, col, measure, null, request));
            }
        }
        return result(tableId, viewIds, resultMap);
    }

    /** The most charts made at once: the setting zdb.autogen.max.views. */
    static int maxViews() {
        return Integer.parseInt(ZDBGlobalSettings.get("zdb.autogen.max.views", "5")); // No I18N
    }

    /** The visible measure (number) or dimension columns of the table, in their order. */
    static List<Object[]> columns(ViewConfig vc, boolean measures) {
        List<Object[]> cols = new ArrayList<Object[]>();
        for (Object[] col : vc.viewCols) {
            if (!Boolean.FALSE.equals(col[12]) && isMeasure(col) == measures) {
                cols.add(col);
            }
        }
        return cols;
    }

    private static boolean isMeasure(Object[] col) {
        return col[17] instanceof Number && ZDBMetaDataUtil.isNumericType(((Number) col[17]).longValue());
    }

    /**
     * Saves a chart of the table: the dimension column on the x axis and the sum of the measure
     * column (or the count of the rows) on the y axis, named after them; its id.
     */
    static Long createChart(ViewConfig table, Object[] dim, Object[] measure, Long folderId, ZDBRequestHttpImpl request) throws Exception {
        Long dbId = table.getDBID();
        String title = measure == null ? "Count of " + dim[2] : measure[2] + " by " + dim[2]; // No I18N
        JSONArray axisColumns = new JSONArray();
        axisColumns.put(new JSONObject().put("columnname", dim[2]).put("type", "xaxis")); // No I18N
        axisColumns.put(new JSONObject().put("columnname", measure == null ? dim[2] : measure[2]).put("type", "yaxis").put("operation", measure == null ? "count" : "sum")); // No I18N
        JSONObject json = new JSONObject().put("title", ZDBMetaDataUtil.handleObjectName(dbId, request, title)).put("viewtype", "chart").put("graphtype", "BEST").put("axiscolumns", axisColumns); // No I18N
        return saveChart(json, table.viewId, folderId, request);
    }

    /** Saves the chart the JSON describes (see ZDBAnalysisViewAPI) on the table, into the folder when given; its id. */
    static Long saveChart(JSONObject json, Long tableObjId, Long folderId, ZDBRequestHttpImpl request) throws Exception {
        Long dbId = ZDBCacheAPI.getConfig(tableObjId, request).getDBID();
        ZDBAnalysisViewAPI.createAnalysisView(json, request, tableObjId, dbId, request.getZUID(), false, null);
        Long viewId = ((Number) request.getAttribute("OBJID_APIREQUEST")).longValue(); // No I18N
        if (folderId != null) {
            ZDBNavigation.moveTo(viewId, folderId, request);
        }
        return viewId;
    }

    static Object result(Long objId, List<Long> viewIds, HashMap resultMap) {
        resultMap.put("AUTOGENRESULT", viewIds.isEmpty() ? "NOCOLUMNS" : "SUCCESS"); // No I18N
        resultMap.put("OBJID", objId); // No I18N
        resultMap.put("VIEWIDS", viewIds); // No I18N
        return resultMap;
    }
}
