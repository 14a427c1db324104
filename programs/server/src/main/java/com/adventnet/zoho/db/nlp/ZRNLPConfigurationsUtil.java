package com.adventnet.zoho.db.nlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workspace's settings for questions in plain language: synonyms of columns and formulas
 * (ZRNLPSynonyms), a table's default column of each type (ZRNLPDefaultColumns) and the tables'
 * settings (ZRNLPTableSettings). Each row holds the workspace (DBID) and the table id (TABLEID).
 */
public class ZRNLPConfigurationsUtil {

    private static final String SYNONYMS = "ZRNLPSynonyms"; // No I18N
    private static final String DEFAULT_COLUMNS = "ZRNLPDefaultColumns"; // No I18N
    private static final String TABLE_SETTINGS = "ZRNLPTableSettings"; // No I18N

    public static void addSynonym(Long dbId, Long tableObjId, Long columnId, String synonym, boolean isFormulaSynonym, ZDBRequest req) throws Exception {
        Row row = new Row(SYNONYMS);
        row.set("DBID", dbId);
        row.set("TABLEID", ZRGraphUtil.getTableIdByTableObjId(dbId, tableObjId, req));
        row.set(isFormulaSynonym ? "FORMULAID" : "COLUMNID", columnId); // No I18N
        row.set("SYNONYM", synonym);
        add(row);
    }

    /** Each synonym of the workspace: its id, table, column or formula id and text. */
    public static JSONArray getAllSynonyms(Long dbId, ZDBRequest req) throws Exception {
        JSONArray synonyms = new JSONArray();
        Iterator<Row> rows = DataAccess.get(SYNONYMS, byDB(SYNONYMS, dbId)).getRows(SYNONYMS);
        while (rows.hasNext()) {
            Row row = rows.next();
            boolean isFormula = row.get("FORMULAID") != null;
            JSONObject synonym = new JSONObject();
            synonym.put("SYNID", row.get("ID"));
            synonym.put("TBLOBJID", toTableObjId(row, dbId, req));
            synonym.put("COLID", isFormula ? row.get("FORMULAID") : row.get("COLUMNID"));
            synonym.put("ISFORMULA", isFormula);
            synonym.put("SYNONYM", row.get("SYNONYM"));
            synonyms.put(synonym);
        }
        return synonyms;
    }

    /** The synonym of the column (or formula) by its id, or without an id (-1) by its text. */
    public static void deleteSynonym(Long dbId, Long colId, Long synId, String synonym, ZDBRequest req) throws Exception {
        Criteria criteria = byDB(SYNONYMS, dbId);
        if (synId != null && synId > 0) {
            criteria = criteria.and(new Column(SYNONYMS, "ID"), synId, QueryConstants.EQUAL);
        } else {
            criteria = criteria.and(new Column(SYNONYMS, "SYNONYM"), synonym, QueryConstants.EQUAL)
                    .and(new Criteria(new Column(SYNONYMS, "COLUMNID"), colId, QueryConstants.EQUAL).or(new Column(SYNONYMS, "FORMULAID"), colId, QueryConstants.EQUAL));
        }
        DataAccess.delete(criteria);
    }

    /** The table's default column of the type (dimension, measure, date); it replaces the one set before. */
    public static void addDefaultColumn(Long dbId, Long tableObjId, Long columnId, String type, ZDBRequest req) throws Exception {
        deleteDefaultColumn(dbId, tableObjId, type, req);
        Row row = new Row(DEFAULT_COLUMNS);
        row.set("DBID", dbId);
        row.set("TABLEID", ZRGraphUtil.getTableIdByTableObjId(dbId, tableObjId, req));
        row.set("TYPE", type);
        row.set("COLUMNID", columnId);
        add(row);
    }

    public static JSONArray getAllDefaultColumns(Long dbId, ZDBRequest req) throws Exception {
        JSONArray defaultColumns = new JSONArray();
        Iterator<Row> rows = DataAccess.get(DEFAULT_COLUMNS, byDB(DEFAULT_COLUMNS, dbId)).getRows(DEFAULT_COLUMNS);
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject defaultColumn = new JSONObject();
            defaultColumn.put("TBLOBJID", toTableObjId(row, dbId, req));
            defaultColumn.put("COLID", row.get("COLUMNID"));
            defaultColumn.put("TYPE", row.get("TYPE"));
            defaultColumns.put(defaultColumn);
        }
        return defaultColumns;
    }

    public static void deleteDefaultColumn(Long dbId, Long tableObjId, String type, ZDBRequest req) throws Exception {
        DataAccess.delete(byDB(DEFAULT_COLUMNS, dbId).and(new Column(DEFAULT_COLUMNS, "TABLEID"), ZRGraphUtil.getTableIdByTableObjId(dbId, tableObjId, req), QueryConstants.EQUAL).and(new Column(DEFAULT_COLUMNS, "TYPE"), type, QueryConstants.EQUAL));
    }

    /** Gives the table the setting (a table holds each setting once). */
    public static void setTableConfiguration(Long dbId, Long tableObjId, String type, ZDBRequest req) throws Exception {
        removeTableConfiguration(dbId, tableObjId, type, req);
        Row row = new Row(TABLE_SETTINGS);
        row.set("DBID", dbId);
        row.set("TABLEID", ZRGraphUtil.getTableIdByTableObjId(dbId, tableObjId, req));
        row.set("TYPE", type.toLowerCase());
        add(row);
    }

    public static JSONArray getAllTableConfigurations(Long dbId, ZDBRequest req) throws Exception {
        JSONArray configurations = new JSONArray();
        Iterator<Row> rows = DataAccess.get(TABLE_SETTINGS, byDB(TABLE_SETTINGS, dbId)).getRows(TABLE_SETTINGS);
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject configuration = new JSONObject();
            configuration.put("TABLEOBJID", toTableObjId(row, dbId, req));
            configuration.put("TYPE", row.get("TYPE"));
            configurations.put(configuration);
        }
        return configurations;
    }

    /** The type is matched in lower case, as it is stored. */
    public static void removeTableConfiguration(Long dbId, Long tableObjId, String type, ZDBRequest req) throws Exception {
        DataAccess.delete(byDB(TABLE_SETTINGS, dbId).and(new Column(TABLE_SETTINGS, "TABLEID"), ZRGraphUtil.getTableIdByTableObjId(dbId, tableObjId, req), QueryConstants.EQUAL).and(new Column(TABLE_SETTINGS, "TYPE"), type.toLowerCase(), QueryConstants.EQUAL));
    }

    /** The tables are kept by table id (as the data model knows them) and named to the client by object id. */
    private static Long toTableObjId(Row row, Long dbId, ZDBRequest req) throws Exception {
        return ZRGraphUtil.getTableObjIdByTableId(ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel(), (Long) row.get("TABLEID"));
    }

    private static Criteria byDB(String tableName, Long dbId) {
        return new Criteria(new Column(tableName, "DBID"), dbId, QueryConstants.EQUAL);
    }

    private static void add(Row row) throws Exception {
        DataObject dao = new WritableDataObject();
        dao.addRow(row);
        DataAccess.add(dao);
    }
}
