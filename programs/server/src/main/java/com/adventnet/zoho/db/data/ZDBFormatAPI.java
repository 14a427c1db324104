package com.adventnet.zoho.db.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.TextValueUpdater;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil.MetaDataFetcher;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.report.ZDBReportAPI;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Conditional formats of report columns (ZDBFormat). A format row is [0] column id, [1] display
 * criteria "condition##value", [2] the criteria in SQL over the column's C_id name, [3] for data
 * cells, [4] for summary cells, [5] the summary function, [6] background colour, [7] font colour.
 */
public class ZDBFormatAPI {
    /** The formats of a copied database: their criteria name the copied columns. */
    public static void copyFormat(MetaDataFetcher metaDataFetcher, ZDBRequest request) throws Exception {
        copyFormat(metaDataFetcher, null, request);
    }

    /** As above, for objects copied into the database id. */
    public static void copyFormat(MetaDataFetcher metaDataFetcher, Long id, ZDBRequest request) throws Exception {
        if (metaDataFetcher.dao == null) {
            return;
        }
        Iterator<?> formats = metaDataFetcher.dao.getRows("ZDBFormat"); // No I18N
        while (formats.hasNext()) {
            Row format = (Row) formats.next();
            String formula = (String) format.get("FORMULA"); // No I18N
            String mapped = formula == null ? null : TextValueUpdater.mapNames(formula, metaDataFetcher.idMap);
            if (mapped != null && !mapped.equals(formula)) {
                UpdateQueryImpl update = new UpdateQueryImpl("ZDBFormat"); // No I18N
                update.setUpdateColumn("FORMULA", mapped); // No I18N
                update.setCriteria(new Criteria(new Column("ZDBFormat", "ID"), format.get("ID"), QueryConstants.EQUAL)); // No I18N
                DataAccess.update(update);
                ZDBCacheAPI.setConfigModified((Long) format.get("VIEWID"), request); // No I18N
            }
        }
    }

    /**
     * The formats the request sets on the column COLID of the view OBJID, one for each CONDITION
     * with its VALUE, DATACELL, SUMMARYCELL, FUNCTION, BGCOLOR and FONTCOLOR at the same place.
     */
    public static List<Object[]> getCondFormatList(ZDBRequestHttpImpl request) throws Exception {
        Long viewId = request.getRequiredLongParam("OBJID");
        Long colId = request.getRequiredLongParam("COLID");
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(vc.getDBID(), request);
        String[] conditions = request.getParameterValues("CONDITION");
        List<Object[]> formats = new ArrayList<Object[]>();
        for (int i = 0; conditions != null && i < conditions.length; i++) {
            String value = param(request, "VALUE", i);
            String formula = ZDBSheetFilter.getCriteriaStr(vc.viewColsMap.get(colId), "C_" + colId, conditions[i], value, request, isRemoteDB); // No I18N
            formats.add(new Object[] {colId, conditions[i] + "##" + (value == null ? "" : value), formula,
                Boolean.valueOf(param(request, "DATACELL", i)), Boolean.valueOf(param(request, "SUMMARYCELL", i)), // No I18N
                param(request, "FUNCTION", i), param(request, "BGCOLOR", i), param(request, "FONTCOLOR", i)}); // No I18N
        }
        return formats;
    }

    /** Replaces the formats of the request's column of the view OBJID with the given ones. */
    public static void setConditionalFormat(List<Object[]> list, ZDBRequestHttpImpl request) throws Exception {
        Long viewId = request.getRequiredLongParam("OBJID");
        Long colId = request.getRequiredLongParam("COLID");
        SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBDeleteFormat", new Object[][] {{"VIEWID", viewId}, {"COLID", colId}}), new RptSQLAdapter(viewId));
        HashMap<Long, List<Object[]>> colFmtMap = new HashMap<Long, List<Object[]>>();
        colFmtMap.put(colId, list);
        ZDBReportAPI.updateFormatInReport(colFmtMap, viewId);
        ZDBCacheAPI.setConfigModified(viewId, request);
    }

    /**
     * After the column (colId) of the table (tableId) changed its type from oldType to newType, its formats get
     * their criteria built again from their display criteria, as the new type compares.
     */
    public static void updateCondFmtOnDatatypeChange(Long oldType, Long newType, Long colId, Long tableId, ZDBRequest request) throws Exception {
        if (oldType != null && oldType.equals(newType)) {
            return;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(tableId, request);
        List<Object[]> formats = vc.colFmtMap.get(colId);
        if (formats == null) {
            return;
        }
        Object[] viewCol = vc.viewColsMap.get(colId).clone();
        viewCol[17] = newType;
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(vc.getDBID(), request);
        List<Object[]> rebuilt = new ArrayList<Object[]>();
        for (Object[] format : formats) {
            Object[] copy = format.clone();
            String[] dispCriteria = ZDBParseUtil.splitString(format[1].toString(), "##");
            copy[2] = ZDBSheetFilter.getCriteriaStr(viewCol, "C_" + colId, dispCriteria[0], dispCriteria.length > 1 ? dispCriteria[1] : null, request, isRemoteDB); // No I18N
            rebuilt.add(copy);
        }
        SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBDeleteFormat", new Object[][] {{"VIEWID", tableId}, {"COLID", colId}}), new RptSQLAdapter(tableId));
        HashMap<Long, List<Object[]>> colFmtMap = new HashMap<Long, List<Object[]>>();
        colFmtMap.put(colId, rebuilt);
        ZDBReportAPI.updateFormatInReport(colFmtMap, tableId);
        ZDBCacheAPI.setConfigModified(tableId, request);
    }

    private static String param(ZDBRequest request, String name, int i) {
        String[] values = request.getParameterValues(name);
        return values != null && i < values.length ? values[i] : null;
    }
}
