package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.zoho.reports.framework.conversion.EscapeUtil;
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
import java.util.Map;
import org.w3c.dom.Document;

public class ZDBDataAPI {
    /** Adds to the changed columns the stored formula columns that depend on them (directly or through others). */
    public static void addDervColsForColIds(ArrayList<Long> colIds) throws Exception {
        for (int i = 0; i < colIds.size(); i++) {
            String sql = SQLQueryAPI.getSQLString("ZDBGetDependentColumns", new Object[][] {{"COLID", colIds.get(i)}});
            ArrayList<Long> dependents = SQLQueryAPI.getAsList(sql, 1, null);
            for (Long colId : dependents) {
                if (!colIds.contains(colId)) {
                    colIds.add(colId);
                }
            }
        }
    }

    /** Records the view among the user's recently opened items. */
    public static void addToRecentItems(ZDBRequest request, Long viewId, Integer type, String dispName, Long dbId, Long zuId) throws Exception {
        new ZDBMetaUpdatesAPIBean().addToRecentItems(request, viewId, type, dispName, dbId, zuId);
    }

    /** The formula of an on-the-fly (dynamic) formula column of the table named dispCol, else dispCol itself. */
    public static String checkAndGetOnTheFlyFormula(Long dbId, String tableName, String dispCol, ZDBRequest request) throws Exception {
        Object tableId = SQLQueryAPI.getFirstValue("ZDBGetTableIdByName", new Object[][] {{"DBID", dbId}, {"TABLENAME", tableName}}, new RptSQLAdapter(dbId));
        if (tableId == null) {
            return dispCol;
        }
        for (Object[] derv : getDervColsForTable(((Number) tableId).longValue())) {
            if (isDynamic(derv) && (dispCol.equalsIgnoreCase((String) derv[5]) || dispCol.equalsIgnoreCase((String) derv[0]))) {
                return "(" + derv[1] + ")";
            }
        }
        return dispCol;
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

    /** Adds to the list the query tables built on the listed ones, level after level (onlyActive: skip trashed ones). */
    public static void fetchAllChildQueryTableDetails(ArrayList<Long> objIds, Object unused, boolean onlyActive) throws Exception {
        for (int i = 0; i < objIds.size(); i++) {
            String sql = SQLQueryAPI.getSQLString("ZDBGetChildQueryTables", new Object[][] {{"OBJID", objIds.get(i)}, {"ONLYACTIVE", onlyActive}});
            ArrayList<Long> children = SQLQueryAPI.getAsList(sql, 1, null);
            for (Long child : children) {
                if (!objIds.contains(child)) {
                    objIds.add(child);
                }
            }
        }
    }

    /**
     * Sorts the table's stored formula columns (rows of getDervColsForTable) by how their values
     * are kept: dynamic ones (computed when read), ones with statistical or aggregate functions
     * (over all rows, updated after a change), createdtime()/tabledatamodifiedtime() ones (in
     * sudo, by ZDBCustomFormula.SUDO_*), and the rest (computed per row on write).
     */
    public static void getAllFormulaColMap(LinkedHashMap<String,String> other, LinkedHashMap<String,String> agg, LinkedHashMap<String,String> stat, LinkedHashMap<String,String> dynamic, LinkedHashMap<Integer,String> sudo, ArrayList<Object[]> dervCols, ViewConfig vc, ZDBRequest request) throws Exception {
        for (Object[] derv : dervCols) {
            String colName = (String) derv[0];
            String expr = (String) derv[1];
            String dispExpr = derv[4] != null ? derv[4].toString().replace(" ", "").toLowerCase() : "";
            if (isDynamic(derv)) {
                dynamic.put(colName, expr);
            } else if ("createdtime()".equals(dispExpr)) { // No I18N
                sudo.put(ZDBCustomFormula.SUDO_CREATEDTIME, colName);
                other.put(colName, expr);
            } else if (ZDBCustomFormula.isTableModifiedtimeFuncPresent(dispExpr)) {
                sudo.put(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME, colName);
            } else if (ZDBCustomFormula.isStatFuncPresent(expr, true)) {
                stat.put(colName, expr);
            } else if (ZDBCustomFormula.isAggreateFuncPresent(expr, true)) {
                agg.put(colName, expr);
            } else {
                other.put(colName, expr);
            }
        }
    }

    /** The columns of the table that its stored formulas use: [column id, column name, formula column id]. */
    public static ArrayList<Object[]> getColsInvInFormula(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetColsInvolvedInFormula", new Object[][] {{"OBJID", objId}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
    }

    /** The names of the stored formula columns that use createdtime(). */
    public static ArrayList<String> getCreatedDateInvCols(Long tableId, ArrayList<Object[]> dervCols) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        for (Object[] derv : dervCols != null ? dervCols : getDervColsForTable(tableId)) {
            if (!isDynamic(derv) && derv[4] != null && derv[4].toString().toLowerCase().contains("createdtime(")) { // No I18N
                names.add((String) derv[0]);
            }
        }
        return names;
    }

    /** The stored formula columns (rows of getDervColsForTable) whose value depends on the current date or time. */
    public static ArrayList<Object[]> getCurrentDateInvCols(Long tableId, ArrayList<Object[]> dervCols) throws Exception {
        ArrayList<Object[]> cols = new ArrayList<Object[]>();
        for (Object[] derv : dervCols != null ? dervCols : getDervColsForTable(tableId)) {
            String disp = derv[4] != null ? derv[4].toString().toLowerCase() : "";
            if (!isDynamic(derv) && (disp.contains("now(") || disp.contains("today(") || disp.contains("currentdate(") || disp.contains("current_date"))) { // No I18N
                cols.add(derv);
            }
        }
        return cols;
    }

    /**
     * The formula columns of the table: [0] column name, [1] SQL formula, [2] column id,
     * [3] dynamic (computed when read), [4] the formula as the user wrote it, [5] display name.
     */
    public static ArrayList<Object[]> getDervColsForTable(Long tableId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDervColsForTable", new Object[][] {{"TABLEID", tableId}});
        return SQLQueryAPI.getAsListOfArray(sql, null);
    }

    /** The names of the table's stored (not dynamic) formula columns. */
    public static ArrayList<String> getDervColsNameForTable(Long tableId, ArrayList<Object[]> dervCols) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        for (Object[] derv : dervCols != null ? dervCols : getDervColsForTable(tableId)) {
            if (!isDynamic(derv)) {
                names.add((String) derv[0]);
            }
        }
        return names;
    }

    /** The names of the table's dynamic formula columns (which have no stored values). */
    public static ArrayList<String> getDynamicDervColsNameForTable(Long objId, ArrayList<Object[]> dervCols, ZDBRequest request) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        List<Object[]> rows = dervCols != null ? dervCols : getDervColsForTable(ZDBCacheAPI.getConfig(objId, request).getTableId());
        for (Object[] derv : rows) {
            if (isDynamic(derv)) {
                names.add((String) derv[0]);
            }
        }
        return names;
    }

    private static boolean isDynamic(Object[] derv) {
        Object flag = derv[3];
        return flag instanceof Boolean ? (Boolean) flag : flag != null && ((Number) flag).intValue() == 1;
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

    /**
     * What adding or updating rows of the table needs: the formula maps (see getAllFormulaColMap),
     * colNames the columns an insert fills (the row id column first, no dynamic, statistical,
     * aggregate or auto-number columns), info [0] the row id column, [1] colNames as the insert's
     * column list, [2] "true" when the table has an auto-number column.
     */
    public static void getInfoForUpdateData(ViewConfig vc, ArrayList<String> colNames, LinkedHashMap<String,String> other, LinkedHashMap<String,String> agg, LinkedHashMap<String,String> stat, LinkedHashMap<String,String> dynamic, LinkedHashMap<Integer,String> sudo, Object[] info, ZDBRequest request) throws Exception {
        Long tableId = vc.getTableId();
        getAllFormulaColMap(other, agg, stat, dynamic, sudo, getDervColsForTable(tableId), vc, request);
        String pkColName = ZDBMetaDataUtil.getPKColDetails(tableId)[1].toString();
        String autoNumCol = DesignViewController.getAutoNumberColumnNameIfExists(vc);
        colNames.add(pkColName);
        for (Object[] viewCol : vc.viewCols) {
            String colName = (String) viewCol[1];
            if (colName == null || colNames.contains(colName) || colName.equals(autoNumCol)
                || dynamic.containsKey(colName) || stat.containsKey(colName) || agg.containsKey(colName) || sudo.containsValue(colName) && !other.containsKey(colName)) {
                continue;
            }
            if (viewCol[29] != null && !tableId.equals(((Number) viewCol[29]).longValue())) {
                continue;
            }
            colNames.add(colName);
        }
        info[0] = pkColName;
        info[1] = String.join(", ", colNames);
        info[2] = String.valueOf(autoNumCol != null);
    }

    /**
     * Puts the value sent for the column into colValueMap as an SQL literal. Formula and
     * auto-number columns cannot be given values; dates are read with dtPattern (default ISO).
     */
    public static void populateColumnValueMap(ArrayList<String> colNames, String colName, String value, HashMap<String, Object[]> viewColNameMap, Object[] viewDet, LinkedHashMap<String,String> other, LinkedHashMap<String,String> agg, LinkedHashMap<String,String> stat, LinkedHashMap<String,String> dynamic, String seqGenColName, int oper, HashMap<String,String> colValueMap, Object unused, String dtPattern, ZDBRequest request) throws Exception {
        if (other.containsKey(colName) || agg.containsKey(colName) || stat.containsKey(colName) || dynamic.containsKey(colName) || colName.equals(seqGenColName) || !colNames.contains(colName) && oper == 1) {
            throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_ADDROW_PARAM, new Object[] {viewColNameMap.get(colName) != null ? viewColNameMap.get(colName)[2] : colName}, null);
        }
        Object[] viewCol = viewColNameMap.get(colName);
        long subType = viewCol != null && viewCol[17] != null ? ((Number) viewCol[17]).longValue() : ZDBUserDefinedTypeAPI.PLAIN;
        colValueMap.put(colName, toSQLLiteral(value, subType, dtPattern));
    }

    /** The value as an SQL literal for a column of the sub type ("" is NULL except for text). */
    private static String toSQLLiteral(String value, long subType, String dtPattern) throws Exception {
        boolean text = subType == ZDBUserDefinedTypeAPI.PLAIN || subType == ZDBUserDefinedTypeAPI.MULTI_LINE || subType == ZDBUserDefinedTypeAPI.EMAIL || subType == ZDBUserDefinedTypeAPI.URL;
        if (value == null || value.length() == 0 && !text) {
            return "NULL"; // No I18N
        }
        if (subType == ZDBUserDefinedTypeAPI.DATE || subType == ZDBUserDefinedTypeAPI.DATE_AS_DATE) {
            java.util.Date date = dtPattern != null ? new java.text.SimpleDateFormat(dtPattern).parse(value) : parseISODate(value);
            if (subType == ZDBUserDefinedTypeAPI.DATE) {
                return String.valueOf(date.getTime());
            }
            return "'" + new java.sql.Timestamp(date.getTime()) + "'";
        }
        if (subType == ZDBUserDefinedTypeAPI.BOOLEAN) {
            return String.valueOf("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim())); // No I18N
        }
        if (ZDBMetaDataUtil.isNumericType(subType)) {
            String num = value.trim().replace(",", "").replace("%", "");
            try {
                new java.math.BigDecimal(num);
            } catch (NumberFormatException e) {
                throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_ADDROW_PARAM, new Object[] {value}, null);
            }
            return num;
        }
        return "'" + EscapeUtil.escSplCharsAsSQL(value) + "'";
    }

    private static java.util.Date parseISODate(String value) throws Exception {
        String v = value.trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd MMM yyyy HH:mm:ss", "dd MMM yyyy"}; // No I18N
        for (String p : patterns) {
            try {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(p, java.util.Locale.ENGLISH);
                f.setLenient(false);
                return f.parse(v);
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_ADDROW_PARAM, new Object[] {value}, null);
    }

    /**
     * Appends "(v1, v2, …)" for a new row to insValBuff: a new row id, the given values, NULL
     * for the others, and the per-row formulas (with dynamic formula columns expanded). Returns
     * [row id column, new row id].
     */
    public static String[] generateInsSQL(ArrayList<String> colNames, HashMap<String,String> colValueMap, StringBuilder insValBuff, HashMap<String, Object[]> viewColNameMap, LinkedHashMap<String,String> other, LinkedHashMap<String,String> dynamic, String dtPattern, Object[] viewDet, ZDBRequest request) throws Exception {
        Long rowId = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator((Long) viewDet[4]).nextValue();
        insValBuff.append('(');
        for (int i = 0; i < colNames.size(); i++) {
            String colName = colNames.get(i);
            String val;
            if (i == 0) {
                val = String.valueOf(rowId);
            } else if (other.containsKey(colName)) {
                val = "NULL"; // No I18N
            } else {
                val = colValueMap.containsKey(colName) ? colValueMap.get(colName) : "NULL"; // No I18N
            }
            insValBuff.append(i > 0 ? ", " : "").append(val);
        }
        insValBuff.append(')');
        String[] det = {colNames.get(0), String.valueOf(rowId)};
        if (!other.isEmpty()) {
            LinkedHashMap<String, String> formulas = new LinkedHashMap<String, String>(other);
            request.setAttribute("ZDB_INSERTED_ROW", det);
            String tableName = (String) viewDet[0];
            SQLQueryAPI.executeUpdate(insertFormulaUpdate(tableName, formulas, dynamic, det), null);
        }
        return det;
    }

    /** The update that fills the per-row formulas of the row (run after its insert, see generateInsSQL). */
    private static String insertFormulaUpdate(String tableName, LinkedHashMap<String, String> formulas, LinkedHashMap<String, String> dynamic, String[] rowDet) throws Exception {
        return "update " + tableName + " set " + setFormulas(formulas, dynamic) + " where " + rowDet[0] + " = " + rowDet[1]; // No I18N
    }

    private static String setFormulas(Map<String, String> formulas, Map<String, String> dynamic) throws Exception {
        StringBuilder set = new StringBuilder();
        for (Map.Entry<String, String> e : formulas.entrySet()) {
            String expr = dynamic != null && !dynamic.isEmpty() ? ZDBCustomFormula.getExpressionWithDynamicFormula(dynamic, e.getValue()) : e.getValue();
            set.append(set.length() > 0 ? ", " : "").append(e.getKey()).append(" = ").append(expr);
        }
        return set.toString();
    }

    /**
     * Adds to setStrList the SET clause for the given values followed by the per-row formulas,
     * and to modifiedColIds the ids of the changed columns. The row id column cannot be set.
     */
    public static void generateSetWhereSQL(HashMap<String,String> colValueMap, String seqGenColName, ArrayList<String> setStrList, LinkedHashMap<String,String> other, LinkedHashMap<String,String> dynamic, HashMap<String, Object[]> viewColNameMap, ArrayList<Long> modifiedColIds, LinkedHashMap<Integer,String> sudo) throws Exception {
        StringBuilder set = new StringBuilder();
        for (Map.Entry<String, String> e : colValueMap.entrySet()) {
            if (e.getKey().equals(seqGenColName)) {
                continue;
            }
            set.append(set.length() > 0 ? ", " : "").append(e.getKey()).append(" = ").append(e.getValue());
            Object[] viewCol = viewColNameMap.get(e.getKey());
            if (viewCol != null && viewCol[0] != null) {
                modifiedColIds.add(((Number) viewCol[0]).longValue());
            }
        }
        LinkedHashMap<String, String> formulas = new LinkedHashMap<String, String>(other);
        String createdCol = sudo.get(ZDBCustomFormula.SUDO_CREATEDTIME);
        if (createdCol != null) {
            formulas.remove(createdCol);
        }
        if (!formulas.isEmpty()) {
            set.append(set.length() > 0 ? ", " : "").append(setFormulas(formulas, dynamic));
        }
        setStrList.add(set.toString());
    }

    /** The select expression of the column for export: dates kept as milliseconds become timestamps. */
    public static String preProcessSelectCol(String colName, Integer subType, Boolean forExport, boolean isDateAsDate) {
        if (subType != null && subType.longValue() == ZDBUserDefinedTypeAPI.DATE && !isDateAsDate) {
            return "to_timestamp(" + colName + " / 1000.0)"; // No I18N
        }
        return colName;
    }

    /**
     * The rows the query selects, rows start to end (1-based; -1: all), as a data model over the
     * columns with their formats.
     */
    public static ZDBDataSetModel getDataForSQL(Long objId, String sql, Long dbId, Object unused, SQLQueryContext qc, ArrayList<Object[]> viewCols, int start, int end, boolean b1, boolean b2, boolean b3, HashMap colFmtMap, ZDBRequest request, boolean b4) throws Exception {
        ZDBDataSetModel model = new ZDBDataSetModel(viewCols, colFmtMap);
        model.setZDBReq(request);
        String query = sql;
        if (start > 0 && end >= start) {
            query = sql + " limit " + (end - start + 1) + " offset " + (start - 1); // No I18N
        }
        SQLQueryAPI.updateDataSetModel(model, query, null, new RptSQLAdapter(dbId));
        return model;
    }

    /** Writes the values already in the column (distinct, sorted, at most zdb.popup.maxvalues) as a JSON array, for the cell editor's pick list. */
    public static void generatePopupData(Long objId, Long colId, java.io.PrintWriter writer, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        Object[] viewCol = vc.getViewColDetByColId(colId);
        String colName = (String) viewCol[1];
        int max = Integer.parseInt(ZDBGlobalSettings.get("zdb.popup.maxvalues", "500")); // No I18N
        String sql = "select distinct " + colName + " from " + vc.viewDet[0] + " where " + colName + " is not null order by 1 limit " + max; // No I18N
        ArrayList<Object> values = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(vc.getDBID()));
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Object v : values) {
            arr.put(String.valueOf(v));
        }
        writer.write(arr.toString());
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

    /** Nothing is cached by this class; checks at start-up that the derived-column query is known. */
    public static void initVariables() throws Exception {
        SQLQueryAPI.getSQLString("ZDBGetDervColsForTable", new Object[][] {{"TABLEID", 0L}});
    }

    /** For a database that an integration created: ISINTEGDB and INTEGSERVICE (the creating service) on the request. */
    public static void setIntegDBDetails(Long dbId, DBConfig dbConfig, ZDBRequest request) throws Exception {
        DBConfig conf = dbConfig != null ? dbConfig : ZDBCacheAPI.getDBConfig(dbId, request);
        String service = conf.getDBProp("CREATEDBY"); // No I18N
        boolean integ = service != null && !"ZohoReports".equalsIgnoreCase(service); // No I18N
        request.setAttribute("ISINTEGDB", integ);
        if (integ) {
            request.setAttribute("INTEGSERVICE", service);
        }
    }

    /** The query tables built on the table (or on the changed columns) are marked to be refreshed before they are read again. */
    public static void setQueryTableAsNeedsRefresh(ArrayList<Long> colIds, Long objId, ZDBRequest request, Long dbId) throws Exception {
        ArrayList<Long> qtIds;
        if (colIds != null && !colIds.isEmpty()) {
            String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTblIds", new Object[][] {{"COLIDS", colIds.toArray()}});
            qtIds = SQLQueryAPI.getAsList(sql, 1, null);
        } else {
            String sql = SQLQueryAPI.getSQLString("ZDBGetChildQueryTables", new Object[][] {{"OBJID", objId}, {"ONLYACTIVE", true}});
            qtIds = SQLQueryAPI.getAsList(sql, 1, null);
        }
        if (qtIds.isEmpty()) {
            return;
        }
        fetchAllChildQueryTableDetails(qtIds, null, true);
        SQLQueryAPI.executeUpdate("ZDBSetQueryTablesNeedRefresh", new Object[][] {{"OBJIDS", qtIds.toArray()}}, new RptSQLAdapter(dbId));
    }

    /** Aggregate formulas (over all rows) take their value from the whole table. */
    public static void updateAggDerivedColumnValues(String tableName, LinkedHashMap formulas) throws Exception {
        updateWholeTableFormulas(tableName, formulas);
    }

    private static void updateWholeTableFormulas(String tableName, Map formulas) throws Exception {
        for (Object o : formulas.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String sql = "update " + tableName + " set " + e.getKey() + " = (select " + e.getValue() + " from " + tableName + ")"; // No I18N
            SQLQueryAPI.executeUpdate(sql, null);
        }
    }

    /** Recomputes every stored formula column of the table. */
    public static void updateAllDerivedColumns(String tableName, LinkedHashMap<String,String> other, LinkedHashMap<String,String> agg, LinkedHashMap<String,String> stat, LinkedHashMap<String,String> dynamic) throws Exception {
        if (other != null && !other.isEmpty()) {
            updateDerivedColumnValues(tableName, other, null, null, dynamic);
        }
        if (stat != null && !stat.isEmpty()) {
            updateStatDerivedColumnValues(tableName, stat);
        }
        if (agg != null && !agg.isEmpty()) {
            updateAggDerivedColumnValues(tableName, agg);
        }
    }

    /**
     * Applies a MODIFYDATASHEET document to the view's table:
     * &lt;rows&gt;&lt;row op="A|U|D" zid="row id"&gt;&lt;cell cn="column name"&gt;value&lt;/cell&gt;…&lt;/row&gt;…&lt;/rows&gt;
     * (op A adds a row, U updates the row zid, D deletes it).
     */
    public static void updateData(Document doc, ViewConfig vc, ZDBRequestHttpImpl request) throws Exception {
        ArrayList<String> colNames = new ArrayList<String>();
        LinkedHashMap<String, String> other = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> agg = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> stat = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> dynamic = new LinkedHashMap<String, String>();
        LinkedHashMap<Integer, String> sudo = new LinkedHashMap<Integer, String>();
        Object[] info = new Object[3];
        getInfoForUpdateData(vc, colNames, other, agg, stat, dynamic, sudo, info, request);
        String pkCol = (String) info[0];
        String tableName = (String) vc.viewDet[0];
        String dtPattern = request.getParam("ZOHO_DATE_FORMAT");
        org.w3c.dom.NodeList rows = doc.getDocumentElement().getElementsByTagName("row");
        ArrayList<Long> modifiedColIds = new ArrayList<Long>();
        int added = 0;
        for (int i = 0; i < rows.getLength(); i++) {
            org.w3c.dom.Element row = (org.w3c.dom.Element) rows.item(i);
            String op = row.getAttribute("op");
            String zid = row.getAttribute("zid");
            if ("D".equals(op)) {
                SQLQueryAPI.executeUpdate("delete from " + tableName + " where " + pkCol + " = " + Long.parseLong(zid), null); // No I18N
                continue;
            }
            HashMap<String, String> values = new HashMap<String, String>();
            org.w3c.dom.NodeList cells = row.getElementsByTagName("cell");
            for (int c = 0; c < cells.getLength(); c++) {
                org.w3c.dom.Element cell = (org.w3c.dom.Element) cells.item(c);
                populateColumnValueMap(colNames, cell.getAttribute("cn"), cell.getTextContent(), vc.viewColNameMap, vc.viewDet, other, agg, stat, dynamic, pkCol, "A".equals(op) ? 1 : 2, values, null, dtPattern, request);
            }
            if ("A".equals(op)) {
                StringBuilder ins = new StringBuilder();
                generateInsSQL(colNames, values, ins, vc.viewColNameMap, other, dynamic, dtPattern, vc.viewDet, request);
                SQLQueryAPI.executeUpdate(getInsertSQL(tableName, (String) info[1], ins), null);
                added++;
            } else if (!values.isEmpty()) {
                ArrayList<String> setStr = new ArrayList<String>();
                generateSetWhereSQL(values, pkCol, setStr, other, dynamic, vc.viewColNameMap, modifiedColIds, sudo);
                SQLQueryAPI.executeUpdate(getUpdateSQL(tableName, setStr.get(0)) + " where " + pkCol + " = " + Long.parseLong(zid), null); // No I18N
            }
        }
        updateStatDerivedColumnValues(tableName, stat);
        updateAggDerivedColumnValues(tableName, agg);
        if (added > 0) {
            com.adventnet.zoho.db.resource.ZRResource.updateTableRowCount(Long.valueOf(added), vc.getDBID(), vc.getTableId(), request);
        }
        setQueryTableAsNeedsRefresh(modifiedColIds.isEmpty() ? null : modifiedColIds, (Long) vc.viewDet[5], request, vc.getDBID());
        ZDBCacheAPI.setDesignModifiedDMLAlone(vc.viewId, request);
    }

    /** Recomputes the per-row formulas (map: column name to SQL formula) for every row of the table. */
    public static void updateDerivedColumnValues(String tableName, LinkedHashMap formulas, DBServerIpCred ipCred) throws Exception {
        updateDerivedColumnValues(tableName, formulas, ipCred, null, null);
    }

    /** As above; dynamic formula columns named in the formulas are expanded, and the update runs with the transaction details given. */
    public static void updateDerivedColumnValues(String tableName, LinkedHashMap formulas, DBServerIpCred ipCred, Object txnDets, LinkedHashMap<String, String> dynamic) throws Exception {
        if (formulas == null || formulas.isEmpty()) {
            return;
        }
        String sql = "update " + tableName + " set " + setFormulas((Map<String, String>) formulas, dynamic); // No I18N
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * The update that refills the formula columns that use the given columns (rows
     * [column id, column name, formula column id]; with forInvolved unset the rows are formula
     * rows of getCurrentDateInvCols), or null when none of them is a stored per-row formula.
     */
    public static String updateSqlForInvCols(ArrayList<Object[]> invCols, LinkedHashMap<String,String> stat, LinkedHashMap<String,String> agg, String tableName, LinkedHashMap<String,String> dynamic, boolean forInvolved) throws Exception {
        LinkedHashMap<String, String> formulas = new LinkedHashMap<String, String>();
        for (Object[] col : invCols) {
            if (!forInvolved) {
                formulas.put((String) col[0], (String) col[1]);
                continue;
            }
            String sql = SQLQueryAPI.getSQLString("ZDBGetFormulaOfColumn", new Object[][] {{"COLID", col[2]}});
            Object[] formula = SQLQueryAPI.getFirstResultAsArray(sql, null);
            if (formula != null && formula[0] != null) {
                formulas.put((String) formula[0], (String) formula[1]);
            }
        }
        for (String name : new ArrayList<String>(formulas.keySet())) {
            if (stat.containsKey(name) || agg.containsKey(name) || dynamic.containsKey(name)) {
                formulas.remove(name);
            }
        }
        if (formulas.isEmpty()) {
            return null;
        }
        return "update " + tableName + " set " + setFormulas(formulas, dynamic); // No I18N
    }

    /** Statistical formulas (median, mode, …) take their value from the whole table. */
    public static void updateStatDerivedColumnValues(String tableName, LinkedHashMap formulas) throws Exception {
        updateWholeTableFormulas(tableName, formulas);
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
     * The query of the view: its columns (hidden ones too, as the data set model reads every view column; only those of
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
            // hidden columns too: the data set model reads one value for each view column (its users leave hidden ones out)
            if (colIds != null && !colIds.contains(colId)) {
                continue;
            }
            // a formula column that the table doesn't store: its formula, on the table's columns
            String col = vc.getCustomFormulaConfig(colId) != null ? "(" + vc.getCustomFormulaConfig(colId).getDispActFormula() + ")" : tableName + "." + quote((String) viewCol[1]);
            if (!rowId || viewCol[3] == null) { // the row id column is selected once, above
                qc.addSelectCol(vc.getCustomFormulaConfig(colId) != null ? col + " AS " + quote((String) viewCol[1]) : col, colId, false);
                qc.populateSelColMap(col, colId);
                if (!allCols && viewCol[9] != null) { // a lookup's display value: the data set model reads it after the column
                    qc.addSelectCol("(SELECT lk." + quote((String) viewCol[9]) + " FROM " + viewCol[8] + " lk WHERE lk." + quote((String) viewCol[7]) + " = " + col + " LIMIT 1)", colId, false);
                }
            }
            qc.viewColsAndDispColMap.put(((String) viewCol[1]).replace("\"", ""), String.valueOf(viewCol[2]));
            if (viewCol[14] != null && ((Number) viewCol[14]).intValue() > 0) {
                sorted.add(viewCol);
            }
        }
        sorted.sort((a, b) -> Integer.compare(a[15] == null ? 0 : ((Number) a[15]).intValue(), b[15] == null ? 0 : ((Number) b[15]).intValue()));
        for (Object[] viewCol : sorted) {
            qc.addOrderByClause(qc.getColIdDefnMap().get((Long) viewCol[0]), ((Number) viewCol[14]).intValue() == 1);
        }
        return qc;
    }

    /** The column name quoted for SQL, unless it is stored quoted already or is a plain name (made unquoted, as __ZDBID). */
    private static String quote(String colName) {
        return colName.startsWith("\"") || colName.matches("[A-Za-z_][A-Za-z0-9_]*") ? colName : "\"" + colName.replace("\"", "\"\"") + "\"";
    }
}
