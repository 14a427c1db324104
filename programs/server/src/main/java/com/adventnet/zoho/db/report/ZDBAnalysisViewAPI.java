package com.adventnet.zoho.db.report;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.za.ChartAction;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports described as JSON (the report API's ZOHO_VIEW_DATA): the view type (chart, pivot,
 * summary or widget), its title, graph type and its columns (axiscolumns: the table, column,
 * operation and the axis each is on), made into an analysis view's config and saved like one the
 * client sends.
 */
public class ZDBAnalysisViewAPI implements ZDBAnalysisViewAPIConstants {
    private static final Map<String, Integer> VIEW_TYPES = new HashMap<String, Integer>();
    private static final Map<String, String> OPERATIONS = new HashMap<String, String>();
    private static final Map<String, String> AXES = new HashMap<String, String>();

    static {
        VIEW_TYPES.put("chart", 2); //No I18N
        VIEW_TYPES.put("pivot", 3); //No I18N
        VIEW_TYPES.put("summary", 4); //No I18N
        VIEW_TYPES.put("widget", 8); //No I18N
        String[][] operations = {{"average", "AVG"}, {"dc", "DC"}, {"stddev", "STD"}, {"mode", "STATS_MODE"}, {"fulldate", "DATE"}, {"datetime", "TIMESTAMP"}, {"actual", "GROUPBY"}, {"dimension", "GROUPBY"}, {"measure", "ACTUAL"}}; //No I18N
        for (String[] operation : operations) {
            OPERATIONS.put(operation[0], operation[1]);
        }
        AXES.put("tooltip", "TEXTAXIS"); //No I18N
        AXES.put("summarize", "YAXIS"); //No I18N
    }

    /**
     * Saves the report that the JSON describes, on the table objId (or, with isUpdate, over the
     * report objId), writing the saved view's properties to the response; the request then holds
     * the report's id (OBJID_APIREQUEST).
     */
    public static ZDBRequest createAnalysisView(JSONObject json, ZDBRequestHttpImpl request, Long objId, Long dbId, Long zuId, boolean isUpdate, HttpServletResponse response) throws Exception {
        DataObject dao = createDataObject(json, request, objId, dbId, zuId, isUpdate, false);
        request.setAttribute("__ZDB__REQUEST_DO", dao); //No I18N
        request.setAttribute("ISCOMPCONFIG", Boolean.TRUE); //No I18N
        request.setAttribute("VIEWTYPE", ZDBMetaDataConstants.TYPES[((Number) dao.getFirstValue("ZDBDBObject", "TYPE")).intValue()]); //No I18N
        ChartAction.saveAnalysis(request, request.request, response);
        Object id = isUpdate ? objId : dao.getFirstValue("ZDBDBObject", 1); //No I18N
        request.setAttribute("OBJID_APIREQUEST", id instanceof UniqueValueHolder ? ((UniqueValueHolder) id).getValue() : id); //No I18N
        return request;
    }

    /**
     * The config of the report that the JSON describes: its object (named by its title; the
     * report objId itself with isUpdate), its view on the base table and one column instance for
     * each of its columns, in their order. A config only to be shown (forDisplay) is not checked
     * against the names already in the workspace.
     */
    public static DataObject createDataObject(JSONObject json, ZDBRequest request, Long objId, Long dbId, long zuId, boolean isUpdate, boolean forDisplay) throws Exception {
        String viewType = json.optString("viewtype", "chart").toLowerCase(); //No I18N
        Integer type = VIEW_TYPES.containsKey(viewType) ? VIEW_TYPES.get(viewType) : 2;
        String title = json.getString("title"); //No I18N
        Long baseTblObjId = isUpdate ? (Long) ZDBCacheAPI.getConfig(objId, request).viewDet[9] : objId;
        if (!isUpdate && !forDisplay) {
            ZDBMetaDataUtil.checkObjectNameExists(title, dbId);
        }
        DataObject dao = new WritableDataObject();
        Row dbObj = ZDBMetaDataUtil.createDBObject(dbId, title, json.optString("description", ""), type, System.currentTimeMillis(), zuId); //No I18N
        dbObj.set("PARENTVIEWID", baseTblObjId);
        if (isUpdate) {
            dbObj.set(1, objId);
        }
        dao.addRow(dbObj);
        if (!isUpdate && !forDisplay) {
            // a new report goes into the workspace's default folder, as an imported table does
            dao.addRow(ZDBMetaDataUtil.addFolderView((Long) ListDBObjectsController.getDefaultFolderInfo(dbId)[0], dbObj.get(1)));
        }
        String graphType = json.optString("graphtype", "BEST").toUpperCase(); //No I18N
        Row view = new Row("ZAAnalysisView"); //No I18N
        view.set(1, dbObj.get(1));
        view.set(2, baseTblObjId);
        view.set(3, graphType);
        view.set(4, title);
        view.set(5, Boolean.FALSE);
        view.set(6, json.optString("subgraphtype", graphType).toUpperCase()); //No I18N
        view.set(8, "RIGHT"); //No I18N
        view.set(9, Boolean.FALSE);
        view.set(11, Boolean.FALSE);
        dao.addRow(view);
        Row joinInfo = new Row("ZAViewRelJoinTypeInfo"); //No I18N
        joinInfo.set(1, dbObj.get(1));
        joinInfo.set(2, 1);
        dao.addRow(joinInfo);
        if (type == 3) {
            // a pivot's totals (ZAPivotViewProps, which the pivot sheet reads): each shown (0 hides it), neither at the top (2) nor at the left (4)
            Row totals = new Row("ZAPivotViewProps"); //No I18N
            totals.set(1, dbObj.get(1));
            totals.set(2, 1);
            totals.set(3, 3);
            totals.set(4, 1);
            totals.set(5, 3);
            dao.addRow(totals);
        }
        DBConfig dc = ZDBCacheAPI.getDBConfig(dbId, request);
        JSONArray columns = json.optJSONArray("axiscolumns"); //No I18N
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            String tableName = column.optString("tablename", null); //No I18N
            Long tblObjId = tableName == null ? baseTblObjId : getTableObjIDFromTableName(dc, tableName);
            Object[] col = tblObjId == null ? null : getColumn(ZDBCacheAPI.getConfig(tblObjId, request), column.getString("columnname")); //No I18N
            if (col == null) {
                throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[] {column.optString("columnname")}, null); //No I18N
            }
            String axisName = column.getString("type").toLowerCase(); //No I18N
            String axis = AXES.containsKey(axisName) ? AXES.get(axisName) : axisName.toUpperCase();
            boolean isMeasure = "YAXIS".equals(axis) || "DATA".equals(axis); //No I18N
            String operation = column.optString("operation", isMeasure ? "sum" : "actual").toLowerCase(); //No I18N
            String zaOperation = OPERATIONS.containsKey(operation) ? OPERATIONS.get(operation) : operation.toUpperCase();
            String dataKind = isMeasure ? "NUMBER" : (zaOperation.startsWith("ABS") || "YEAR".equals(zaOperation) || "DATE".equals(zaOperation) || "TIMESTAMP".equals(zaOperation) ? "ABSDATECATEGORICAL" : "CATEGORICAL"); //No I18N
            Row colInst = ZDBMetaDataUtil.createZAViewColInst(null, (Long) col[0], zaOperation, isMeasure ? "MEASURE" : "DIMENSIONAL", dataKind, axis, Boolean.TRUE, null, null, i + 1); //No I18N
            colInst.set(2, dbObj.get(1));
            // its summary flags, shown as the analysis parser sets them when the client sends none
            colInst.set(15, Boolean.TRUE);
            colInst.set(18, Boolean.TRUE);
            dao.addRow(colInst);
        }
        return dao;
    }

    /** The column of the table by its display name, else by its column name. */
    private static Object[] getColumn(ViewConfig vc, String name) {
        for (Object[] col : vc.viewCols) {
            if (name.equals(col[2])) {
                return col;
            }
        }
        return vc.viewColNameMap.get(name);
    }

    /** The object id of the workspace's table by its display name, else by its name; null when there is none. */
    public static Long getTableObjIDFromTableName(DBConfig dBConfig, String name) throws Exception {
        ZRGraphModel graphModel = dBConfig.getGraphModel();
        Object[] det = graphModel.getTabDetByDispName(name);
        if (det == null) {
            det = graphModel.getTabDetByName(name);
        }
        return det == null ? null : (Long) det[3];
    }
}
