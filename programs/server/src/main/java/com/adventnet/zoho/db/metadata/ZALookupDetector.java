/*
 * Builds a lookup-detection model of a database from its cached view configs and turns the
 * detected relations into a JSON response of suggested joins. generateLookupSuggestionForDb loads
 * the database config, and populateMeta builds Table and Column objects for the chosen tables.
 * While doing so it fills tableColumnMap and uidVsDbLookups as side effects. The inherited
 * findRelationsForDB result is then rendered by getIncludeTableResponse. betweenTableIds or
 * forTableIds must be set before generateLookupSuggestionForDb runs, because populateMeta and
 * getDbTableObjectMap read them. tableViewConfig acts as a per-table cursor shared by
 * getDbTableObjectMap and the helpers it calls.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.bi.lookupdetector.DatabaseDetails.Column;
import com.zoho.bi.lookupdetector.DatabaseDetails.Database;
import com.zoho.bi.lookupdetector.DatabaseDetails.Relation;
import com.zoho.bi.lookupdetector.DatabaseDetails.Table;
import com.zoho.bi.lookupdetector.LookupDetector;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZALookupDetector extends LookupDetector {

    Long dbId;
    ZDBRequestHttpImpl req;
    DBConfig dbConfig;
    ZRGraphModel grModel;
    /**
     * Config of the table that getDbTableObjectMap is processing; prepareTableColMap and
     * addToUidVsDbLookupsMap read it, so they give correct results only while that loop has it set
     * to the right table.
     */
    ViewConfig tableViewConfig;
    UUID uid;
    /**
     * Detected relations keyed by table name; set in generateLookupSuggestionForDb and read by
     * getIncludeTableResponse.
     */
    HashMap<String, ArrayList<Relation>> lookupSuggestion;

    public ZALookupDetector(Long dbid, ZDBRequestHttpImpl request) {
        dbId = dbid;
        req = request;
    }

    /**
     * Existing lookup columns found while scanning views, keyed by a random UUID string, and
     * handed to Database as its relation map.
     */
    HashMap<String, Relation> uidVsDbLookups = new HashMap<>();
    HashMap<String, HashMap<String, ArrayList<String>>> tableColLookups = new HashMap<>();
    /**
     * When non-empty, populateMeta scans only these tables instead of every table in the graph
     * model.
     */
    Set<Long> betweenTableIds = new HashSet<>();
    /**
     * When non-empty, scanned tables in this set go to the inherited base list and all other
     * scanned tables go to the compare list; when empty, neither list is filled here.
     */
    Set<Long> forTableIds = new HashSet<>();
    /**
     * Table id string mapped to an array of per-column JSON arrays; filled by prepareTableColMap
     * and returned as TABLECOLUMNMAP.
     */
    JSONObject tableColumnMap = new JSONObject();

    /**
     * Raw column datatypes that are left out of both the Column objects and tableColumnMap.
     */
    static final Set<String> SKIPDATATYPES = new HashSet<>();
    static final Set<String> NUMBERDATATYPE = new HashSet<>();
    static final Set<String> STRINGDATATYPE = new HashSet<>();

    static {
        SKIPDATATYPES.add("DATE");
        SKIPDATATYPES.add("DATE_AS_DATE");
        SKIPDATATYPES.add("AUTO_NUMBER");
        SKIPDATATYPES.add("REFCOL");
        SKIPDATATYPES.add("RELCOL");
        SKIPDATATYPES.add("MULTI_LINE");
        SKIPDATATYPES.add("CURRENCY");
        SKIPDATATYPES.add("DECIMAL");
        SKIPDATATYPES.add("BOOLEAN");

        NUMBERDATATYPE.add("NUMBER");
        NUMBERDATATYPE.add("POSITIVE");
        NUMBERDATATYPE.add("DECIMAL");
        NUMBERDATATYPE.add("PERCENTAGE");

        STRINGDATATYPE.add("PLAIN");
        STRINGDATATYPE.add("EMAIL");
        STRINGDATATYPE.add("URL");
    }

    @Override
    public Database populateMeta() throws Exception {
        grModel = dbConfig.getGraphModel();
        // An empty set means every table id in the graph model is scanned.
        betweenTableIds = betweenTableIds.size() > 0 ? betweenTableIds : ZRGraphUtil.getTableIds(grModel);
        // getDbTableObjectMap fills uidVsDbLookups while it walks the columns, so the relation map
        // given to Database holds the existing lookups.
        Database db = new Database(dbConfig.getDBName(), getDbTableObjectMap(betweenTableIds), uidVsDbLookups);
        //Populating the related relation ids in the columns
        addRelIdsToColObjects(db);
        return db;
    }

    @Override
    public ArrayList getData(String tableName, String columnName) throws Exception {
        return null;
    }

    public JSONObject generateLookupSuggestionForDb(Boolean isDataPresesnt, Boolean compareWithinCluster) throws Exception {
        // The config has to be loaded before populateMeta, which reads its graph model and name.
        dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        Database dbObj = populateMeta();
        // Suggestions are computed only when some compare-with table kept a column; otherwise the
        // response holds only suitableTableFound set to the string false.
        if (checkIfSuitableTablesFound(dbObj)) {
            lookupSuggestion = findRelationsForDB(dbObj, isDataPresesnt, compareWithinCluster);
            return getIncludeTableResponse();
        } else {
            JSONObject jsonResp = new JSONObject();
            jsonResp.put("suitableTableFound", "false");
            return jsonResp;
        }
    }

    public JSONObject generateLookupSuggestionBetweenTables(HashSet<Long> tableIds, Boolean isDataPresesnt, Boolean compareWithinCluster) throws Exception {
        betweenTableIds = tableIds;
        return generateLookupSuggestionForDb(isDataPresesnt, compareWithinCluster);
    }

    /**
     * Marks the given tables as base tables; because betweenTableIds stays empty, every other
     * graph table becomes a compare-with table.
     */
    public JSONObject generateLookupSuggestionForTables(HashSet<Long> tableIds, Boolean isDataPresesnt, Boolean compareWithinCluster) throws Exception {
        forTableIds = tableIds;
        return generateLookupSuggestionForDb(isDataPresesnt, compareWithinCluster);
    }

    /**
     * Builds one Table per id, keyed by the display name in viewDet[1], so a later table with the
     * same display name replaces the earlier entry. For each id it resets tableViewConfig, records
     * the columns in tableColumnMap and collects related table names.
     */
    public HashMap<String, Table> getDbTableObjectMap(Set<Long> tableIds) throws Exception {
        HashMap<String, Table> tableNamevsTableMap = new HashMap<>();
        for (Long tableId : tableIds) {
            HashMap<String, Column> colDetails;
            Table newTable;
            tableViewConfig = ZDBCacheAPI.getConfig(grModel.getTableObjectIdFromTableId(tableId), req);
            Map<Long, Object[]> viewColMap = tableViewConfig.viewColsMap;
            // Both this call and the next depend on tableViewConfig having just been set for this
            // table.
            prepareTableColMap(tableId, viewColMap);
            colDetails = getTableColumnObjMap(viewColMap);
            newTable = new Table((String) tableViewConfig.viewDet[1], colDetails, getRelatedTablesNameList(tableId));
            if (forTableIds.size() > 0) {
                if (forTableIds.contains(tableId)) {
                    baseTableList.put(newTable.tableName, newTable);
                } else {
                    compareWithTableList.put(newTable.tableName, newTable);
                }
            }
            tableNamevsTableMap.put(newTable.tableName, newTable);
        }
        return tableNamevsTableMap;
    }

    /**
     * Turns the related table ids from the graph util into display names, loading each table's
     * cached config.
     */
    public Set<String> getRelatedTablesNameList(Long tableId) throws Exception {
        Set<Long> relatedtableIds = ZRGraphUtil.getRelatedTablesId(dbId, req, tableId);
        Iterator<Long> relTabItr = relatedtableIds.iterator();
        Set<String> relatedTableNames = new HashSet<>(relatedtableIds.size());
        while (relTabItr.hasNext()) {
            Long relId = relTabItr.next();
            relatedTableNames.add((String) ZDBCacheAPI.getConfig(grModel.getTableObjectIdFromTableId(relId), req).viewDet[1]);
        }
        return relatedTableNames;
    }

    /**
     * Maps column name to Column for each column that is not __ZDBID and whose raw datatype is not
     * skipped; each Column gets the constraint Unique and an empty related-id list. The skip check
     * uses the datatype as stored, while getBaseDatatype receives it uppercased.
     */
    public HashMap<String, Column> getTableColumnObjMap(Map<Long, Object[]> viewColMap) throws Exception {
        HashMap<String, Column> colNameVsColObject = new HashMap<>();
        Iterator<Entry<Long, Object[]>> viewColItr = viewColMap.entrySet().iterator();
        while (viewColItr.hasNext()) {
            Entry<Long, Object[]> viewCol = viewColItr.next();
            Object[] currentColDetails = viewCol.getValue();

            String colName = currentColDetails[2].toString();
            String dataType = currentColDetails[6].toString();
            if (!colName.equals("__ZDBID") && !SKIPDATATYPES.contains(dataType)) {
                ArrayList<String> relatedCols = new ArrayList<>();
                String constraint = "Unique";
                Column columnObj = new Column(colName, getBaseDatatype(dataType.toUpperCase()), constraint, relatedCols);
                // A null lookup type becomes an empty string, so only the value RELCOL records an
                // existing relation.
                String lookupType = currentColDetails[61] != null ? currentColDetails[61].toString() : "";
                if (!lookupType.isEmpty() && lookupType.equals("RELCOL")) {
                    addToUidVsDbLookupsMap(currentColDetails);
                }
                colNameVsColObject.put(columnObj.columnName, columnObj);
            }

        }
        return colNameVsColObject;
    }

    /**
     * Records an existing lookup as one-to-many under a fresh random UUID. The source comes from
     * detail indexes 37 and 38, and the target is the current table's display name and this
     * column, so tableViewConfig must be the column's own table.
     */
    public void addToUidVsDbLookupsMap(Object[] colDetails) {
        Relation newRel = new Relation();
        uid = UUID.randomUUID();
        newRel.sourceTable = (String) colDetails[37];
        newRel.sourceColumn = (String) colDetails[38];
        newRel.targetTable = (String) tableViewConfig.viewDet[1];
        newRel.targetColumn = (String) colDetails[2];
        newRel.relCard = Relation.Cardinality.ONE_TO_MANY;
        uidVsDbLookups.put(uid.toString(), newRel);
    }

    /**
     * Matching is exact, so callers pass uppercase: PLAIN gives STRING, PERCENTAGE gives NUMBER,
     * and DATE gives OTHER.
     */
    public String getBaseDatatype(String datatype) {
        return STRINGDATATYPE.contains(datatype) ? "STRING"
                : NUMBERDATATYPE.contains(datatype) ? "NUMBER"
                        : "OTHER";
    }

    /**
     * Adds each relation's id to both its source column and its target column, so a column lists
     * every lookup it takes part in.
     */
    public void addRelIdsToColObjects(Database db) {
        HashMap<String, Relation> dbRels = db.relations;
        Iterator<Entry<String, Relation>> dbRelsItr = dbRels.entrySet().iterator();
        while (dbRelsItr.hasNext()) {
            Entry<String, Relation> dbRel = dbRelsItr.next();
            Relation rel = dbRel.getValue();
            addRelIdToColumn(db, rel.sourceTable, rel.sourceColumn, dbRel.getKey());
            addRelIdToColumn(db, rel.targetTable, rel.targetColumn, dbRel.getKey());
        }
    }

    /**
     * Tables or columns that were not modeled, for example because of a skipped datatype or
     * because they were outside the scanned set, are silently ignored.
     */
    private void addRelIdToColumn(Database db, String tableName, String columnName, String relId) {
        Table table = db.dbTableList.get(tableName);
        Column column = table != null ? table.tableColumns.get(columnName) : null;
        if (column != null) {
            column.relatedIds.add(relId);
        }
    }

    public JSONObject addToJson(HashMap<String, ArrayList<Relation>> lookupData) throws Exception {
        return null;
    }

    /**
     * Must run after lookupSuggestion is set; suitableTableFound is the string true here, matching
     * the string false on the other branch.
     */
    public JSONObject getIncludeTableResponse() throws Exception {

        JSONObject jsonResp = new JSONObject();
        JSONObject joins = getJoinsForIncTableResp(lookupSuggestion);
        jsonResp.put("suitableTableFound", "true");
        jsonResp.put("IDENTIFIEDJOINS", joins);
        jsonResp.put("TABLECOLUMNMAP", tableColumnMap);
        return jsonResp;
    }

    /**
     * Returns true as soon as one compare-with table has a kept column, looking it up in dbObj by
     * name; if compareWithTableList is empty, it returns false.
     */
    public Boolean checkIfSuitableTablesFound(Database dbObj) {
        Iterator<Entry<String, Table>> compTableMapItr = compareWithTableList.entrySet().iterator();
        while (compTableMapItr.hasNext()) {
            Entry<String, Table> compTable = compTableMapItr.next();
            if (!dbObj.dbTableList.get(compTable.getValue().tableName).tableColumns.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a join for each suggested table that is in the compare-with list, using only the
     * first relation in its list. Joins are keyed by source table id, so a later table with the
     * same source id overwrites an earlier one. Each value is a pair: target column detail 8, and
     * an array of the escaped source column and a foreign-key reference.
     */
    public JSONObject getJoinsForIncTableResp(HashMap<String, ArrayList<Relation>> lookupData) throws Exception {
        JSONObject joinList = new JSONObject();
        for (String tableName : lookupData.keySet()) {
            if (compareWithTableList.containsKey(tableName)) {
                ArrayList<Relation> tabRelations = lookupData.get(tableName);
                Relation tempRelation = tabRelations.get(0);
                // Table ids are read from index 1 of the graph model's display-name lookup and
                // parsed from their string form.
                Long sourceTabId = Long.parseLong(grModel.getTabDetByDispName(tempRelation.sourceTable)[1].toString());
                Long targTabId = Long.parseLong(grModel.getTabDetByDispName(tempRelation.targetTable)[1].toString());
                String zdbColId = ZDBCacheAPI.getConfig(grModel.getTableObjectIdFromTableId(targTabId), req).getColMetaModelByDisplayColName("__ZDBID")[0].toString();
                Object[] colDetails = ZDBCacheAPI.getConfig(grModel.getTableObjectIdFromTableId(targTabId), req).getColMetaModelByDisplayColName(tempRelation.targetColumn);
                // Foreign key reference: tableId.zdbColId.colId.<col detail 1>.__ZDBID
                String fkValue = targTabId + "." + zdbColId + "." + colDetails[0] + "." + colDetails[1] + ".__ZDBID";
                JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(tempRelation.sourceColumn) + "\",\"" + EscapeUtil.escSplCharsAsJS(fkValue) + "\"]");
                Object[] test = {colDetails[8], join};
                joinList.put(sourceTabId.toString(), test);
            }
        }
        return joinList;
    }

    /**
     * Returns table id and column id joined by a dot; for example, table 12 with column 7 gives
     * 12.7.
     */
    public String getTableIdColIdCombo(String tableName, String colName) throws Exception {
        Object[] tableId = grModel.getTabDetByDispName(tableName);
        String colId = ZDBCacheAPI.getConfig(grModel.getTableObjectIdFromTableId(Long.parseLong(tableId[1].toString())), req).getColMetaModelByDisplayColName(colName)[0].toString();
        return tableId[1].toString() + "." + colId;
    }

    /**
     * Adds one JSON array per kept column to tableColumnMap, holding the lowercase datatype, a
     * reference tableId.zdbColId.colId.viewDet[0].__ZDBID, details 17 and 61, the column name and
     * the table display name. Here the skip check uppercases the datatype, and a table with no
     * kept columns gets no entry.
     */
    public void prepareTableColMap(Long tableId, Map<Long, Object[]> viewColMap) throws Exception {
        // Expects the table to have a __ZDBID column, because its column id is part of every
        // reference built below.
        String zdbColId = ZDBCacheAPI.getConfig(grModel.getTableObjectIdFromTableId(tableId), req).getColMetaModelByDisplayColName("__ZDBID")[0].toString();
        JSONArray tableColDetails = new JSONArray();
        Iterator<Entry<Long, Object[]>> viewColItr = viewColMap.entrySet().iterator();
        while (viewColItr.hasNext()) {
            Entry<Long, Object[]> viewCol = viewColItr.next();
            Object[] curColDetails = viewCol.getValue();
            JSONArray column = new JSONArray();
            String colName = curColDetails[2].toString();
            String dataType = curColDetails[6].toString();
            if (!colName.equals("__ZDBID") && !SKIPDATATYPES.contains(dataType.toUpperCase())) {
                column.put(dataType.toLowerCase());
                StringBuilder zdbColRef = new StringBuilder();
                zdbColRef.append(tableId);
                zdbColRef.append('.');
                zdbColRef.append(zdbColId);
                zdbColRef.append('.');
                zdbColRef.append(curColDetails[0]);
                zdbColRef.append('.');
                zdbColRef.append(tableViewConfig.viewDet[0]);
                zdbColRef.append('.');
                zdbColRef.append("__ZDBID");
                column.put(zdbColRef);
                column.put(curColDetails[17]);
                column.put(curColDetails[61]);
                column.put(curColDetails[2]);
                column.put(tableViewConfig.viewDet[1]);
                tableColDetails.put(column);
            }
        }
        if (tableColDetails.length() > 0) {
            tableColumnMap.put(tableId.toString(), tableColDetails);
        }
    }

}
