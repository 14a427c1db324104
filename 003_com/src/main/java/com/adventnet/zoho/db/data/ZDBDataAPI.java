package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaUpdatesAPIBean;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.w3c.dom.Document;

public class ZDBDataAPI {
    public static void addDervColsForColIds(ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.addDervColsForColIds not written yet");
    }

    /** Records the view among the user's recently opened items. */
    public static void addToRecentItems(ZDBRequest request, Long viewId, Integer type, String dispName, Long dbId, Long zuId) throws Exception {
        new ZDBMetaUpdatesAPIBean().addToRecentItems(request, viewId, type, dispName, dbId, zuId);
    }

    public static String checkAndGetOnTheFlyFormula(Long id, String name, String name2, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.checkAndGetOnTheFlyFormula not written yet");
    }

    /**
     * Deletes the rows of the view's table that the join and where clause (null: all rows)
     * select; returns how many were deleted.
     */
    public static int deleteAllRows(ViewConfig vc, boolean isTruncate, HashMap formulaMap, String joinWhereSQL, ZDBRequest request, String tableName) throws Exception {
        String table = tableName != null ? tableName : (String) vc.viewDet[0];
        String sql = "delete from " + table + (joinWhereSQL != null ? " " + joinWhereSQL : ""); // No I18N
        int count = SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(vc.getDBID()));
        ZDBCacheAPI.setDesignModifiedDMLAlone(vc.viewId, request);
        return count;
    }

    public static void fetchAllChildQueryTableDetails(ArrayList<Long> arrayList, Object obj, boolean flag) {
        throw new UnsupportedOperationException("ZDBDataAPI.fetchAllChildQueryTableDetails not written yet");
    }

    public static void getAllFormulaColMap(LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap1, LinkedHashMap<String,String> linkedHashMap2, LinkedHashMap<String,String> linkedHashMap3, LinkedHashMap<Integer,String> linkedHashMap4, ArrayList<Object[]> arrayList, ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getAllFormulaColMap not written yet");
    }

    public static ArrayList<Object[]> getColsInvInFormula(Long id) {
        throw new UnsupportedOperationException("ZDBDataAPI.getColsInvInFormula not written yet");
    }

    public static ArrayList<String> getCreatedDateInvCols(Long id, ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.getCreatedDateInvCols not written yet");
    }

    public static ArrayList<Object[]> getCurrentDateInvCols(Long id, ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.getCurrentDateInvCols not written yet");
    }

    public static ArrayList<Object[]> getDervColsForTable(Long id) {
        throw new UnsupportedOperationException("ZDBDataAPI.getDervColsForTable not written yet");
    }

    public static ArrayList<String> getDervColsNameForTable(Long id, ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.getDervColsNameForTable not written yet");
    }

    public static ArrayList<String> getDynamicDervColsNameForTable(Long id, ArrayList<Object[]> arrayList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getDynamicDervColsNameForTable not written yet");
    }

    /** The where criteria of the grid's filters: the simple ones, then the complex, shared and dashboard ones. */
    public static String getFilterWhere(ZDBTableGrid grid) throws Exception {
        return getFilterWhere(grid, false);
    }

    /**
     * As above; with qualified set the columns of the simple filters carry their table name, for
     * queries that join other tables.
     */
    public static String getFilterWhere(ZDBTableGrid grid, boolean qualified) throws Exception {
        List<String> parts = new ArrayList<String>();
        if (grid.simpleFilters != null && !grid.simpleFilters.isEmpty()) {
            for (Object filterObj : grid.simpleFilters) {
                Object[] filter = (Object[]) filterObj;
                Object[] viewCol = grid.vc.viewColsMap.get(Long.valueOf(filter[0].toString().replace("C_", "")));
                if (viewCol == null) {
                    continue;
                }
                String colName = qualified ? grid.vc.viewDet[0] + "." + quote((String) viewCol[1]) : quote((String) viewCol[1]);
                String cri = ZDBSheetFilter.getCriteriaStr(viewCol, colName, (String) filter[1], filter.length > 2 ? (String) filter[2] : null, grid.req, false);
                if (cri != null && cri.length() > 0) {
                    parts.add(cri);
                }
            }
        }
        if (grid.complexFilterWhereStr != null) {
            parts.add(grid.complexFilterWhereStr);
        }
        if (grid.filterCriteria != null) {
            parts.add(grid.filterCriteria);
        }
        if (grid.vmFilterCriteria != null) {
            parts.add(grid.vmFilterCriteria);
        }
        if (parts.isEmpty()) {
            return null;
        }
        StringBuilder where = new StringBuilder();
        for (String part : parts) {
            where.append(where.length() > 0 ? " AND " : "").append('(').append(part).append(')');
        }
        return where.toString();
    }

    public static void getInfoForUpdateData(ViewConfig vc, ArrayList<String> arrayList, LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap3, LinkedHashMap<String,String> linkedHashMap4, LinkedHashMap<String,String> linkedHashMap5, LinkedHashMap<Integer,String> linkedHashMap6, Object[] objectArr, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getInfoForUpdateData not written yet");
    }

    public static String getInsertSQL(String tableName, String colStr, StringBuilder values) {
        return "insert into " + tableName + " (" + colStr + ") values " + values; // No I18N
    }

    /** The joins the grid's query needs (lookup columns). */
    public static String getJoinClause(ZDBTableGrid grid) throws Exception {
        return getSQLForView((String) grid.vc.viewDet[0], grid.vc, grid.req).getJoinClause();
    }

    /** The query of the view's shown columns, in the view's sort order. */
    public static SQLQueryContext getSQLForView(String tableName, ViewConfig vc, ZDBRequest request) throws Exception {
        return getSQLForView(tableName, vc, false, false, request, (List<Long>) null);
    }

    /** With allCols set hidden columns are selected too; with rowId set the row id (__ZDBID) first. */
    public static SQLQueryContext getSQLForView(String tableName, ViewConfig vc, boolean allCols, boolean rowId, ZDBRequest request) throws Exception {
        return getSQLForView(tableName, vc, allCols, rowId, request, (List<Long>) null);
    }

    public static Object[] getTrashViewDetails(Long viewId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetTrashViewDetailsForGrid", new Object[][] {{"VIEWID", viewId}});
        return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(viewId));
    }

    public static String getUpdateSQL(String tableName, String setStr) {
        return "update " + tableName + " set " + setStr; // No I18N
    }

    /** joinWhere: [0] the joins, [1] the where criteria; either may be null. */
    public static String getUpdateSQL(String tableName, String setStr, String[] joinWhere) {
        String join = joinWhere != null && joinWhere[0] != null ? " " + joinWhere[0] : "";
        String where = joinWhere != null && joinWhere[1] != null ? " where " + joinWhere[1] : "";
        return "update " + tableName + join + " set " + setStr + where; // No I18N
    }

    /** The view's details row (see ViewConfig for its layout); throws when the view is not there. */
    public static Object[] getViewDetailsForGrid(Long viewId) throws Exception {
        Object[] viewDet = getViewDetailsForGridWOE(viewId);
        if (viewDet == null) {
            throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1, null, null);
        }
        return viewDet;
    }

    /** As getViewDetailsForGrid, null when the view is not there (without exception). */
    public static Object[] getViewDetailsForGridWOE(Long viewId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetViewDetailsForGrid", new Object[][] {{"VIEWID", viewId}});
        return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(viewId));
    }

    public static void initVariables() {
        throw new UnsupportedOperationException("ZDBDataAPI.initVariables not written yet");
    }

    public static void setIntegDBDetails(Long id, DBConfig dBConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.setIntegDBDetails not written yet");
    }

    public static void setQueryTableAsNeedsRefresh(ArrayList<Long> arrayList, Long id, ZDBRequest request, Long id3) {
        throw new UnsupportedOperationException("ZDBDataAPI.setQueryTableAsNeedsRefresh not written yet");
    }

    public static void updateAggDerivedColumnValues(String name, LinkedHashMap linkedHashMap) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateAggDerivedColumnValues not written yet");
    }

    public static void updateAllDerivedColumns(String name, LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap2, LinkedHashMap<String,String> linkedHashMap3, LinkedHashMap<String,String> linkedHashMap4) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateAllDerivedColumns not written yet");
    }

    public static void updateData(Document document, ViewConfig vc, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateData not written yet");
    }

    public static void updateDerivedColumnValues(String name, LinkedHashMap linkedHashMap, DBServerIpCred dBServerIpCred) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateDerivedColumnValues not written yet");
    }

    public static String updateSqlForInvCols(ArrayList<Object[]> arrayList, LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap2, String name, LinkedHashMap<String,String> linkedHashMap4, boolean flag) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateSqlForInvCols not written yet");
    }

    public static void updateStatDerivedColumnValues(String name, LinkedHashMap linkedHashMap) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateStatDerivedColumnValues not written yet");
    }

    /** As below, under the display name given (a view renamed in this request). */
    public static void addToRecentItems(ZDBRequest request, long zuId, Long viewId, Object[] viewDet, String dispName) throws Exception {
        addToRecentItems(request, viewId, ((Number) viewDet[8]).intValue(), dispName, (Long) viewDet[6], zuId);
    }

    /** Records the view (its details row) among the user's recently opened items. */
    public static void addToRecentItems(ZDBRequest request, long zuId, Long viewId, Object[] viewDet) throws Exception {
        addToRecentItems(request, viewId, ((Number) viewDet[8]).intValue(), (String) viewDet[1], (Long) viewDet[6], zuId);
    }

    /**
     * The query of the view: its columns (all with allCols set, else the shown ones; only those of
     * colIds when given), the row id first with rowId set, in the view's sort order (sort order 1
     * ascending, 2 descending, by sort index).
     */
    public static SQLQueryContext getSQLForView(String tableName, ViewConfig vc, boolean allCols, boolean rowId, ZDBRequest request, List<Long> colIds) throws Exception {
        SQLQueryContext qc = new SQLQueryContext();
        qc.setTableName(tableName);
        if (rowId) {
            qc.addSelectCol(tableName + ".__ZDBID", -1L, false); // No I18N
        }
        List<Object[]> sorted = new ArrayList<Object[]>();
        for (Object[] viewCol : vc.viewCols) {
            Long colId = (Long) viewCol[0];
            boolean shown = viewCol[12] == null || (Boolean) viewCol[12];
            if ((colIds != null && !colIds.contains(colId)) || (!allCols && !shown)) {
                continue;
            }
            String col = tableName + "." + quote((String) viewCol[1]);
            qc.addSelectCol(col, colId, false);
            qc.populateSelColMap(col, colId);
            qc.viewColsAndDispColMap.put(String.valueOf(viewCol[2]), col);
            if (viewCol[14] != null && ((Number) viewCol[14]).intValue() > 0) {
                sorted.add(viewCol);
            }
        }
        sorted.sort((a, b) -> Integer.compare(a[15] == null ? 0 : ((Number) a[15]).intValue(), b[15] == null ? 0 : ((Number) b[15]).intValue()));
        for (Object[] viewCol : sorted) {
            qc.addOrderByClause(tableName + "." + quote((String) viewCol[1]), ((Number) viewCol[14]).intValue() == 1);
        }
        return qc;
    }

    private static String quote(String colName) {
        return "\"" + colName.replace("\"", "\"\"") + "\"";
    }
}
