/*
 * Builds the SRL data for one database inside the primary data store, one table (object) at a
 * time, by writing each table's query result to a CSV file and loading the values classed as enums
 * into the SRL table. generateSRLData walks the inherited object-to-column map and records each
 * column it finds not to be enum-like in colIdsToBeQueried. generateSamplesForNonEnumData later
 * reads that map to store per-column uniqueness and insert random samples, so it only finds
 * columns after generateSRLData has run on the same instance. Both methods return the number of
 * rows they added to the SRL table.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.tbldefnoptimizer.OptimizedEnumCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs SRL work against the same store that holds the table data, using state and helpers from
 * ZDBSRLDataUpdationTask such as the maps keyed by object and column ID, the SRL table names and
 * the audit update methods.
 */
public class ZDBSRLPrimaryStoreDataUpdationTask extends ZDBSRLDataUpdationTask {

    private static final Logger LOGGER = Logger.getLogger(ZDBSRLPrimaryStoreDataUpdationTask.class.getName());

    /**
     * Shared adapter for the copy and count/sample queries, built once per task with the inherited
     * maxTime as its time limit and a message for queries that exceed it.
     */
    Adapter adpt;

    public ZDBSRLPrimaryStoreDataUpdationTask(Long dbId, Long zuid, ZDBRequest request) {
        super(dbId, zuid, request);
        adpt = new RptSQLAdapter(dbId, true, "Processing time for fetching srl data query exceeded the allowed time limit.", maxTime.intValue(), ZDBSRLDataUpdationTask.class.getName());
    }

    @Override
    public void createSRLTableInSameStore() throws Exception {
        super.createSRLTable(true);
    }

    @Override
    public Integer generateSRLData() throws Exception {
        // Running total of SRL rows across all tables; each table adds its own tableEnumCount at
        // the end of its iteration, or directly when a cached count is reused.
        Integer enumRowCount = 0;
        try {
            Iterator it = objIdColIdMap.entrySet().iterator();
            // The user check runs before every table, so if SRL is turned off for the user mid-run
            // the loop stops and returns the rows counted so far.
            while (it.hasNext() && ZDBSRLUtil.isSRLAllowedForUser(zuid)) {
                Map.Entry pair = (Map.Entry) it.next();
                Long objId = (Long) pair.getKey();
                Integer tableEnumCount = 0;
                Long tableStartTime = System.currentTimeMillis();
                // Pushes the per-database processing lock's expiry forward on every table so a
                // long run keeps holding it; Redis EXPIRE takes seconds, so the default 3600 means
                // one hour from the start of this table.
                RedisAPI.expire(RedisConstants.GENERAL, "SRL_PROCESS_THREAD_LOCK_" + dbId, Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.dbid.lock.time", "3600")));
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
                Long tabId = vc.getTableId();
                Long objDataModTime = objIdDataModTime.get(objId);
                // Resume case: when the run was already in progress and this object's recorded
                // temp table is the current target table, the earlier count is reused and the
                // table is not regenerated; continue also skips the pause at the end of the loop.
                if (isAlreadyInProcessingState && objIdTempTableMap.containsKey(objId) && objIdTempTableMap.get(objId).equals(tableName)) {
                    tableEnumCount = objIdEnumCountMap.get(objId).intValue();
                    enumRowCount += tableEnumCount;
                    continue;
                } else if (objDataModTime > lastSRLTabCreatedTime || !tempTableNeeded) {
                    // The name carries the database ID and current millis; the finally block
                    // deletes the file whether or not loading succeeded.
                    final String fileName = ZohoDBConversion.getFilePathToStoreInAppServer() + File.separator + "SRL_" + dbId + "_" + System.currentTimeMillis() + ".csv";
                    try {
                        LOGGER.log(Level.INFO, "SRL generation started for objid {0}", new Object[]{objId});
                        ArrayList<Long> colList = (ArrayList) pair.getValue();
                        // An object with exactly one listed column, or none, is skipped and adds
                        // nothing to the count, though the finally block still runs for the unused
                        // file name; a null list passes on to the query builder.
                        if(colList != null && colList.size() <= 1) {
                            continue;
                        }
                        SQLQueryContext qc = ZDBDataAPI.getSQLForView((String) vc.viewDet[0], vc, true, false, request, colList);
                        HashMap<String, Long> colDefnIdMap = qc.getColDefnIdMap();
                        String query = qc.getSQLQuery(null, false);
                        // The calculator runs the view's SQL, writes the values to the file and
                        // sorts columns into enum and non-enum groups, along with min/max values
                        // for measure and date columns, all read from its public fields below.
                        final OptimizedEnumCalculator opt = new OptimizedEnumCalculator(dbId, colIdColTypeMap, colDefnIdMap);
                        opt.analyseAndStoreDataInFile(query, fileName, tabId, startTime);
                        Iterator iter = opt.nonEnumColIdsMeta.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry data = (Map.Entry) iter.next();
                            Long colId = (Long) data.getKey();
                            Boolean isUnique = (Boolean) data.getValue();
                            // Queues the column for generateSamplesForNonEnumData, which reads
                            // this array by position: isUnique, objId, source table name, column
                            // name, table ID.
                            colIdsToBeQueried.put(colId, new Object[]{isUnique, objId, objIdTabNameMap.get(objId), colIdColNameMap.get(colId), tabId});
                        }
                        // Rechecked because the analysis above can take long; if SRL was withdrawn
                        // meanwhile nothing is loaded and this table counts zero.
                        if (ZDBSRLUtil.isSRLAllowedForUser(zuid)) {
                            tableEnumCount = loadDataIntoSRLTable(fileName, tabId);
                        }
                        // Final copy so the anonymous transaction callback can read the count.
                        final Integer enumCount = tableEnumCount;
                        // Column metadata, SRL-needed flags and the audit row are written in one
                        // separate new transaction, so they commit or fail together.
                        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

                            @Override
                            public boolean executeCode(Object callBackData) throws Exception {
                                updateMeasureColMeta(opt.minMaxVals, dbId);
                                updateDateColMeta(opt.dateMinMaxVals, dbId);
                                String sql = "";
                                if (!opt.nonEnumColIds.isEmpty()) {
                                    sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateIfSRLNeededFlag", new Object[][]{{"COLIDS", opt.nonEnumColIds.toArray()}, {"ISNEEDEDFORSRL", false}});
                                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
                                }
                                // Non-enum columns are always marked not needed, while enum
                                // columns are marked needed only when checkAllColumns is set.
                                if (checkAllColumns && !opt.enumColIds.isEmpty()) {
                                    sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateIfSRLNeededFlag", new Object[][]{{"COLIDS", opt.enumColIds.toArray()}, {"ISNEEDEDFORSRL", true}});
                                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
                                }
                                updateSRLAuditDetails(objId, false, objDataModTime, tableStartTime, tempTable, enumCount);
                                return true;
                            }
                        }, null);                        
                        if (!opt.enumColIdsMeta.isEmpty()) {
                            {                                
                                LOGGER.log(Level.INFO, "Number of unique cols detected via OptimizedEnumDetector and is enum is ::{0}", opt.enumColIdsMeta.size());
                                Iterator iter1 = opt.enumColIdsMeta.entrySet().iterator();
                                while (iter1.hasNext()) {
                                    Map.Entry data = (Map.Entry) iter1.next();
                                    Long colId = (Long) data.getKey();
                                    // Each value is an array of isUnique, row count and distinct
                                    // count taken from the file analysis rather than from a
                                    // database query.
                                    Object[] vals = (Object[]) data.getValue();
                                    Boolean isUnique = (Boolean) vals[0];
                                    Integer rowCount = (Integer) vals[1];
                                    Integer distinctCount = (Integer) vals[2];
                                    insertIsUniqueMetaForCol(colId, objId, isUnique, rowCount.longValue(), distinctCount.longValue());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one table is logged and the loop moves on; any count
                        // already set before the failure is still added below.
                        LOGGER.log(Level.SEVERE, "Exception while collecting data for srl for DBID", e);
                    } finally {
                        new File(fileName).delete();
                    }
                } else if (ZDBSRLUtil.isSRLAllowedForUser(zuid) && !srlTableSelfUpdate) {
                    String sql = SQLQueryAPI.getSQLString("ZDBSRLInsertIntoTempTableFromOriginal", new Object[][]{{"TEMPTABNAME", tableName}, {"ORIGTABNAME", origTableName}, {"TABLEID", tabId}});
                    // Runs in a new transaction, suspending any current one, through the
                    // time-limited adapter.
                    tableEnumCount = SQLQueryAPI.executeUpdate(sql, ((RptSQLAdapter) adpt).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    final Integer enumCount = tableEnumCount;
                    ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            updateSRLAuditDetails(objId, false, objDataModTime, tableStartTime, tempTable, enumCount);
                            return true;
                        }
                    }, null);
                }
                // When no branch applied, such as an unchanged table while the SRL table updates
                // itself, this adds zero; the 50 ms pause spaces out the per-table work.
                enumRowCount += tableEnumCount;
                ZDBGeneralUtil.sleepFor(50);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while collecting data for srl", e);
            // Only errors outside the per-table try, such as the config lookup or lock refresh,
            // reach here; they are logged and rethrown so the caller sees the run failed.
            throw e;
        }
        return enumRowCount;
    }

    @Override
    public Integer generateSamplesForNonEnumData() throws Exception {
        // Disabled by setting: returns zero without reading colIdsToBeQueried.
        if (!ZDBSRLUtil.allowEnumCalcByQueryingDB()) {
            return 0;
        }
        Integer enumCount = 0;
        try {
            Iterator it = colIdsToBeQueried.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Long colId = (Long) pair.getKey();
                Object[] meta = (Object[]) pair.getValue();
                Boolean isUnique = (Boolean) meta[0];
                Long objId = (Long) meta[1];
                // This local tableName is the source table and hides the field; the SRL
                // destination is written as this.tableName below.
                String tableName = (String) meta[2];
                String colName = (String) meta[3];
                Long tabId = (Long) meta[4];
                boolean queryData = true;
                String sql = SQLQueryAPI.getSQLString("ZDBGetCountDistinctCountForColumn", new Object[][]{{"COLNAME", colName}, {"TABLENAME", tableName}});
                Object[] res = SQLQueryAPI.getFirstResultAsArray(sql, adpt);
                Long count = (Long) res[0];
                Long distinctCount = (Long) res[1];
                // Row and distinct counts decide uniqueness: 500 rows with 500 distinct values
                // keep the stored flag, 500 with 320 distinct force false, and an empty column
                // forces false and skips sampling.
                if (count == 0 || !count.equals(distinctCount)) {
                    isUnique = false;
                    if (count == 0l) {
                        queryData = false;
                    }
                }
                // The uniqueness row is written for every queued column, empty ones included.
                insertIsUniqueMetaForCol(colId, objId, isUnique, count, distinctCount);
                if (queryData) {
                    // Inserts random values of this column into the SRL table, capped by the
                    // user's maximum enum size, and adds the inserted row count.
                    sql = SQLQueryAPI.getSQLString("ZDBInsertRandomSamplesForSRLIntoSRLTab", new Object[][]{{"COLNAME", colName}, {"TABLENAME", tableName}, {"SRLTABNAME", this.tableName}, {"COLID", colId}, {"TABID", tabId}, {"THRESHOLD", ZDBSRLUtil.getSRLEnumMaxSizeForUser(zuid)}});
                    enumCount += SQLQueryAPI.executeUpdate(sql, adpt);
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop: it is logged, not rethrown, and the count of samples
            // inserted so far is returned.
            LOGGER.log(Level.SEVERE, "Exception while generating samples for lookup detector DBID::" + dbId, e);
        }
        return enumCount;
    }
}
