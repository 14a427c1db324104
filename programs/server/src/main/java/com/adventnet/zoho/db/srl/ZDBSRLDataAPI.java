/*
 * Supplies per-column value summaries for one database to the NLP layer. These summaries are
 * numeric min/max ranges, date ranges and sets of distinct text values, each keyed by an IDHolder
 * of cluster, table and column. Most lookups read the SRL_MEASURE_, SRL_DATE_ and SRL_ tables
 * suffixed with the dbId. A second path reads the user's own table for dimension columns. The bulk
 * loaders fill one shared HashMap in a fixed order: measures, then dates, then enum values. That
 * order lets enum values attach to entries the earlier passes created, before the map goes to
 * ColumnDataUtil with the SRL table's creation time.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.nlp.finder.dbdata.DBDataMatch;
import com.zoho.nlp.finder.dbdata.DBDataMatchStage;
import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.data.ColumnData;
import com.zoho.nlp.raz.datamodel.data.ColumnDataHolder;
import com.zoho.nlp.raz.datamodel.data.ColumnDataUtil;
import com.zoho.nlp.raz.datamodel.data.DateColumnData;
import com.zoho.nlp.raz.datamodel.data.NLPColumnDataAPIInterface;
import com.zoho.nlp.raz.datamodel.data.NumericColumnData;
import com.zoho.nlp.raz.datamodel.data.StringColumnData;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.trace.raz.NLPTracer;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.ColDBResultObject;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class ZDBSRLDataAPI implements NLPColumnDataAPIInterface {

    /**
     * Builds the holder for the whole database. ZDBGetSRLMeta returns [created time, enum row
     * count], and no row means no SRL data, so the method returns null. Any later exception is
     * logged and the holder is still built from the entries added before the failure, so callers
     * can receive partial data.
     */
    @Override
    public ColumnDataHolder getColumnDataHolder(Long dbId, HttpServletRequest req) {
        Long startTime = System.currentTimeMillis();
        // Paired with endMethodAction in the finally block, so timing is recorded on every exit,
        // including the early null return.
        NLPTracer.startMethodAction("ZDBSRLDataAPI.getColumnDataHolder", new StringTrace(""), Boolean.TRUE);
        
        String srlTableNameMeasure = "SRL_MEASURE_"+dbId;
        String srlTableNameDate = "SRL_DATE_"+dbId;
        HashMap<IDHolder,ColumnData> idHolderVSColumnData = new HashMap<>();
        Long srlTableCreatedTime = null;
        
        // Off by default. When on, only the enum query below goes through the adapter from
        // ZDBSRLAPI.getAdvancedEngineAdapter; the measure and date queries have already run on the
        // plain RptSQLAdapter.
        boolean storeSRLDataInAdvEngine = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.store.data.in.adv.engine", "false"));
        
        // Default 10000. It is compared with the stored enum row count to decide whether the enum
        // pass runs at all.
        long rowThreshold = Long.valueOf(ZDBGlobalSettings.get("zdb.srl.enum.data.retrieval.threshold", "10000"));
        String queryName[] = {"ZDBGetSRLDistinctVals", "ZDBGetEnumSRLDistinctVals"};
        try {
            ZDBRequest zdbreq = new ZDBRequestHttpImpl(req);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, zdbreq);
            ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
            String sql = SQLQueryAPI.getSQLString("ZDBGetSRLMeta", new Object[][]{{"DBID", dbId}});
            Object[] resArr = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(dbId));
            if (resArr == null) {
                return null;
            }
            // resArr[0] is the SRL table creation time handed to the holder, the value
            // isEnumDataModified later compares against. resArr[1] is the total enum row count.
            srlTableCreatedTime = (Long)resArr[0];
            Long enumRowCount = (Long)resArr[1];
            Adapter adpt = new RptSQLAdapter(dbId);
            String query = SQLQueryAPI.getSQLString(queryName[0], new Object[][]{{"TABNAME", "SRL_MEASURE_"+dbId}});
            ArrayList<Object[]> distinctData = SQLQueryAPI.getAsListOfArray(query, adpt);
            // Measure rows come back as [colId, tableId, min, max]. Date rows use the same layout
            // with Timestamp bounds.
            poplulateMeaDataInApp(distinctData, idHolderVSColumnData, zrGraphModel);
            distinctData = new ArrayList<>();
            query = SQLQueryAPI.getSQLString(queryName[0], new Object[][]{{"TABNAME", "SRL_DATE_"+dbId}});
            distinctData = SQLQueryAPI.getAsListOfArray(query, adpt);
            populateDateDataInApp(distinctData, idHolderVSColumnData, zrGraphModel);
            if (storeSRLDataInAdvEngine) {
                boolean isAdvanvedEngineDB = ColDBAdminUtil.isVWUser(dbId, zdbreq);
                adpt = ZDBSRLAPI.getAdvancedEngineAdapter(zdbreq, adpt, isAdvanvedEngineDB);
            }
            distinctData = new ArrayList<>();
            final HashMap<Long, Long> colIdTabIdMap = new HashMap<>();
            final HashMap<Long, HashSet<String>> colIdEnumMap = new HashMap<>();
            // The enum pass is all-or-nothing. With the default threshold, 9999 stored rows are
            // streamed, while 10000 rows skip enum values entirely and leave only measure and date
            // entries.
            if (enumRowCount < rowThreshold) {
                query = SQLQueryAPI.getSQLString(queryName[1], new Object[][]{{"TABNAME", "SRL_" + dbId}});
                // Each streamed row is [value, colId, tableId]. Results accumulate in the two
                // final maps captured by this anonymous handler, which is why they are declared
                // final.
                SQLQueryAPI.executeQueryAndStreamResult(query, new SQLQueryAPI.ResultSetHandler() {
                    @Override
                    public Object handleResult(ResultSet rs, Object context) throws Exception {
                        rs.getMetaData();
                        while (rs.next()) {
                            String uniqueVal = rs.getString(1);
                            wrapEnumResults(rs.getLong(2), rs.getLong(3), uniqueVal, colIdTabIdMap, colIdEnumMap);
                        }
                        return true;
                    }

                }, null, adpt);
            }
            // Runs even when the enum query was skipped. The iterator is then empty and the map is
            // unchanged.
            Iterator it = colIdEnumMap.entrySet().iterator();
            poplulateEnumDataInApp(idHolderVSColumnData, zrGraphModel, colIdTabIdMap, it);
        } catch (Exception e) {
            AdminAction.logger.log(Level.SEVERE, "Exception while filling SRL data to custom objects for dbId::" + dbId, e);
        } finally {
            Long endTime = System.currentTimeMillis();
            NLPTracer.endMethodAction("ZDBSRLDataAPI.getColumnDataHolder", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, Boolean.TRUE);
        }
        // srlTableCreatedTime stays null if the failure happened before the meta row was read.
        return ColumnDataUtil.getColumnDataHolder(idHolderVSColumnData, srlTableCreatedTime, Boolean.TRUE, dbId, req);
    }

    /**
     * Same loading as the database-wide overload, restricted to the tables of one graph cluster.
     * There is no pre-check on the enum row count; the stream is cut off by count instead. Any
     * exception is logged at INFO and the database-wide overload is called, so a failure yields
     * the full-database holder rather than partial cluster data.
     */
    @Override
    
    public ColumnDataHolder getColumnDataHolder(Long dbId,Long clusterID, HttpServletRequest request) {
        Adapter adpt = new RptSQLAdapter(dbId);
        HashMap<IDHolder, ColumnData> idHolderVSColumnData = new HashMap<>();
        long rowThreshold = Long.valueOf(ZDBGlobalSettings.get("zdb.srl.enum.data.retrieval.threshold", "10000"));
        Long srlTableCreatedTime = null;
        String[] queryName = new String[]{"ZDBGetMeasureDateValsForTabIds", "ZDBGetEnumSRLDistinctValsForTabIds"};
        try {
            ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, zdbreq);
            ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
            String sql = SQLQueryAPI.getSQLString("ZDBGetSRLMeta", new Object[][]{{"DBID", dbId}});
            Object[] resArr = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(dbId));
            if (resArr == null) {
                return null;
            }
            srlTableCreatedTime = (Long)resArr[0];
            // Table ids of the cluster. They are bound as an array into the TABLE_IDS parameter of
            // each named query below.
            Set<Long> tableIds = ZRGraphUtil.getTableIds(clusterID.intValue(), zrGraphModel);
            String query = SQLQueryAPI.getSQLString(queryName[0], new Object[][]{{"TABLENAME", "SRL_MEASURE_" + dbId}, {"TABLE_IDS", tableIds.toArray()}});
            ArrayList<Object[]> distinctData = SQLQueryAPI.getAsListOfArray(query, adpt);
            poplulateMeaDataInApp(distinctData, idHolderVSColumnData, zrGraphModel);
            distinctData = new ArrayList<>();
            query = SQLQueryAPI.getSQLString(queryName[0], new Object[][]{{"TABLENAME", "SRL_DATE_" + dbId}, {"TABLE_IDS", tableIds.toArray()}});
            distinctData = SQLQueryAPI.getAsListOfArray(query, adpt);
            populateDateDataInApp(distinctData, idHolderVSColumnData, zrGraphModel);
            distinctData = new ArrayList<>();
            final HashMap<Long, Long> colIdTabIdMap = new HashMap<>();
            final HashMap<Long, HashSet<String>> colIdEnumMap = new HashMap<>();
            query = SQLQueryAPI.getSQLString(queryName[1], new Object[][]{{"TABNAME", "SRL_" + dbId}, {"TABLE_IDS", tableIds.toArray()}});
            SQLQueryAPI.executeQueryAndStreamResult(query, new SQLQueryAPI.ResultSetHandler() {
                @Override
                public Object handleResult(ResultSet rs, Object context) throws Exception {
                    rs.getMetaData();
                    long rowCount = 0L;
                    while (rs.next()) {
                        String uniqueVal = rs.getString(1);
                        wrapEnumResults(rs.getLong(2), rs.getLong(3), uniqueVal, colIdTabIdMap, colIdEnumMap);
                        rowCount++;
                        // rowCount is incremented before the check. With threshold 10000 the loop
                        // stops after handling the 10001st row, columns beyond that point get no
                        // enum values, and a column cut midway keeps only the values read so far.
                        if (rowCount > rowThreshold) {
                            break;
                        }

                    }
                    return true;
                }

            }, null, adpt);
            Iterator it = colIdEnumMap.entrySet().iterator();
            poplulateEnumDataInApp(idHolderVSColumnData, zrGraphModel, colIdTabIdMap, it);
        } catch (Exception e) {
            AdminAction.logger.log(Level.INFO, "Exception while filling SRL data to custom objects for cluster table :: " + clusterID + " in dbId::" + dbId, e);
            return this.getColumnDataHolder(dbId, request);
        }

        return ColumnDataUtil.getColumnDataHolder(idHolderVSColumnData, srlTableCreatedTime, Boolean.TRUE, dbId, request);
    }

    /**
     * Groups one streamed enum row into the two caller-owned maps. Null values are ignored, so a
     * column whose rows are all null gets no entry in either map. The first tableId seen for a
     * column is kept. Example: rows (A,5,9), (A,5,9), (B,5,9) leave colIdTabIdMap {5=9} and
     * colIdEnumMap {5={A,B}}, with the duplicate A collapsing in the HashSet.
     */
    public void wrapEnumResults(Long colId, Long tableId, String uniqueVal, final HashMap<Long, Long> colIdTabIdMap, final HashMap<Long, HashSet<String>> colIdEnumMap) {
        HashSet<String> enumData;
        if (uniqueVal != null) {
            if (colIdTabIdMap.get(colId) == null) {
                colIdTabIdMap.put(colId, tableId);
            }
            if (colIdEnumMap.get(colId) == null) {
                enumData = new HashSet<>();
                colIdEnumMap.put(colId, enumData);
            }
            colIdEnumMap.get(colId).add(uniqueVal);
        }
    }

    /**
     * Turns each [colId, tableId, minTimestamp, maxTimestamp] row into a DateColumnData holding
     * epoch milliseconds. The cluster id comes from the graph model for the row's table. A later
     * row with the same cluster, table and column key replaces the earlier entry.
     */
    public void populateDateDataInApp(ArrayList<Object[]> distinctData, HashMap<IDHolder, ColumnData> idHolderVSColumnData, ZRGraphModel zrGraphModel) {
        for (int i = 0; i < distinctData.size(); i++) {
            Object[] objArr = distinctData.get(i);
            Long colId = (Long) objArr[0];
            Long tableId = (Long) objArr[1];
            java.sql.Timestamp minVal = (java.sql.Timestamp) objArr[2];
            java.sql.Timestamp maxVal = (java.sql.Timestamp) objArr[3];
            Integer clusterId = ZRGraphUtil.getClusterIdByTableId(zrGraphModel, tableId);
            IDHolder idHold = new IDHolder(clusterId.longValue(), tableId, colId);
            ColumnData numColData = new DateColumnData(minVal.getTime(), maxVal.getTime());
            idHolderVSColumnData.put(idHold, numColData);
        }
    }

    /**
     * Same row layout as the date pass, but min and max go to NumericColumnData as the raw objects
     * from the query, with no conversion.
     */
    public void poplulateMeaDataInApp(ArrayList<Object[]> distinctData, HashMap<IDHolder, ColumnData> idHolderVSColumnData, ZRGraphModel zrGraphModel) {
        for (int i = 0; i < distinctData.size(); i++) {
            Object[] objArr = distinctData.get(i);
            Long colId = (Long) objArr[0];
            Long tableId = (Long) objArr[1];
            Object minVal = objArr[2];
            Object maxVal = objArr[3];
            Integer clusterId = ZRGraphUtil.getClusterIdByTableId(zrGraphModel, tableId);
            IDHolder idHold = new IDHolder(clusterId.longValue(), tableId, colId);
            ColumnData numColData = new NumericColumnData(minVal, maxVal);
            idHolderVSColumnData.put(idHold, numColData);
        }
    }

    /**
     * Tells the caller whether its cached data, stamped createdTime, is older than the stored SRL
     * table. A null stamp means nothing is cached and yields true. Otherwise only a strictly newer
     * stored time yields true: stored 2000 against cached 1500 gives true, and equal times give
     * false. A missing stored time or any query failure gives false, so errors keep the cache in
     * use.
     */
    @Override
    public Boolean isEnumDataModified(Long dbId, Long createdTime, HttpServletRequest request) {
        if (createdTime != null) {
            try {
                String sql = SQLQueryAPI.getSQLString("ZDBGetSRLTabCreatedTime", new Object[][]{{"DBID", dbId}});
                Object srlTableCreatedTime = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
                if (srlTableCreatedTime != null) {
                    if ((Long)srlTableCreatedTime > createdTime) {
                        return true;
                    }
                }
            } catch (Exception e) {
                AdminAction.logger.log(Level.INFO, "Exception while fetching if the srl data is modified for dbId::" + dbId, e);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Walks an iterator over colIdEnumMap entries and finds each column's table in colIdTabIdMap,
     * which wrapEnumResults fills in step with it. When the key already holds measure or date
     * data, only its distinct values are set on that object, so its range survives; otherwise a
     * new StringColumnData is stored. That merge needs this to run after the measure and date
     * passes. Array order follows HashSet iteration and carries no meaning.
     */
    public void poplulateEnumDataInApp(HashMap<IDHolder, ColumnData> idHolderVSColumnData, ZRGraphModel zrGraphModel, HashMap<Long, Long> colIdTabIdMap, Iterator it) {
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Long colId = (Long) pair.getKey();
            Long tabId = colIdTabIdMap.get(colId);
            HashSet<String> uniqueVals = (HashSet<String>) pair.getValue();
            String[] distinctVals = new String[uniqueVals.size()];
            distinctVals = uniqueVals.toArray(distinctVals);
            Integer clusterId = ZRGraphUtil.getClusterIdByTableId(zrGraphModel, tabId);
            IDHolder idHold = new IDHolder(clusterId.longValue(), tabId, colId);
            ColumnData colData = new StringColumnData();
            colData.setDistinctData(distinctVals);
            if (idHolderVSColumnData.get(idHold) == null) {
                idHolderVSColumnData.put(idHold, colData);
            } else {
                idHolderVSColumnData.get(idHold).setDistinctData(distinctVals);
            }
        }
    }

    /**
     * Single-column lookup. When srlDataChecked is false the SRL tables are probed in turn
     * (measure, date, then enum), and the first with a row for colId wins, so a column is reported
     * as one kind only. When true, the user table is read instead, but only if
     * za.srl.data.from.user.table.enable is on; otherwise the result is null. Errors are logged
     * and give null.
     */
    @Override
    public ColumnData getColumnData(IDHolder columnID, Boolean srlDataChecked, Long dbId, HttpServletRequest request) {
        try {
            Long tableID = columnID.getTableID();
            Long colId = columnID.getColumnID();
            ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
            if (!srlDataChecked) {
                String[] queryName = new String[]{"ZDBGetMeasureDateValsForColId", "ZDBGetEnumSRLDistinctValsForColId"};
                Adapter adpt = new RptSQLAdapter(dbId);
                String query = SQLQueryAPI.getSQLString(queryName[0], new Object[][]{{"TABLENAME", "SRL_MEASURE_"+dbId}, {"COLUMNID", colId}});
                Object[] distinctData = SQLQueryAPI.getFirstResultAsArray(query, adpt);
                if (distinctData != null) {
                    return new NumericColumnData(distinctData[0], distinctData[1]);
                }
                query = SQLQueryAPI.getSQLString(queryName[0], new Object[][]{{"TABLENAME", "SRL_DATE_" + dbId}, {"COLUMNID", colId}});
                distinctData = SQLQueryAPI.getFirstResultAsArray(query, adpt);
                if (distinctData != null) {
                    java.sql.Timestamp minVal = (java.sql.Timestamp)distinctData[0];
                    java.sql.Timestamp maxVal = (java.sql.Timestamp)distinctData[1];
                    return new DateColumnData(minVal.getTime(), maxVal.getTime());
                }
                // An empty enum result gives null rather than an empty StringColumnData.
                query = SQLQueryAPI.getSQLString(queryName[1], new Object[][]{{ "TABNAME", "SRL_" + dbId }, { "COLUMNID", colId } });
                ArrayList<String> enumData = SQLQueryAPI.getAsList(query, 1, adpt);
                if (enumData.size() > 0) {
                    String[] distinctVals = new String[enumData.size()];
                    distinctVals = enumData.toArray(distinctVals);
                    ColumnData colData = new StringColumnData();
                    colData.setDistinctData(distinctVals);
                    return colData;
                } else {
                    return null;
                }
            } else {
                if (!Boolean.parseBoolean(ZDBGlobalSettings.get("za.srl.data.from.user.table.enable", "false"))) {
                    return null;
                }
                return this.getEnumFromUserTable(dbId, colId, tableID, zdbreq);
            }
        } catch (Exception e) {
            AdminAction.logger.log(Level.INFO, "Exception while getting column data in dbId::" + dbId, e);
        }
        return null;
    }

    /**
     * Form with no prefix filter, so every distinct value of the column is fetched.
     */
    public ColumnData getEnumFromUserTable(Long dbId, Long colId, Long tableId, ZDBRequest req) {
        return this.getEnumFromUserTable(dbId, colId, tableId, req, null);
    }

    /**
     * Reads distinct values straight from the user's table for one column. Table name and object
     * id come from positions 0 and 3 of the graph model's table details, and the column's sub type
     * from position 17 of its view detail. Only sub types mapped to ZDBSRLConstants.DIMENSION go
     * on; others give null. Every failure is logged at SEVERE and yields null.
     */
    public ColumnData getEnumFromUserTable(Long dbId, Long colId, Long tableId, ZDBRequest req, String dataThatStartsWith) {
        try {
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
            ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
            Object[] tableDets = zrGraphModel.getTabDetById(tableId);
            String tableName = (String) tableDets[0];
            Long objId = (Long) tableDets[3];
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            Long subType = (Long) vc.getViewColDetByColId(colId)[17];
            if (!ZDBSRLColTypeUtil.colTypeBasedOnSubType.get(subType).equals(ZDBSRLConstants.DIMENSION)) {
                return null;
            }
            String colName = (String) vc.getColDetails().get(colId)[1];
            String sql = SQLQueryAPI.getSQLString("ZDBGetDistinctDataFromUserTable", new Object[][]{{"COLNAME", colName}, {"TABLENAME", tableName}});
            // With a prefix, the search-string query replaces the plain one, and the string built
            // just above is discarded.
            if (dataThatStartsWith != null) {
                sql = SQLQueryAPI.getSQLString("ZDBGetDistinctDataForSearchStrFromUserTable", new Object[][]{{"COLNAME", colName}, {"TABLENAME",tableName},{"DATA",dataThatStartsWith}});
            }
            // The adapter carries a kill time read from srl.data.fetch.kill.time (default 150) and
            // the message used when that limit is exceeded.
            RptSQLAdapter dataFetchAdapter = SQLQueryAPI.getAdapter(dbId, true, "Processing time for fetching srl data query exceeded the allowed time limit.", Integer.parseInt(ZDBGlobalSettings.get("srl.data.fetch.kill.time", "150")), ZDBSRLDataAPI.class.getName(), req);
            req.setAttribute("__ISSRLREQ", true);
            // The fetcher receives the SQL in args[0], converts it to PostgreSQL form and reads
            // every row (limit -1). Its result is cast to a list of strings below.
            ColDBResultObject cdbr = ColDBQueryAPI.getResultObject(new Object[]{sql}, new QueryDataFetcher(dbId, objId, 8, req) {
                @Override
                public Object fetchData(Object[] args, Adapter adpt) throws Exception {
                    String selQuery = (String) args[0];
                    selQuery = ZDBGeneralUtil.getConvertedPostgreSql(selQuery, true);
                    return SQLQueryAPI.getAsListOfFillableArray(selQuery, -1, adpt);
                }
            }, dataFetchAdapter);
            ArrayList<String> enumData = (ArrayList<String>)cdbr.getResultDataObject();
            if (enumData.size() > 0) {
                String[] distinctVals = new String[enumData.size()];
                distinctVals = enumData.toArray(distinctVals);
                ColumnData colData = new StringColumnData();
                colData.setDistinctData(distinctVals);
                return colData;
            } else {
                return null;
            }
        } catch (Exception e) {
            // SQLState 08S01 is logged as the query having been killed, which separates time-limit
            // kills from other failures in the log.
            if (e instanceof ZDBSQLException && "08S01".equals(((ZDBSQLException) e).getSQLState())) {
                AdminAction.logger.log(Level.SEVERE, "SRL distinct query killed for column colid::" + colId + " in dbid::" + dbId + " due to the error::", e);
            } else {
                AdminAction.logger.log(Level.SEVERE, "SRL distinct data not calulated for colid::" + colId + " in dbid::" + dbId + " due to the error::", e);
            }
        }
        return null;
    }

    /**
     * Prefix lookup against the user table. Unlike the overload without a prefix, it ignores
     * srlDataChecked and does not check the za.srl.data.from.user.table.enable setting.
     */
    @Override
    
    public ColumnData getColumnData(IDHolder columnID, String dataThatStartsWith, Boolean srlDataChecked, Long dbId, HttpServletRequest request) {
        try {
            ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
            Long tableID = columnID.getTableID();
            Long colId = columnID.getColumnID();
            return this.getEnumFromUserTable(dbId, colId, tableID, zdbreq, dataThatStartsWith);
        } catch (Exception e) {
            AdminAction.logger.log(Level.INFO, "Exception while getting column data in dbId::" + dbId, e);
        }
        return null;
    }

    /**
     * Prefix search over the SRL enum table, run only when srlDataChecked is false; otherwise, and
     * on any error, the result is null. Rows come back as [value, colId, tableId] and are grouped
     * per column with wrapEnumResults. Each resulting set holds the distinct matches for one
     * cluster, table and column key, and no matching rows gives an empty map rather than null.
     */
    @Override
    
    public Map<IDHolder, Set<String>> getColumnData(String dataThatStartsWith, Boolean srlDataChecked, Long dbId, HttpServletRequest request) {
        if (!srlDataChecked) {
            try {
                ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, zdbreq);
                ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
                Adapter adpt = new RptSQLAdapter(dbId);
                final HashMap<Long, Long> colIdTabIdMap = new HashMap<>();
                final HashMap<Long, HashSet<String>> colIdEnumMap = new HashMap<>();
                HashMap<IDHolder, Set<String>> idHolderVSUniqueValsSet = new HashMap<>();
                String query = SQLQueryAPI.getSQLString("ZDBGetEnumDataThatStartsWith", new Object[][]{{"TABNAME", "SRL_" + dbId}, { "KEYWORD", dataThatStartsWith }});
                ArrayList<Object[]> enumData = SQLQueryAPI.getAsListOfArray(query, adpt);
                for (int i = 0; i < enumData.size(); i++) {
                    Object[] objArr = enumData.get(i);
                    Long colId = (Long) objArr[1];
                    Long tableId = (Long) objArr[2];
                    String uniqueVal = (String) objArr[0];
                    wrapEnumResults(colId, tableId, uniqueVal, colIdTabIdMap, colIdEnumMap);
                }
                Iterator it = colIdEnumMap.entrySet().iterator();
                while (it.hasNext()) {
                    Set<String> set;
                    Map.Entry pair = (Map.Entry) it.next();
                    Long colId = (Long) pair.getKey();
                    Long tabId = colIdTabIdMap.get(colId);
                    HashSet<String> uniqueVals = (HashSet<String>) pair.getValue();
                    // Copies into a new set so the returned map does not hold the working sets
                    // built above.
                    set = new HashSet<>(uniqueVals);
                    Integer clusterId = ZRGraphUtil.getClusterIdByTableId(zrGraphModel, tabId);
                    IDHolder idHold = new IDHolder(clusterId.longValue(), tabId, colId);
                    idHolderVSUniqueValsSet.put(idHold, set);
                }
                return idHolderVSUniqueValsSet;
            } catch (Exception e) {
                AdminAction.logger.log(Level.INFO, "Exception while getting data that starts with " + dataThatStartsWith + " for dbId :: " + dbId, e);
            }
        }
        return null;
    }

    @Override
    
    public Map<IDHolder, Set<String>> getColumnData(String dataThatStartsWith, Boolean srlDataChecked, Set<IDHolder> allowedIDHolders, Long dbId, HttpServletRequest request) {
        return null;
    }

    /**
     * Finds enum values matching the query text, which is lowercased before it is bound. Each row
     * becomes a DBDataMatch with stage DATA_ACTUAL_DIRECT and score 1.0, and rows are not
     * deduplicated. A non-null allowedIDHolders filters by key; a null one allows all. The result
     * is null rather than an empty array when nothing remains, when srlDataChecked is true, or on
     * error.
     */
    @Override
    
    public DBDataMatch[] getDataMatches(String query, Boolean srlDataChecked, Set<IDHolder> allowedIDHolders, Long dbId, HttpServletRequest request) {
        if (!srlDataChecked) {
            try {
                ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, zdbreq);
                ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
                Adapter adpt = new RptSQLAdapter(dbId);
                String sqlString = SQLQueryAPI.getSQLString("ZDBGetEnumDataMatches", new Object[][]{{"TABNAME", "SRL_" + dbId}, { "KEYWORD", query.toLowerCase()}});
                ArrayList<Object[]> enumDataMeta = SQLQueryAPI.getAsListOfArray(sqlString, adpt);
                if (enumDataMeta != null && enumDataMeta.size() > 0) {
                    ArrayList<DBDataMatch> dataMatches = new ArrayList<>();
                    for (int i = 0; i < enumDataMeta.size(); i++) {
                        Object[] objArr = enumDataMeta.get(i);
                        Long colId = (Long) objArr[1];
                        Long tableId = (Long) objArr[2];
                        String uniqueVal = (String) objArr[0];
                        Integer clusterId = ZRGraphUtil.getClusterIdByTableId(zrGraphModel, tableId);
                        IDHolder idHolder = new IDHolder(clusterId.longValue(), tableId, colId);
                        // The key must equal an allowed IDHolder, so it has to carry the same
                        // cluster id that the graph model reports for the table.
                        if (allowedIDHolders != null && !allowedIDHolders.contains(idHolder)) {
                            continue;
                        }
                        DBDataMatch dataMatch = new DBDataMatch(uniqueVal, idHolder, DBDataMatchStage.DATA_ACTUAL_DIRECT, 1.0, null);
                        dataMatches.add(dataMatch);
                    }
                    return dataMatches.isEmpty() ? null : dataMatches.toArray(new DBDataMatch[dataMatches.size()]);
                }
            } catch (Exception e) {
                AdminAction.logger.log(Level.INFO, "Exception while getting data matches for the query " + query + " for dbId :: " + dbId, e);
            }
        }
        return null;
    }

    /**
     * Cluster-scoped form. The query is limited to the cluster's table ids, and each key is built
     * with the given clusterID directly instead of looking the cluster up per table. Filtering,
     * scoring and the null-instead-of-empty result follow the overload above.
     */
    @Override
    
    public DBDataMatch[] getDataMatches(String query, Boolean srlDataChecked, Set<IDHolder> allowedIDHolders, Long dbId,Long clusterID, HttpServletRequest request) {
        if (!srlDataChecked) {
            try {
                ZDBRequest zdbreq = new ZDBRequestHttpImpl(request);
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, zdbreq);
                ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
                Set<Long> tableIds = ZRGraphUtil.getTableIds(clusterID.intValue(), zrGraphModel);
                Adapter adpt = new RptSQLAdapter(dbId);
                String sqlString = SQLQueryAPI.getSQLString("ZDBGetEnumDataMatchesForCluster", new Object[][]{{"TABNAME", "SRL_" + dbId}, {"KEYWORD", query.toLowerCase()}, {"TABLEIDS", tableIds.toArray()}});
                ArrayList<Object[]> enumDataMeta = SQLQueryAPI.getAsListOfArray(sqlString, adpt);
                if (enumDataMeta != null && enumDataMeta.size() > 0) {
                    ArrayList<DBDataMatch> dataMatches = new ArrayList<>();
                    for (int i = 0; i < enumDataMeta.size(); i++) {
                        Object[] objArr = enumDataMeta.get(i);
                        Long colId = (Long)objArr[1];
                        Long tableId = (Long)objArr[2];
                        String uniqueVal = (String) objArr[0];
                        IDHolder idHolder = new IDHolder(clusterID, tableId, colId);
                        if (allowedIDHolders != null && !allowedIDHolders.contains(idHolder)) {
                            continue;
                        }
                        DBDataMatch dataMatch = new DBDataMatch(uniqueVal, idHolder, DBDataMatchStage.DATA_ACTUAL_DIRECT, 1.0, null);
                        dataMatches.add(dataMatch);
                    }
                    return dataMatches.isEmpty() ? null : dataMatches.toArray(new DBDataMatch[dataMatches.size()]);
                }
            } catch (Exception e) {
                AdminAction.logger.log(Level.INFO, "Exception while getting data matches for the query " + query + " in the cluster :: " + clusterID + " for dbId :: " + dbId, e);
            }
        }
        return null;
    }

    @Override
    
    public ColumnData getDataThatStartsWith(String dataThatStartsWith, Long dbId, Long tableId, Long colId, HttpServletRequest request) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
