package com.adventnet.zoho.db.metadata;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import java.util.Set;
import java.util.HashSet;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Column;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.adventnet.zoho.db.util.EARUtil;

public class ZDBMetaDataUtil {
    public static final String[] TYPES = ZDBMetaDataConstants.TYPES;

    /** The row that puts the view into the folder. */
    public static Row addFolderView(Long folderId, Object viewId) {
        Row row = new Row("ZDBFolderView");
        row.set("VIEWID", viewId);
        row.set("FOLDERID", folderId);
        return row;
    }

    /** Adds the columns (clauses of getAlterQuery) to the table in one statement, committed at once (the import drops them again when its transaction rolls back). */
    public static void addNewColumns(ArrayList<String> alterQueries, String tableName) throws Exception {
        if (alterQueries.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(tableName).append(' '); // No I18N
        for (int i = 0; i < alterQueries.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(alterQueries.get(i));
        }
        SQLQueryAPI.executeUpdate(sql.toString(), new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
    }

    /** Adds WIDGETMAP: the ids of the copied widgets by the ids they were copied from. */
    public static void appendWidgetMap(JSONObject json, HashMap<String,String> oldVsNewIds) throws Exception {
        JSONObject map = new JSONObject();
        for (Map.Entry<String, String> e : oldVsNewIds.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
        json.put("WIDGETMAP", map);
    }

    /** Throws when another column of the table of the column colId has that name. */
    public static void checkColumnNameExists(String colName, Long colId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBCountOtherColumnsWithName", new Object[][] {{"COLUMNID", colId}, {"NAME", colName.trim()}});
        Object count = SQLQueryAPI.getFirstValue(sql, null);
        if (count != null && ((Number) count).longValue() > 0) {
            throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NAME_DUPLICATED, new Object[] {colName}, null);
        }
    }

    /** Throws when the database already holds an object of that name. */
    public static void checkObjectNameExists(String name, Long dbId) throws Exception {
        checkObjectNameExists(name, dbId, null);
    }

    /** As above, the object objId itself (when renamed) aside. */
    public static void checkObjectNameExists(String name, Long dbId, Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdByName", new Object[][] {{"DBID", dbId}, {"NAME", name.trim()}});
        List<Object> ids = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        for (Object id : ids) {
            if (objId == null || ((Number) id).longValue() != objId.longValue()) {
                throw new ZDBException(ZDBMetaDataErrorCodes.DBOBJECT_NAME_DUPLICATED, new Object[] {TYPES[0], name}, null);
            }
        }
    }

    public static void checkTableNameExists(String name, Long dbId, Long objId) throws Exception {
        checkObjectNameExists(name, dbId, objId);
    }

    /**
     * Writes the tables the table looks up, with their columns, as
     * {"result":"success","tables":[{"objId":…,"name":…,"columns":[{"id":…,"name":…,"type":…}]}]}.
     */
    public static void constructRelTableColDetails(Long objId, ZDBRequestHttpImpl request, PrintWriter writer) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        String sql = SQLQueryAPI.getSQLString("ZDBGetParentTableColumns", new Object[][] {{"TABLEID", vc.getTableId()}});
        ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(vc.getDBID()));
        java.util.LinkedHashMap<Object, JSONObject> tables = new java.util.LinkedHashMap<Object, JSONObject>();
        for (Object[] row : rows) {
            JSONObject table = tables.get(row[0]);
            if (table == null) {
                table = new JSONObject();
                table.put("objId", row[0]);
                table.put("name", row[1]);
                table.put("columns", new org.json.JSONArray());
                tables.put(row[0], table);
            }
            JSONObject col = new JSONObject();
            col.put("id", row[2]);
            col.put("name", row[3]);
            col.put("type", row[4]);
            table.getJSONArray("columns").put(col);
        }
        JSONObject resp = new JSONObject();
        resp.put("result", "success");
        resp.put("tables", new org.json.JSONArray(tables.values()));
        writer.write(resp.toString());
    }

    /** The metadata of a new index over the columns of the table (ConstraintDefinition and IndexDefinition rows added to dao); its [2] is the index name. */
    public static Row createIndexDetails(DataObject dao, long tableId, long columnId) throws Exception {
        ArrayList<Long> colIds = new ArrayList<Long>();
        colIds.add(columnId);
        return createIndexDetails(dao, tableId, colIds, 1);
    }

    public static Row createIndexDetails(DataObject dao, long tableId, List<Long> columnIds, int count) throws Exception {
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < count; i++) {
            cols.append('_').append(columnIds.get(i));
        }
        String name = getIDXName(String.valueOf(tableId), cols.substring(1));
        Row constRow = new Row("ConstraintDefinition");
        constRow.set(1, getUVHInstance("ConstraintDefinition"));
        constRow.set(2, name);
        constRow.set(3, tableId);
        dao.addRow(constRow);
        for (int i = 0; i < count; i++) {
            Row idxRow = new Row("IndexDefinition");
            idxRow.set(1, constRow.get(1));
            idxRow.set(2, columnIds.get(i));
            idxRow.set("POSITION", i + 1);
            dao.addRow(idxRow);
        }
        return constRow;
    }

    /** A new column of the table, its id already given (as on-premise builds store it); the column name is the display name. */
    public static Row createColumnDetails(Object tableId, String colName, String dataType, int maxSize, Long subType) throws Exception {
        Row row = new Row("ColumnDetails");
        UniqueValueHolder colId = (UniqueValueHolder) getUVHInstance("ColumnDetails");
        ZDBPackageAccessUtil.generateValue("ColumnDetails", colId);
        row.set(1, colId.getValue());
        row.set(2, tableId);
        // On PostgreSQL the name stands quoted, as the table's DDL and SQL use it (any display name); the row id column stays plain.
        row.set(3, com.adventnet.zoho.db.util.ZDBGeneralUtil.isPGBuild() && !ZDBMetaDataConstants.ZDBID_COLUMN_NAME.equals(colName) ? "\"" + colName.replace("\"", "\"\"") + "\"" : colName);
        row.set(4, dataType);
        row.set(5, Boolean.TRUE);
        row.set(10, maxSize > 0 ? Integer.valueOf(maxSize) : null);
        row.set(11, colName);
        return row;
    }

    public static Row createDBObjectInfo(Object objId) {
        Row row = new Row("ZDBDBObjectInfo");
        row.set(1, objId);
        return row;
    }

    /** The analysis view row: the view, the table it is built on, its graph type, title, merge flag and sub type, and its legend (title, filter, title modified, position). */
    public static Row createZAAnalysisView(Long viewId, Long tblObjId, String graphType, String title, boolean merge, String subGraphType, String legendTitle, boolean legendFilter, boolean legendTitleModified, String legendPos) {
        Row row = new Row("ZAAnalysisView");
        Object[] values = {viewId, tblObjId, graphType, title, merge, subGraphType};
        for (int i = 0; i < values.length; i++) {
            row.set(i + 1, values[i]);
        }
        row.set("LEGENDPOSITION", legendPos);
        row.set("LEGENDFILTER", legendFilter);
        row.set("LEGENDTITLE", legendTitle);
        row.set("LEGENDTITLEMODIFIED", legendTitleModified);
        return row;
    }

    /** A column of an analysis view: its operation, column and data kinds, axis, and position (order). */
    public static Row createZAViewColInst(Long viewId, Long colId, String operation, String colKind, String dataKind, String axis, Object visible, Object value9, Object formulaId, int order) throws Exception {
        Row row = new Row("ZAViewColInst");
        row.set(1, getUVHInstance("ZAViewColInst"));
        row.set(2, viewId);
        row.set(3, colId);
        row.set(4, operation);
        row.set(5, colKind);
        row.set(6, dataKind);
        row.set(7, axis);
        // ISVISIBLE: an instance is shown unless the caller says otherwise (the chart rules and the save read it).
        row.set(8, visible == null ? Boolean.TRUE : visible);
        row.set(9, value9);
        row.set(10, order);
        row.set(11, 0);
        row.set(17, formulaId);
        return row;
    }

    public static Row createZAWidgetKeyValue(Long viewId, String key, String value) {
        Row row = new Row("ZAWidgetKeyValue");
        row.set(1, viewId);
        row.set(2, key);
        row.set(3, value);
        return row;
    }

    /** The report settings of a table column: its view, active status, sub type and geo role (whether it is shown and its name stand in its view column and column details). */
    public static Row createZDBColumn(Object viewId, Object colId, Long subType, Integer geoRole, boolean visible, String displayName) {
        Row row = new Row("ZDBColumn");
        row.set("ID", colId);
        row.set("PARENTVIEWID", viewId);
        row.set("STATUS", 1);
        row.set("SUBTYPE", subType);
        row.set("GEOROLE", geoRole);
        return row;
    }

    /** The settings of a column in a view: width, position, visible, no sort, not grouped. */
    public static Row createZDBViewColumn(Object viewId, Object colId, int viewIndex) {
        Row row = new Row("ZDBViewColumn");
        row.set(1, viewId);
        row.set(2, colId);
        row.set(3, -1);
        row.set(4, viewIndex);
        row.set(5, Boolean.TRUE);
        row.set(6, 0);
        row.set(7, -1);
        row.set(8, Boolean.FALSE);
        row.set(9, Boolean.FALSE);
        return row;
    }

    /** As above; a date column shows dates as dates, and colInfo[0] gives the width when set. */
    public static Row createZDBViewColumn(Long viewId, Object colId, int viewIndex, Object[] colInfo, boolean isDate) {
        Row row = createZDBViewColumn((Object) viewId, colId, viewIndex);
        if (colInfo != null && colInfo.length > 0 && colInfo[0] instanceof Number) {
            row.set(3, ((Number) colInfo[0]).intValue());
        }
        if (isDate) {
            row.set(10, Boolean.TRUE);
        }
        return row;
    }

    /** A place the user located on the map for a value of a geo column (latitude, longitude). */
    public static Row createZRCustomGeoLocationsDet(Long dbId, Long tblObjId, Integer geoRole, String locKey, Object parentKey, Object latitude, Object longitude) {
        Row row = new Row("ZRCustomGeoLocationsDet");
        Object[] values = {dbId, tblObjId, geoRole, locKey, parentKey, latitude, longitude};
        for (int i = 0; i < values.length; i++) {
            row.set(i + 1, values[i]);
        }
        return row;
    }

    /** Where a view's geo column sits in the country and state hierarchy. */
    public static Row createZRGeoHierarchyDet(Long viewId, Long colId, Long countryColId, Long countryTblObjId, String countryName, Long stateColId, Long stateTblObjId, String stateName) {
        Row row = new Row("ZRGeoHierarchyDet");
        Object[] values = {viewId, colId, countryColId, countryTblObjId, countryName, stateColId, stateTblObjId, stateName};
        for (int i = 0; i < values.length; i++) {
            row.set(i + 1, values[i]);
        }
        return row;
    }

    public static Row createZRUserTableSeqIDGeneration(Long tableId, Long batchNumber) {
        Row row = new Row("ZRUserTableSeqIDGeneration");
        row.set("TABLE_ID", tableId);
        row.set("BATCH_NUMBER", batchNumber);
        return row;
    }

    /** Drops the indexes of the table: names, or [id, name] rows. */
    public static void dropIndex(ArrayList indexes, String tableName) throws Exception {
        for (Object index : indexes) {
            String name = index instanceof Object[] ? String.valueOf(((Object[]) index)[1]) : index.toString();
            SQLQueryAPI.executeUpdate("DROP INDEX IF EXISTS \"" + name.replace("\"", "\"\"") + "\"", null); // No I18N
        }
    }

    /** Drops the indexes of the column (admin tool) with their metadata; the dropped [id, name] rows. */
    public static ArrayList dropIndexFromAdmin(long tableId, long colId, String tableName) throws Exception {
        ArrayList indexes = getIndexStatus(tableId, colId);
        dropIndex(indexes, tableName);
        deleteIndexMeta(indexes);
        return indexes;
    }

    /** Drops the indexes (and their metadata) that cover any of the deleted columns. */
    public static void dropIndexOnColumnDelete(String tableName, ArrayList<Long> colIds) throws Exception {
        if (colIds == null || colIds.isEmpty()) {
            return;
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetIndexesOfColumns", new Object[][] {{"COLIDS", colIds.toArray()}});
        ArrayList<Object[]> indexes = SQLQueryAPI.getAsListOfArray(sql, null);
        dropIndex(indexes, tableName);
        deleteIndexMeta(indexes);
    }

    private static void deleteIndexMeta(List indexes) throws Exception {
        if (indexes.isEmpty()) {
            return;
        }
        Object[] ids = new Object[indexes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Object[]) indexes.get(i))[0];
        }
        SQLQueryAPI.executeUpdate("ZDBDeleteIndexMeta", new Object[][] {{"CONSTRAINTIDS", ids}}, null);
    }

    /** Drops, before a column turns into multi-line text, the indexes reCreateNeededIndexForTextColAlter found ([id, name] rows); they are made again afterwards. */
    public static void dropIndexesForTextColAlter(ArrayList droppedIndexes, String tableName) throws Exception {
        dropIndex(droppedIndexes, tableName);
    }

    /** The tables of the database with their columns: [table name, column name, …] rows. */
    public static ArrayList<Object[]> fillUserTableAndColumnList(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetTablesAndColumnsOfDB", new Object[][] {{"DBID", dbId}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
    }

    /** The criterion on the database (alias zdbd) that keeps the databases of the services the lists show; callers put "(1 = 1)" in its place to show all. */
    public static String getAllowedDBsToListBasedOnCreatedByServices() {
        StringBuilder buf = new StringBuilder();
        for (String service : ZDBGlobalSettings.get("zdb.list.createdby.services", "ZohoReports,zdbintegreports,zdbintegstart").split(",")) { // No I18N
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append('\'').append(EscapeUtil.escSplCharsAsSQL(service.trim())).append('\'');
        }
        return "(zdbd.CREATEDBYSERVICE IN (" + buf + "))"; // No I18N
    }

    /** The clause that adds the column: ADD COLUMN "name" type [NOT NULL] (a name stored quoted goes as it is). */
    public static String getAlterQuery(String tableName, String colName, String dataType, Integer maxSize, boolean nullable, Object defaultValue, Long subType) {
        StringBuilder sql = new StringBuilder("ADD COLUMN ").append(colName.startsWith("\"") ? colName : "\"" + colName.replace("\"", "\"\"") + "\"").append(" "); // No I18N
        sql.append(getDBDataType(dataType, maxSize == null ? -1 : maxSize, colName));
        if (defaultValue != null) {
            sql.append(" DEFAULT ").append(getDefaultValue(dataType, defaultValue.toString())); // No I18N
        }
        if (!nullable) {
            sql.append(" NOT NULL"); // No I18N
        }
        return sql.toString();
    }

    /**
     * The stored details of a column: [0] data type, [1] column name, [2] sub type, [3] referred
     * table name, [4] referred column name, [5] referred table id, [6] table id, [7] lookup type.
     */
    public static Object[] getColDetails(Long colId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetColumnDetails", new Object[][] {{"COLUMNID", colId}});
        return SQLQueryAPI.getFirstResultAsArray(sql, null);
    }

    public static Long getColumnIdForColumnName(Long tableId, String colName) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetColumnIdForName", new Object[][] {{"TABLEID", tableId}, {"COLUMNNAME", colName}});
        return SQLQueryAPI.getFirstValue(sql, null);
    }

    /** The column type of the data store for a data type; text longer than maxLength becomes TEXT. */
    public static String getDBDataType(String dataType, int maxLength, String colName) {
        String type = dataType == null ? "" : dataType.toUpperCase();
        switch (type) {
            case "NUMBER":
            case "POSITIVE_NUMBER":
            case "AUTO_NUMBER":
            case "BIGINT":
            case "DATE":
                return "BIGINT";
            case "DECIMAL_NUMBER":
            case "CURRENCY":
            case "PERCENT":
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "DATE_AS_DATE":
            case "TIMESTAMP":
                return "TIMESTAMP";
            case "BOOLEAN":
                return "BOOLEAN";
            default:
                return (maxLength > 0 && maxLength <= 255) ? "VARCHAR(" + maxLength + ")" : "TEXT";
        }
    }

    /** As getDBDataType; whether the column is new, or the table is made with it, does not change its type in the data store. */
    public static String getDBDataType(String dataType, int maxLength, String colName, boolean isNewColumn) {
        return getDBDataType(dataType, maxLength, colName);
    }

    public static String getDBDataType(String dataType, int maxLength, String colName, boolean isNewColumn, boolean isAlter) {
        return getDBDataType(dataType, maxLength, colName);
    }

    /** The id of the user's database of that name; -1 when there is none. */
    public static long getDBIDFromZuId(String dbName, Long zuId, boolean ignoreCase) throws Exception {
        String sql = SQLQueryAPI.getSQLString(ignoreCase ? "ZDBGetDBIDByNameIgnoreCase" : "ZDBGetDBIDByName", new Object[][] {{"DBNAME", dbName}, {"ZUID", zuId}});
        Object dbId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString()));
        return dbId == null ? -1L : ((Number) dbId).longValue();
    }

    public static Object getDBStatusForId(long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBStatus", new Object[][] {{"DBID", dbId}});
        return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    public static String getDatabaseNameForId(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBNameForId", new Object[][] {{"DBID", dbId}});
        return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    /** The default value as an SQL literal: text is quoted, numbers and booleans stay plain. */
    public static String getDefaultValue(String dataType, String defaultVal) {
        if (defaultVal == null) {
            return "NULL";
        }
        String type = dataType == null ? "" : dataType.toUpperCase();
        if (type.contains("INT") || type.contains("DOUBLE") || type.contains("DECIMAL") || type.contains("NUMERIC") || type.contains("BOOLEAN")) {
            return defaultVal;
        }
        return "'" + EscapeUtil.escSplCharsAsSQL(defaultVal) + "'";
    }

    /** The name of the index of the column: IDX_, a hash of the table and column names (within the 63 chars an index name may have). */
    public static String getIDXName(String tableName, String colName) {
        String name = "IDX_" + tableName + "_" + colName; // No I18N
        return name.length() <= 63 ? name : "IDX_" + Integer.toHexString((tableName + "." + colName).hashCode()); // No I18N
    }

    /** The indexes recorded for the column of the table (empty when it has none). */
    public static ArrayList getIndexStatus(long tableId, long colId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetIndexesOfColumn", new Object[][] {{"TABLEID", tableId}, {"COLUMNID", colId}});
        return SQLQueryAPI.getAsListOfArray(sql, null);
    }

    /** The indexes ([id, name]) over exactly these n columns. */
    public static ArrayList getIndexStatus(Object unused, ArrayList<Long> colIds, int count) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetIndexNameByColIds", new Object[][] {{"COLIDS", colIds.toArray()}, {"COUNT", count}});
        return SQLQueryAPI.getAsListOfArray(sql, null);
    }

    public static int getMaxViewIndex(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex", new Object[][] {{"OBJID", objId}}, true);
        Object max = SQLQueryAPI.getFirstValue(sql, null);
        return max == null ? -1 : ((Number) max).intValue();
    }

    /** "Untitled-N" with the first N that no view of the database uses yet. */
    public static Object getNextObjectName(Long dbId, ZDBRequest request) throws Exception {
        String prefix = "Untitled-"; // No I18N
        String sql = SQLQueryAPI.getSQLString("ZDBGetObjectNamesWithPrefix", new Object[][] {{"DBID", dbId}, {"PREFIX", prefix}});
        List<Object> names = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
        int max = 0;
        for (Object name : names) {
            String suffix = String.valueOf(name).substring(prefix.length());
            if (suffix.matches("[0-9]{1,9}")) {
                max = Math.max(max, Integer.parseInt(suffix));
            }
        }
        return prefix + (max + 1);
    }

    /** The next value of the named sequence: a table's column (for example "ZDBViewPermission.ID") or a sequence of that name. */
    public static long getNextSeqGenValue(String seqName) throws Exception {
        int dot = seqName.indexOf('.');
        if (dot < 0) {
            return ((Number) SQLQueryAPI.getFirstValue("SELECT nextval('" + seqName + "')", null)).longValue(); // No I18N
        }
        String tableName = seqName.substring(0, dot);
        UniqueValueHolder holder = new UniqueValueHolder(tableName, seqName.substring(dot + 1));
        ZDBPackageAccessUtil.generateValue(tableName, holder);
        return ((Number) holder.getValue()).longValue();
    }

    public static Long getObjIdForTableId(Long tableId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdForTableId", new Object[][] {{"TABLEID", tableId}});
        return SQLQueryAPI.getFirstValue(sql, null);
    }

    /** The primary key column of the table: [0] column id, [1] column name, [2] table name. */
    public static Object[] getPKColDetails(Long tableId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetPKColumnDetails", new Object[][] {{"TABLEID", tableId}});
        return SQLQueryAPI.getFirstResultAsArray(sql, null);
    }

    /** The generator of a generated column ("Table.COLUMN") or of a database sequence. */
    public static SequenceGenerator getSequenceGenerator(String name) {
        return new SequenceGenerator(name);
    }

    public static Long getTableIdForObjectId(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetTableIdForObjId", new Object[][] {{"OBJID", objId}});
        return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
    }

    public static String getTableNameForObjectId(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetTableNameForObjId", new Object[][] {{"OBJID", objId}});
        return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
    }

    /** The name of the sequence of the table's generated key: "Table.COLUMN". */
    public static String getUniqueValueGeneratorNameFromTable(String tableName) throws Exception {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
        return tableName + "." + def.getPrimaryKey().getColumnList().get(0);
    }

    /** A holder for the generated key of a new row of the table. */
    public static Object getUVHInstance(String tableName) throws Exception {
        String genName = getUniqueValueGeneratorNameFromTable(tableName);
        return new UniqueValueHolder(tableName, genName.substring(genName.indexOf('.') + 1));
    }

    public static ZRUserTableSeqIDGenerator getZRUserTableUniqueIDGenerator(Long tableId) {
        return getZRUserTableUniqueIDGenerator(tableId, false);
    }

    /** newTable: the table's batch row is not stored yet, so the batches are counted in the generator. */
    public static ZRUserTableSeqIDGenerator getZRUserTableUniqueIDGenerator(Long tableId, boolean newTable) {
        return new ZRUserTableSeqIDGenerator(tableId, newTable);
    }

    /** The name, or the first of "name (1)", "name (2)"… that the database does not use yet. */
    public static String handleObjectName(Long dbId, ZDBRequest request, String name) throws Exception {
        String candidate = name;
        for (int i = 1; ; i++) {
            String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdByName", new Object[][] {{"DBID", dbId}, {"NAME", candidate}});
            if (SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId)).isEmpty()) {
                return candidate;
            }
            candidate = name + " (" + i + ")";
        }
    }

    public static boolean idxPresentInMetaOrTbl(String tableName, String colName) throws Exception {
        return idxPresentInMetaOrTbl(tableName, colName, false, null, 1000L);
    }

    /** An index on the column is recorded in the metadata, or the table itself has one (pg_indexes). */
    public static boolean idxPresentInMetaOrTbl(String tableName, String colName, boolean killable, String killableMsg, long maxTime) throws Exception {
        String idxName = getIDXName(tableName, colName);
        Object count = SQLQueryAPI.getFirstValue("ZDBCountIndexesByName", new Object[][] {{"IDXNAME", idxName}}, null);
        if (count != null && ((Number) count).longValue() > 0) {
            return true;
        }
        String sql = "SELECT count(*) FROM pg_indexes WHERE lower(tablename) = lower('" + EscapeUtil.escSplCharsAsSQL(tableName) // No I18N
            + "') AND (indexdef ILIKE '%(" + EscapeUtil.escSplCharsAsSQL(colName) + ")%' OR indexdef ILIKE '%(\"" + EscapeUtil.escSplCharsAsSQL(colName) + "\")%')"; // No I18N
        Object inTable = SQLQueryAPI.getFirstValue(sql, null);
        return inTable != null && ((Number) inTable).longValue() > 0;
    }

    /** Checks at start-up that the metadata types are known and loads the sequence generators of the metadata tables. */
    public static void initialize() throws Exception {
        if (TYPES == null || TYPES.length == 0) {
            throw new IllegalStateException("ZDBMetaDataConstants.TYPES is empty"); // No I18N
        }
        for (String table : new String[] {"ColumnDetails", "ConstraintDefinition"}) { // No I18N
            getUVHInstance(table);
        }
    }

    /** The view's database was created by the service (e.g. zdbintegstart). */
    public static boolean isCreatedBy(Long objId, String serviceName, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        return ZDBCacheAPI.getDBConfig(vc.getDBID(), request).isCreatedBy(serviceName);
    }

    public static boolean isNumericType(long subType) {
        return subType == ZDBUserDefinedTypeAPI.NUMBER || subType == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER
            || subType == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER || subType == ZDBUserDefinedTypeAPI.CURRENCY
            || subType == ZDBUserDefinedTypeAPI.PERCENT || subType == ZDBUserDefinedTypeAPI.AUTO_NUMBER;
    }

    public static boolean isParentTable(Long objId, Long dbId) throws Exception {
        return isParentTableFK(objId);
    }

    /** Other tables look up the table's columns. */
    public static boolean isParentTableFK(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBCountLookupsToTable", new Object[][] {{"OBJID", objId}});
        Object count = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        return count != null && ((Number) count).longValue() > 0;
    }

    /** A table that other tables look up, or that looks up another table. */
    public static boolean isRelationalTable(Long tableObjId, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tableObjId, request);
        String sql = SQLQueryAPI.getSQLString("ZDBGetLookupCountForTable", new Object[][] {{"TABLEID", vc.getTableId()}});
        Object count = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(vc.getDBID()));
        return count != null && ((Number) count).longValue() > 0;
    }

    /** Marks the database as a template (database property zdb.db.template). */
    public static void makeDBAsTemplate(Long dbId) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBSetDBProp", new Object[][] {{"DBID", dbId}, {"PROPNAME", "zdb.db.template"}, {"PROPVALUE", "true"}}, new RptSQLAdapter(dbId)); // No I18N
        ZDBCacheAPI.setDBConfigModified(dbId);
    }

    /** The indexes ([id, name]) on the column, to drop while it turns into multi-line text and make again afterwards. */
    public static ArrayList<Object[]> reCreateNeededIndexForTextColAlter(Long colId) throws Exception {
        ArrayList<Long> colIds = new ArrayList<Long>();
        colIds.add(colId);
        String sql = SQLQueryAPI.getSQLString("ZDBGetIndexesOfColumns", new Object[][] {{"COLIDS", colIds.toArray()}});
        return SQLQueryAPI.getAsListOfArray(sql, null);
    }

    /** Brings the trashed columns of the table back (status 1) and refreshes the cached views. */
    public static void recoverColumns(ZDBRequestHttpImpl request, Long dbId, Long parentId, ArrayList colIds) throws Exception {
        if (colIds == null || colIds.isEmpty()) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (Object colId : colIds) {
            ids.append(ids.length() > 0 ? "," : "").append(colId);
        }
        SQLQueryAPI.executeUpdate("ZDBUpdateStatusForCols", new Object[][] {{"COLIDS", ids.toString()}, {"STATUS", Integer.valueOf(1)}}, null);
        ZDBCacheAPI.setConfigModified(parentId, request);
        ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, request);
    }

    /** Answers a failed request with {"result":"failure","error":{"code":…,"message":…}}. */
    public static void setFailureJSONForRequest(HttpServletRequest request, HttpServletResponse response, Exception e) throws Exception {
        JSONObject error = new JSONObject();
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        if (e instanceof ZDBException) {
            ZDBException zex = (ZDBException) e;
            error.put("code", zex.errorNumCode);
            error.put("message", zex.getMsgForClient(req));
            response.setStatus(zex.httpStatusCode);
        } else {
            error.put("code", 0);
            error.put("message", String.valueOf(e.getMessage()));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        JSONObject resp = new JSONObject();
        resp.put("result", "failure");
        resp.put("error", error);
        response.setContentType("application/json; charset=UTF-8"); // No I18N
        response.getWriter().write(resp.toString());
    }

    /** Closes the gaps that the trashed columns leave in the positions of their views' columns. */
    public static void shiftViewColumnIndex(ArrayList<Long> trashedColIds) throws Exception {
        if (!trashedColIds.isEmpty()) {
            SQLQueryAPI.executeUpdate("ZDBShiftViewColumnIndex", new Object[][] {{"COLUMNIDS", trashedColIds.toArray()}}, null);
        }
    }

    /** Throws when a column of the view other than colId already has the name. */
    public static void validateColumn(ViewConfig vc, Long colId, String name) throws Exception {
        Object[] viewCol = vc.allViewColLCaseDispNameMap.get(name.trim().toLowerCase());
        if (viewCol != null && !viewCol[0].equals(colId)) {
            throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NAME_DUPLICATED, new Object[] {name}, null);
        }
    }

    public static void validateDBName(String dbName, long zuId) throws Exception {
        validateDBName(dbName, zuId, true);
    }

    /** As below, for the renaming of the database dbId: its own name does not count as used. */
    public static String validateDBName(String dbName, long zuId, Long dbId) throws Exception {
        String name = validateDBName(dbName, zuId, false);
        long existing = getDBIDFromZuId(name, zuId, true);
        if (existing != -1L && (dbId == null || existing != dbId.longValue())) {
            throw new ZDBException(ZDBMetaDataErrorCodes.DBNAME_DUPLICATED, new Object[] {name}, null);
        }
        return name;
    }

    /** Checks the name of a new database: not empty, not too long, and not used by the user yet. */
    public static String validateDBName(String dbName, Long zuId, boolean checkExists) throws Exception {
        String name = dbName == null ? "" : dbName.trim();
        if (name.length() == 0) {
            throw new ZDBException(ZDBMetaDataErrorCodes.DBNAME_EMPTY, null, null);
        }
        if (name.length() > 100) {
            throw new ZDBException(ZDBMetaDataErrorCodes.DBNAME_TOO_LONG, new Object[] {100}, null);
        }
        if (checkExists && getDBIDFromZuId(name, zuId, true) != -1L) {
            throw new ZDBException(ZDBMetaDataErrorCodes.DBNAME_DUPLICATED, new Object[] {name}, null);
        }
        return name;
    }

    /** The row of the table (by its first column, the id) in the data object; null when it has none. */
    public static Row getTableRowFromName(DataObject dao, String tableName, Object id) throws Exception {
        return dao.getRow(tableName, new Criteria(new Column(tableName, 1), id, QueryConstants.EQUAL));
    }

    /** Fills the maps, by column id, with the table's ColumnDetails, ZDBColumn and ZDBViewColumn rows. */
    public static void createColRowMap(DataObject tableDet, HashMap<Long, Row> colRowMap, HashMap<Long, Row> zdbColRowMap, HashMap<Long, Row> zdbViewColRowMap) throws Exception {
        java.util.Iterator it = tableDet.getRows("ColumnDetails");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            colRowMap.put(((Number) row.get(1)).longValue(), row);
        }
        it = tableDet.getRows("ZDBColumn");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            zdbColRowMap.put(((Number) row.get(1)).longValue(), row);
        }
        it = tableDet.getRows("ZDBViewColumn");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            zdbViewColRowMap.put(((Number) row.get(2)).longValue(), row);
        }
    }

    /** "NAME TYPE" of the column (with its size for text), as ALTER statements write it. */
    public static String getColDataTypeSQL(Row colRow) {
        String name = (String) colRow.get("COLUMN_NAME");
        String type = (String) colRow.get("DATA_TYPE");
        Object size = colRow.get("MAX_SIZE");
        String sqlType = sqlType(type, size instanceof Number ? ((Number) size).intValue() : -1);
        return name + " " + sqlType;
    }

    private static String sqlType(String type, int size) {
        String t = type == null ? "CHAR" : type.toUpperCase();
        switch (t) {
            case "CHAR": // No I18N
            case "NCHAR": // No I18N
            case "VARCHAR": // No I18N
                return size > 0 ? "VARCHAR(" + size + ")" : "TEXT"; // No I18N
            case "SCHAR": // No I18N
            case "TEXT": // No I18N
            case "NTEXT": // No I18N
                return "TEXT"; // No I18N
            case "INTEGER": // No I18N
                return "INTEGER"; // No I18N
            case "BIGINT": // No I18N
                return "BIGINT"; // No I18N
            case "DOUBLE": // No I18N
                return "DOUBLE PRECISION"; // No I18N
            case "DECIMAL": // No I18N
                return "DECIMAL"; // No I18N
            case "BOOLEAN": // No I18N
                return "BOOLEAN"; // No I18N
            case "DATE": // No I18N
                return "DATE"; // No I18N
            case "DATETIME": // No I18N
            case "TIMESTAMP": // No I18N
                return "TIMESTAMP"; // No I18N
            default:
                return t;
        }
    }

    /** "ADD COLUMN name type [DEFAULT …] [NOT NULL]" for the new column. */
    public static String getAddNewColumnSQL(Row colRow, Long subType) {
        StringBuilder sql = new StringBuilder("ADD COLUMN ").append(getColDataTypeSQL(colRow)); // No I18N
        Object def = colRow.get("DEFAULT");
        if (def != null) {
            sql.append(" DEFAULT ").append(getDefaultValue((String) colRow.get("DATA_TYPE"), def.toString())); // No I18N
        }
        if (Boolean.FALSE.equals(colRow.get("ISNULLABLE"))) {
            sql.append(" NOT NULL"); // No I18N
        }
        return sql.toString();
    }

    /** As getAddNewColumnSQL for PostgreSQL, kept under ADDNEWCOLUMN, where the design view takes it for the table's ALTER. */
    public static void getAddNewColumnSQLForPgsql(Row colRow, Long subType, HashMap<String, String> alterSpecs) {
        alterSpecs.put("ADDNEWCOLUMN", getAddNewColumnSQL(colRow, subType));
    }

    /** The default number format of a new view column: decimal places for decimals, currencies and percents. */
    public static void setNumericFormat(Row zdbViewCol, Long subType) {
        if (subType == null) {
            return;
        }
        if (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY) || subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) {
            zdbViewCol.set(11, 2);
        }
    }

    /** As setNumericFormat, with the thousand and decimal separators found in the imported data. */
    public static void setNumericFormat(Row zdbViewCol, Long subType, int thousandSep, int decimalSep) {
        setNumericFormat(zdbViewCol, subType);
        if (subType != null && isNumericType(subType)) {
            zdbViewCol.set(17, String.valueOf(thousandSep));
            zdbViewCol.set(18, String.valueOf(decimalSep));
        }
    }

    /** Created and last modified time and owner of a new ZDBDBObject row. */
    public static void setCreateInfo(Row dbObjRow, Long curTime, long zuId) {
        dbObjRow.set("CREATEDTIME", curTime);
        dbObjRow.set("LASTMODIFIEDTIME", curTime);
        dbObjRow.set("OWNER", zuId);
        dbObjRow.set("OWNER_ZUID", zuId);
        dbObjRow.set("MODIFIEDBY_ZUID", zuId);
    }

    /** A new object (view) of the database, active (STATUS 1, as its readers ask): type is the index in ZDBMetaDataConstants.TYPES; its id is generated at once (callers read it before the row is stored). */
    public static Row createDBObject(Long dbId, String name, String description, int type, long curTime, long zuId) throws Exception {
        Row row = new Row("ZDBDBObject");
        row.set(1, getUVHInstance("ZDBDBObject"));
        ZDBPackageAccessUtil.generateValue("ZDBDBObject", (UniqueValueHolder) row.get(1));
        row.set("NAME", name);
        row.set("DESCRIPTION", description);
        row.set("TYPE", type);
        row.set("STATUS", 1);
        row.set("DBID", dbId);
        setCreateInfo(row, curTime, zuId);
        return row;
    }

    /**
     * Adds the rows of a new table of the database to dao: its TableDetails row (the table in the
     * database, named T_ + its id as the import, refresh and migrations name it), the object and view of it (type as
     * given, active (STATUS 1), the sample view status of the new object), its ZDBTable row and, when a
     * folder is given, its place in the folder. Gives the TableDetails row.
     */
    public static Row addNewTableDetails(DataObject dao, Object dbId, String displayName, String description, int type, Long curTime, String emailId, int status, Long folderId, int sampleViewStatus, Long zuId, ZDBRequest request) throws Exception {
        UniqueValueHolder tableId = (UniqueValueHolder) getUVHInstance("TableDetails");
        ZDBPackageAccessUtil.generateValue("TableDetails", tableId);
        Row tblRow = addTableDetails(dao, dbId, "T_" + tableId.getValue(), tableId.getValue(), displayName, description, type, curTime, status, folderId, sampleViewStatus, zuId);
        // The row id column (__ZDBID) comes first (its readers leave it out by name): the import writes each row's id before its values.
        Row idCol = createColumnDetails(tableId.getValue(), ZDBMetaDataConstants.ZDBID_COLUMN_NAME, "BIGINT", 20, ZDBUserDefinedTypeAPI.NUMBER);
        dao.addRow(idCol);
        Object viewId = dao.getFirstValue("ZDBView", 1);
        dao.addRow(createZDBColumn(viewId, idCol.get(1), ZDBUserDefinedTypeAPI.NUMBER, null, false, ZDBMetaDataConstants.ZDBID_COLUMN_NAME));
        dao.addRow(createZDBViewColumn(viewId, idCol.get(1), 0));
        return tblRow;
    }

    /** As addNewTableDetails, for a table that already stands in a remote database under tableName; the display name is cleaned of scripts. */
    public static Row addNewRemoteTableDetails(DataObject dao, Long dbId, String tableName, String displayName, String description, int type, Long curTime, String emailId, int status, Long folderId, int sampleViewStatus, Long zuId, com.adventnet.iam.xss.XSSUtil xssUtil) throws Exception {
        return addTableDetails(dao, dbId, tableName, getUVHInstance("TableDetails"), xssUtil.filterXSS(displayName), description, type, curTime, status, folderId, sampleViewStatus, zuId);
    }

    private static Row addTableDetails(DataObject dao, Object dbId, String tableName, Object tableId, String displayName, String description, int type, Long curTime, int status, Long folderId, int sampleViewStatus, Long zuId) throws Exception {
        Row tblRow = new Row("TableDetails");
        tblRow.set("TABLE_ID", tableId);
        tblRow.set("TABLE_NAME", tableName);
        tblRow.set("DISPLAY_NAME", displayName);
        tblRow.set("DESCRIPTION", description);
        dao.addRow(tblRow);
        Row objRow = createDBObject((Long) dbId, displayName, description, type, curTime, zuId);
        // the table's object id given at once, as on-premise builds keep it (the import reads it as a number)
        UniqueValueHolder objIdHolder = (UniqueValueHolder) objRow.get(1);
        ZDBPackageAccessUtil.generateValue("ZDBDBObject", objIdHolder);
        objRow.set(1, objIdHolder.getValue());
        objRow.set("STATUS", 1);
        dao.addRow(objRow);
        Object objId = objRow.get(1);
        Row viewRow = new Row("ZDBView");
        viewRow.set("OBJID", objId);
        viewRow.set("DBID", dbId);
        viewRow.set("NAME", displayName);
        viewRow.set("OWNER_ZUID", zuId);
        viewRow.set("LASTACCESSTIME", curTime);
        viewRow.set("LASTDATAMODTIME", curTime);
        dao.addRow(viewRow);
        Row infoRow = createDBObjectInfo(objId);
        infoRow.set("SAMPLEVIEWSTATUS", sampleViewStatus);
        dao.addRow(infoRow);
        Row zdbTable = new Row("ZDBTable");
        zdbTable.set("ID", tableId);
        zdbTable.set("OBJID", objId);
        dao.addRow(zdbTable);
        if (folderId != null) {
            dao.addRow(addFolderView(folderId, objId));
        }
        return tblRow;
    }

    /** A new column of a remote table, under the column name it has there; the display name is cleaned of scripts. */
    public static Row createRemoteColumnDetails(Object tableId, String colName, String dataType, Integer maxSize, com.adventnet.iam.xss.XSSUtil xssUtil) throws Exception {
        Row row = createColumnDetails(tableId, colName, dataType, maxSize == null ? 0 : maxSize, null);
        row.set(11, xssUtil.filterXSS(colName));
        return row;
    }

    /**
     * Makes the column a lookup of refColId (column refColName of the referred table refTableName,
     * refTableId) enforced by the database: the foreign key's ConstraintDefinition, FKDefinition
     * and FKColumnDefinition rows are added to dao and, for a table that already stands
     * (alterQuerySpecs given), the clause that adds the key. A fkConstraint of 1 deletes the
     * referring rows with the referred row; otherwise their value is set to null.
     */
    public static void createFKConstraint(DataObject dao, Row colRow, Row zdbColRow, Long refTableId, Long refObjId, Long refColId, String refTableName, String refColName, ArrayList alterQuerySpecs, boolean isFKExists, ArrayList alterQueryKeySpecs, Row zdbViewCol, int fkConstraint) throws Exception {
        UniqueValueHolder constId = (UniqueValueHolder) getUVHInstance("ConstraintDefinition");
        ZDBPackageAccessUtil.generateValue("ConstraintDefinition", constId);
        String constName = "CT_" + constId.getValue();
        String onDelete = fkConstraint == 1 ? "ON-DELETE-CASCADE" : "ON-DELETE-SET-NULL";
        Row constRow = new Row("ConstraintDefinition");
        constRow.set("CONSTRAINT_ID", constId);
        constRow.set("CONSTRAINT_NAME", constName);
        constRow.set("TABLE_ID", colRow.get(2));
        dao.addRow(constRow);
        Row fkDef = new Row("FKDefinition");
        fkDef.set("FK_CONSTRAINT_ID", constId);
        fkDef.set("FK_REF_TABLE_ID", refTableId);
        fkDef.set("FK_CONSTRAINT", onDelete);
        dao.addRow(fkDef);
        Row fkCol = new Row("FKColumnDefinition");
        fkCol.set("FK_CONSTRAINT_ID", constId);
        fkCol.set("FK_LOCAL_COL_ID", colRow.get(1));
        fkCol.set("FK_REF_COL_ID", refColId);
        dao.addRow(fkCol);
        if (alterQuerySpecs != null) {
            alterQuerySpecs.add("ADD CONSTRAINT " + constName + " FOREIGN KEY (" + colRow.get(3) + ") REFERENCES " + refTableName + " (" + refColName + ") ON DELETE " + (fkConstraint == 1 ? "CASCADE" : "SET NULL"));
        }
    }

    /**
     * As createFKConstraint, for a column the table already has. When the column has a foreign key
     * already (isFKExists), its rows leave dao and the clause that drops it goes first (into
     * alterQueryKeySpecs when given).
     */
    public static void createFKConstraintForExistingCol(DataObject dao, Row colRow, Row zdbColRow, Long refTableId, Long refObjId, Long refColId, String refTableName, String refColName, ArrayList alterQuerySpecs, boolean isFKExists, ArrayList alterQueryKeySpecs, Row zdbViewCol, int fkConstraint) throws Exception {
        if (isFKExists) {
            dropFKConstraint(dao, colRow, alterQueryKeySpecs != null ? alterQueryKeySpecs : alterQuerySpecs);
        }
        createFKConstraint(dao, colRow, zdbColRow, refTableId, refObjId, refColId, refTableName, refColName, alterQuerySpecs, isFKExists, alterQueryKeySpecs, zdbViewCol, fkConstraint);
    }

    /** The column's foreign key rows leave dao, and the clause that drops the key goes into dropSpecs when given. */
    private static void dropFKConstraint(DataObject dao, Row colRow, ArrayList dropSpecs) throws Exception {
        Row oldFkCol = dao.getRow("FKColumnDefinition", new Criteria(Column.getColumn("FKColumnDefinition", "FK_LOCAL_COL_ID"), colRow.get(1), QueryConstants.EQUAL));
        if (oldFkCol == null) {
            return;
        }
        Object oldConstId = oldFkCol.get("FK_CONSTRAINT_ID");
        Criteria byConst = new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_ID"), oldConstId, QueryConstants.EQUAL);
        Row oldConst = dao.getRow("ConstraintDefinition", byConst);
        if (oldConst != null && dropSpecs != null) {
            dropSpecs.add("DROP CONSTRAINT " + oldConst.get("CONSTRAINT_NAME"));
        }
        dao.deleteRows("FKColumnDefinition", new Criteria(Column.getColumn("FKColumnDefinition", "FK_CONSTRAINT_ID"), oldConstId, QueryConstants.EQUAL));
        dao.deleteRows("FKDefinition", new Criteria(Column.getColumn("FKDefinition", "FK_CONSTRAINT_ID"), oldConstId, QueryConstants.EQUAL));
        dao.deleteRows("ConstraintDefinition", byConst);
    }

    /**
     * The column stops being a lookup: its foreign key (rows of tableDet, and the clause that drops
     * it from tableName when alterQuerySpecs is given) and its relation go. Mode 1 is for a column
     * that goes itself (deleted or trashed), so it is not set back to a plain column. The views on
     * the relation go with it when delDependViews is set, else they refuse the removal; a system
     * table's relation stays when checkSystemDB is set.
     */
    public static void removeReference(DataObject tableDet, Row colRow, Row zdbColRow, ArrayList alterQuerySpecs, String defNullStr, ZDBRequest request, String tableName, int mode, boolean delDependViews, boolean checkSystemDB) throws Exception {
        dropFKConstraint(tableDet, colRow, alterQuerySpecs);
        Object colId = colRow.get(1);
        Row relCol = tableDet.getRow("ZDBRelColInfo", new Criteria(Column.getColumn("ZDBRelColInfo", "ColumnID"), colId, QueryConstants.EQUAL));
        if (relCol != null) {
            Long relId = ((Number) relCol.get("RelationID")).longValue();
            Long dbId = ZDBMetaDataAPI.getDBIdForView(getObjIdForTableId(((Number) colRow.get(2)).longValue()), request);
            com.zoho.reports.framework.modeling.lookup.ZRLookupAPI.deleteLookup(dbId, relId, delDependViews, checkSystemDB, mode == 1, !delDependViews, request);
            tableDet.deleteRows("ZDBRelColInfo", new Criteria(Column.getColumn("ZDBRelColInfo", "RelationID"), relId, QueryConstants.EQUAL));
        }
    }

    /** A new folder of the database at the index under the parent folder. */
    public static Row createFolder(Object dbId, String name, String description, int index, boolean isDefault, Long parentId, Long zuId) throws Exception {
        Row row = new Row("ZDBFolder");
        row.set(1, getUVHInstance("ZDBFolder"));
        row.set("DBID", dbId);
        row.set("FOLDERNAME", name);
        row.set("DESCRIPTION", description);
        row.set("FOLDERINDEX", index);
        row.set("ISDEFAULT", isDefault);
        row.set("PARENTFOLDERID", parentId);
        row.set("CREATEDBY", zuId);
        return row;
    }

    /** Adds the row of a new active database (ZDBDatabase) to dao; gives its id (generated when dao is added). */
    public static Object addDatabaseDetails(DataObject dao, String name, String description, boolean isPublic, String createdByService, Long zuId) throws Exception {
        long now = System.currentTimeMillis();
        Row row = new Row("ZDBDatabase");
        row.set(1, getUVHInstance("ZDBDatabase"));
        row.set("NAME", name);
        row.set("DESCRIPTION", description);
        row.set("CREATEDTIME", now);
        row.set("OWNER_ZUID", zuId);
        row.set("ZSOID", ZDBServiceOrgAPI.getIfZsoIdExist(zuId));
        row.set("ISPUBLIC", isPublic);
        row.set("STATUS", 1);
        row.set("CREATEDBYSERVICE", createdByService);
        row.set("MODTIME", now);
        dao.addRow(row);
        return row.get(1);
    }

    /** Fills the cloud database data source row (ZRCloudDBDataSource): the connection details encrypted, service, type, owner, workspace and times. */
    public static void updateZDBRemoteDBConnections(Row row, String dbName, String host, String port, String userName, String password, String instanceName, String sid, Integer serviceName, Integer dbType, Long ownerZuId, Long modTime, long dbId, Long createdTime, Long createdBy, Boolean useSSL) throws Exception {
        setConnectionDetails(row, dbName, host, port, userName, password, instanceName, sid, useSSL);
        row.set("SERVICENAME", serviceName);
        row.set("DATABASETYPE", dbType);
        row.set("OWNER_ZUID", ownerZuId);
        row.set("DBID", dbId);
        row.set("CREATEDTIME", createdTime);
        row.set("CREATEDBY", createdBy);
        row.set("MODIFIEDTIME", modTime);
    }

    /** Adds to dao the data source row of a new workspace's connection to the user's database (dbId may still be generated). */
    public static void addConnectionDetails(DataObject dao, String dbName, String host, String port, String userName, String password, String instanceName, String sid, Integer serviceName, Integer dbType, Long zuId, Object dbId, long createdTime, Boolean useSSL) throws Exception {
        Row row = new Row("ZRCloudDBDataSource");
        row.set("CONNECTIONID", getUVHInstance("ZRCloudDBDataSource"));
        setConnectionDetails(row, dbName, host, port, userName, password, instanceName, sid, useSSL);
        for (String none : new String[] {"ENCRYPTED_WAREHOUSENAME", "ENCRYPTED_S3OUTPUTLOCATION", "ENCRYPTED_PROJECTID", "ENCRYPTED_REFRESHTOKEN"}) {
            row.set(none, EARUtil.encrypt("")); // none for a database server; stored empty, as the data source's readers compare them
        }
        row.set("SERVICENAME", serviceName);
        row.set("DATABASETYPE", dbType);
        row.set("OWNER_ZUID", zuId);
        row.set("DBID", dbId);
        row.set("CREATEDTIME", createdTime);
        row.set("CREATEDBY", zuId);
        row.set("MODIFIEDTIME", createdTime);
        dao.addRow(row);
    }

    /** Stores edited connection details (as RemoteDBAPI.getConnectionDetails gives them) in the data source row of dao. */
    public static void editConnectionDetails(DataObject dao, long conId, Object[] conDet, Integer serviceName, Integer dbType, long zuId, long modTime) throws Exception {
        Row row = dao.getRow("ZRCloudDBDataSource", new Criteria(Column.getColumn("ZRCloudDBDataSource", "CONNECTIONID"), conId, QueryConstants.EQUAL));
        setConnectionDetails(row, (String) conDet[5], (String) conDet[1], String.valueOf(conDet[2]), (String) conDet[3], (String) conDet[4], (String) conDet[15], (String) conDet[16], (Boolean) conDet[14]);
        row.set("SERVICENAME", serviceName);
        row.set("DATABASETYPE", dbType);
        row.set("MODIFIEDBY", zuId);
        row.set("MODIFIEDTIME", modTime);
        dao.updateRow(row);
    }

    private static void setConnectionDetails(Row row, String dbName, String host, String port, String userName, String password, String instanceName, String sid, Boolean useSSL) throws Exception {
        row.set("ENCRYPTED_CLOUDDATABASENAME", EARUtil.encrypt(dbName));
        row.set("ENCRYPTED_HOSTNAME", EARUtil.encrypt(host));
        row.set("ENCRYPTED_PORT", EARUtil.encrypt(port));
        row.set("ENCRYPTED_USERNAME", EARUtil.encrypt(userName));
        row.set("ENCRYPTED_PASSWORD", EARUtil.encrypt(password));
        row.set("ENCRYPTED_INSTANCENAME", EARUtil.encrypt(instanceName));
        row.set("ENCRYPTED_SID", EARUtil.encrypt(sid));
        row.set("USESSL", useSSL);
    }

    /** The creator's share entry (ZDBViewPermission) of a new view: the permission string ("1$0$…", in the order of ZDBPermissionsHandler) in its permission columns, and its criteria. */
    public static Row createUserPermission(Object objId, String emailId, String perms, String criteria, boolean inheritParentCriteria, DataObject dao, String zaId) throws Exception {
        Row row = new Row("ZDBViewPermission");
        row.set(1, getUVHInstance("ZDBViewPermission"));
        row.set("OBJID", objId);
        row.set("EMAILID", emailId);
        row.set("SHAREDTO", ZDBSecurityAPI.getZUID());
        row.set("SHAREDBY", ZDBSecurityAPI.getZUID());
        String[] ops = {"CANREAD", "CANEXPORT", "CANVUD", "CANADD", "CANMODIFY", "CANDELETE", "CANDELETEALL", "CANAPPENDIMPORT", "CANUPDATEIMPORT", "CANTRUNCATEIMPORT", "CANDELUPDATEADDIMPORT", "CANSHARE", "VUD_SHOWSELCOLS", "CANDRILLDOWN", "ALLOWDISCUSSION"}; // No I18N
        String[] slots = perms.split("\\$");
        for (int i = 0; i < ops.length && i < slots.length; i++) {
            row.set(ops[i], Integer.valueOf(slots[i].trim()));
        }
        row.set("FILTERCRITERIA", criteria);
        row.set("INHERITPARENTCRITERIA", inheritParentCriteria);
        row.set("SHAREDTOZAID", zaId);
        return row;
    }

    /** The font and alignment settings of a dashboard widget's text. */
    public static Row createZAWidgetProperty(Object widgetId, String fontName, Integer fontSize, String fontStyle, Integer fontColor, String bgColor, String textAlign) {
        Row row = new Row("ZAWidgetProperty");
        row.set(1, widgetId);
        row.set("FONTNAME", fontName);
        row.set("FONTSIZE", fontSize);
        row.set("FONTSTYLE", fontStyle);
        row.set("FONTCOLOR", fontColor);
        row.set("BGCOLOR", bgColor);
        row.set("TEXTALIGN", textAlign);
        return row;
    }

    /** Text-like columns are used for search result lookups (ISNEEDEDFORSRL) unless their name marks them as ids. */
    public static void updateSRLDets(String displayName, Row zdbColRow) {
        Object subType = zdbColRow.get(4);
        long st = subType instanceof Number ? ((Number) subType).longValue() : -1;
        boolean textLike = st == ZDBUserDefinedTypeAPI.PLAIN || st == ZDBUserDefinedTypeAPI.EMAIL || st == ZDBUserDefinedTypeAPI.URL || st == ZDBUserDefinedTypeAPI.GEO;
        String name = displayName == null ? "" : displayName.toLowerCase();
        zdbColRow.set("ISNEEDEDFORSRL", textLike && !name.endsWith(" id") && !name.equals("id"));
    }

    /** The database property that lets dynamic (on-the-fly) formula columns be created in the new database. */
    public static void addDBPropDynamicColumn(DataObject dao, Object dbId) throws Exception {
        Row row = new Row("ZDBDatabaseProps");
        row.set("DBID", dbId);
        row.set("PROPKEY", "DYNAMIC_FORMULA_COLUMN"); // No I18N
        row.set("PROPVALUE", "true"); // No I18N
        dao.addRow(row);
    }

    /** Names the rows of the table (column nameIdx) prefix + their generated id (column idIdx). */
    public static void setNamesBasedOnUVHID(DataObject dao, String tableName, int idIdx, int nameIdx, String prefix) throws Exception {
        java.util.Iterator it = dao.getRows(tableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Object id = row.get(idIdx);
            String idStr = id instanceof UniqueValueHolder ? String.valueOf(((UniqueValueHolder) id).getValue()) : String.valueOf(id);
            row.set(nameIdx, prefix + idStr);
            dao.updateRow(row);
        }
    }

    /** Marks a new formula column for Zia (the assistant) unless the request turns it off (ZIAENABLED=false). */
    public static void updateZIAColProps(ZDBRequest request, Row zdbColRow) throws Exception {
        zdbColRow.set("ISZIAENABLED", request.getBooleanParam("ZIAENABLED", true));
    }

    /** Checks the new table's name and columns (TableDetails and ColumnDetails rows in dao). */
    public static void validateTable(DataObject dao, boolean checkColumns) throws Exception {
        validateTable(dao, checkColumns, false);
    }

    /** allowLongNames: column names may be longer than 60 characters. The table's object may not take the name of another object of its workspace. */
    public static void validateTable(DataObject dao, boolean checkColumns, boolean allowLongNames) throws Exception {
        Row tblRow = dao.getRow("TableDetails");
        String dispName = tblRow != null ? (String) tblRow.get("DISPLAY_NAME") : null;
        if (dispName != null && dispName.trim().length() == 0) {
            throw new ZDBException(ZDBMetaDataErrorCodes.TABLE_NAME_EMPTY, null, null);
        }
        Row zdbTable = tblRow != null ? dao.getRow("ZDBTable", new Criteria(new Column("ZDBTable", "ID"), tblRow.get(1), QueryConstants.EQUAL)) : null;
        Row objRow = zdbTable != null ? dao.getRow("ZDBDBObject", new Criteria(new Column("ZDBDBObject", "ID"), zdbTable.get("OBJID"), QueryConstants.EQUAL)) : null;
        if (objRow != null && objRow.get("NAME") != null && objRow.get("DBID") instanceof Long) {
            checkObjectNameExists((String) objRow.get("NAME"), (Long) objRow.get("DBID"), (Long) toLong(objRow.get(1)));
        }
        if (checkColumns) {
            validateColumns(dao, dispName, tblRow != null ? (Long) toLong(tblRow.get(1)) : null, allowLongNames);
        }
    }

    public static void validateColumns(DataObject dao, String tblDispName, Long tableId) throws Exception {
        validateColumns(dao, tblDispName, tableId, false);
    }

    /** The table's columns (those not in the trash; of the table tableId when given) need names, distinct (case ignored), of at most 60 characters unless allowLongNames. */
    public static void validateColumns(DataObject dao, String tblDispName, Long tableId, boolean allowLongNames) throws Exception {
        Set<String> names = new HashSet<String>();
        java.util.Iterator it = dao.getRows("ColumnDetails");
        while (it.hasNext()) {
            Row col = (Row) it.next();
            if (tableId != null && !tableId.equals(toLong(col.get("TABLE_ID")))) {
                continue; // another table's column (a workspace's copy holds all its tables)
            }
            String name = (String) col.get("DISPLAY_NAME");
            Row zdbCol = dao.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), col.get("COLUMN_ID"), QueryConstants.EQUAL));
            if (zdbCol != null && Integer.valueOf(0).equals(zdbCol.get("STATUS"))) {
                continue; // a trashed column's name may be taken
            }
            if (name == null || name.trim().length() == 0) {
                throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NAME_EMPTY, new Object[] {tblDispName}, null);
            }
            if (!allowLongNames && name.length() > 60) {
                throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NAME_TOO_LONG, new Object[] {name}, null);
            }
            if (!names.add(name.trim().toLowerCase())) {
                throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NAME_DUPLICATED, new Object[] {name}, null);
            }
        }
    }

    private static Object toLong(Object value) {
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    /** Answers the save of a view: {"objId":…,"name":…,"type":…,"parentViewId":…,"permissions":"…"}. */
    public static void writeViewPropsAsJSON(PrintWriter writer, Row dbObjRow, Long parentViewId, String perms, ZDBRequestHttpImpl request) throws Exception {
        writer.write(viewPropsJSON(dbObjRow, parentViewId, perms).toString());
    }

    /** As above for a saved dashboard, with the ids of its copied widgets (WIDGETMAP) and configurations (CONFIGIDMAP). */
    public static void writeViewPropsAsJSON(PrintWriter writer, Row dbObjRow, Long parentViewId, Object perms, HashMap<String, String> oldVsNewWidgetIds, JSONObject configIdsMap) throws Exception {
        JSONObject json = viewPropsJSON(dbObjRow, parentViewId, perms);
        if (oldVsNewWidgetIds != null && !oldVsNewWidgetIds.isEmpty()) {
            appendWidgetMap(json, oldVsNewWidgetIds);
        }
        if (configIdsMap != null && configIdsMap.length() > 0) {
            json.put("CONFIGIDMAP", configIdsMap);
        }
        writer.write(json.toString());
    }

    /** As above for a saved report. */
    public static void writeViewPropsAsJSON(PrintWriter writer, ViewConfig vc, String perms) throws Exception {
        JSONObject json = new JSONObject();
        json.put("objId", vc.viewId);
        json.put("name", vc.viewDet[1]);
        json.put("type", vc.viewDet[8]);
        json.put("parentViewId", vc.viewDet[9]);
        json.put("permissions", perms);
        writer.write(json.toString());
    }

    private static JSONObject viewPropsJSON(Row dbObjRow, Long parentViewId, Object perms) throws Exception {
        JSONObject json = new JSONObject();
        Object id = dbObjRow.get(1);
        json.put("objId", id instanceof UniqueValueHolder ? ((UniqueValueHolder) id).getValue() : id);
        json.put("name", dbObjRow.get("NAME"));
        json.put("type", dbObjRow.get("TYPE"));
        json.put("parentViewId", parentViewId);
        json.put("permissions", perms);
        return json;
    }
}
