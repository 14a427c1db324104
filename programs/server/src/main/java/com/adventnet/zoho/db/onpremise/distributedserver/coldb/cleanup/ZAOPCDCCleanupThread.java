/*
 * Removes change-data-capture rows that the columnar side has already synced from one workspace's
 * per-table tables named t_<tableId>_dml_cdc. The thread lists the workspace's tables and reads,
 * per table, the minimum synced timestamp across all nodes. It subtracts a configured margin from
 * that timestamp to get a cutoff, then counts junk rows for that cutoff. It then either deletes
 * them in bounded batches, each in its own transaction, or rebuilds the table through a temp copy
 * when a flag allows it and the count is too large for the batch loop. A failure on one table is
 * logged, and the loop moves on to the next table.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup;

import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.reports.integ.sqlwriteapi.QueryParamConstructor;
import com.zoho.reports.integ.sqlwriteapi.WriteQueryApi;
import com.zoho.reports.integ.sqlwriteapi.WriteQueryUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class ZAOPCDCCleanupThread extends Thread {

    private static final Logger LOGGER = Logger.getLogger(ZAOPCDCCleanupThread.class.getName());
    /**
     * Identifies the workspace being cleaned and is the only field that equals and hashCode
     * compare.
     */
    private final Long dbId;
    /**
     * Used only for the cross-node sync metadata lookup, together with dbId.
     */
    private final Long zuId;

    public ZAOPCDCCleanupThread(Long dbId, Long zuId) {
        this.dbId = dbId;
        this.zuId = zuId;
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "[CDC] CDC Cleanup started for DBID :: {0}", new Object[] {dbId});
        try {
            final DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, null);
            final Adapter adapter = AdapterUtil.getResourceUserDataAdapter(String.valueOf(dbConfig.getZsoId()), dbId);
            final List<Long> tableIds = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("getTableIdsForWorkspace",
                    new Object[][] {{"DBID", dbId}}), 1, adapter);
            // Maps each table id to the lowest synced time across nodes; a null or empty map means
            // nothing has been synced yet, so no rows are removed.
            final Map<Long, Long> tableVsMinTimestampMap = ColDBAdminUtil.getDBSpecificTablesSyncMetaDataAcrossAllNodes(zuId, dbId, null);
            if (tableVsMinTimestampMap != null && !tableVsMinTimestampMap.isEmpty()) {
                long cleanupTimeDiff = getCdcCleanupTimeDiff();
                // Tables without an entry in the sync map are skipped, so their CDC rows are left
                // untouched.
                for (Long tableId : tableIds) {
                    if (tableVsMinTimestampMap.containsKey(tableId)) {
                        final Timestamp minTimestamp = new Timestamp(tableVsMinTimestampMap.get(tableId));
                        // If the slowest node has synced up to 10:30 and the margin is the default
                        // 30 minutes, the cutoff is 10:00.
                        Timestamp cleanUpTimestamp = new Timestamp(minTimestamp.getTime() - cleanupTimeDiff);
                        // A per-table try block, so one table's failure does not stop cleanup of
                        // the remaining tables.
                        try {
                            long junkRowCount = getJunkRowCount(tableId, cleanUpTimestamp, adapter);
                            if (0 < junkRowCount) {
                                LOGGER.log(Level.SEVERE, "[CDC] {0} table has {1} junk entries.", new Object[] {getCDCTableName(tableId), junkRowCount});
                                // The temp-table rebuild is chosen only for large backlogs;
                                // everything else goes through the batch delete loop.
                                if (canUseTableDropMethod(junkRowCount)) {
                                    cleanupCDCEntriesByTableDropMethod(dbId, tableId, cleanUpTimestamp, adapter);
                                } else {
                                    cleanupCDCEntriesByDeleteRowsMethod(tableId, cleanUpTimestamp, adapter);
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "[CDC] Exception while deleting the records of the cdc table {0}", tableId);
                            LOGGER.log(Level.SEVERE, "[CDC] ", e);
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "[CDC] Skipping CDC Table Cleanup operation for workspace {0} - as it is yet to be synced at columnar end.", dbId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[CDC] Problem during CDC Cleanup for DBID :: {0}", dbId);
            LOGGER.log(Level.INFO, "[CDC] Exception ", e);
        }
    }

    /**
     * Repeats batch deletes until a batch removes fewer than batchSize rows or maxIterations is
     * reached. With the defaults, a run removes at most 150000 x 3 = 450000 rows, with 1-minute
     * pauses between full batches.
     */
    private void cleanupCDCEntriesByDeleteRowsMethod(long tableId, Timestamp cleanUpTimestamp, Adapter adapter) throws Exception {
        int maxIterations = getMaxIterations();
        int totalDeletedRows = 0;
        int numIterations = 0;
        long batchSize = getBatchSize();
        while (true) {
            int deletedRows = deleteRowsFromCDCTableInNewTransaction(tableId, cleanUpTimestamp, batchSize, adapter);
            totalDeletedRows += deletedRows;
            ++numIterations;
            // A short batch means no matching rows are left; the iteration cap bounds one run even
            // when every batch is full.
            if (deletedRows != batchSize || numIterations == maxIterations) {
                break;
            }
            // The sleep happens only after a full batch that will be followed by another, never
            // after the last batch.
            ZDBGeneralUtil.sleepFor(getSleepTime());
        }
        LOGGER.log(Level.INFO, "[CDC] CDC table {0} cleanup - timestamp :: {1} - rows count :: {2}",
                new Object[] {getCDCTableName(tableId), cleanUpTimestamp.toString(), totalDeletedRows});
    }

    private int deleteRowsFromCDCTableInNewTransaction(long tableId, Timestamp cleanUpTimestamp, long batchSize, Adapter adapter) throws Exception {
        // A one-element array lets the lambda hand its row count out, because locals captured by a
        // lambda cannot be reassigned.
        int[] deletedRowCount = new int[1];
        // Each batch commits on its own, so rows removed by earlier batches stay deleted if a
        // later batch throws.
        TransactionUtil.invokeInNewTransaction(callBackData -> {
            String sql = SQLQueryAPI.getSQLString("cleanupCDCTablesInBatch", new Object[][] {
                    {"TABLEID", tableId},
                    {"CLEANUPTIMESTAMP", cleanUpTimestamp.toString()},
                    {"LIMIT", batchSize}
            });
            deletedRowCount[0] = SQLQueryAPI.executeUpdate(sql, adapter);
            return true;
        }, null);
        return deletedRowCount[0];
    }

    /**
     * Runs in one new transaction and keeps only rows with modtime after the cutoff. It creates a
     * similar temp table, copies the surviving rows into it, truncates the original, copies the
     * rows back, and drops the temp table. Truncating before the copy would lose the unsynced
     * rows.
     */
    private void cleanupCDCEntriesByTableDropMethod(long dbId, long tableId, Timestamp cleanUpTimestamp, Adapter adapter) throws Exception {
        String cdcTable = getCDCTableName(tableId);
        String cdcTempTable = cdcTable + "_temp";
        TransactionUtil.invokeInNewTransaction(callBackData -> {
            // The same parameters, including TXN_SHOULD_EXIST, go to every write call below, tying
            // them to the transaction opened here.
            Object[] mandatoryParams = {null, dbId, TransactionOption.TXN_SHOULD_EXIST};
            // Creation of temp table
            WriteQueryUtil.createSimilarTable(cdcTable, cdcTempTable, mandatoryParams);
            LOGGER.log(Level.INFO, "[CDC] {0} has been created successfully", cdcTempTable);

            // Filling up new table with the un-synced rows and records
            // Insert the latest entries before truncate
            String[] whereConditions = {"modtime > " + "'" + cleanUpTimestamp.toString() + "'"};
            // Selects rows with modtime strictly after the cutoff; rows at or before it are the
            // ones discarded.
            JSONObject originalToTempSelectQueryObject = QueryParamConstructor.getSelectQueryParam(cdcTable, "*", true, whereConditions);
            JSONObject originalToTempInsertQueryObject = QueryParamConstructor.getBatchInsertQueryParam(cdcTempTable, "", originalToTempSelectQueryObject, false, false, null, null, mandatoryParams);
            int originalToTempInsertedRows = (int) WriteQueryApi.insertDataIntoTable(originalToTempInsertQueryObject);
            LOGGER.log(Level.INFO, "[CDC] Latest entries that has not been synced yet in CStore has been loaded in new temp table. Min TimeStamp -> {0}, Inserted Rows -> {1}",
                    new Object[] { cleanUpTimestamp.toString(), originalToTempInsertedRows});

            // Truncating original table
            JSONObject truncateObject = QueryParamConstructor.getTruncateQueryParam(cdcTable, mandatoryParams);
            // Safe to truncate only because the surviving rows now exist in the temp table.
            WriteQueryApi.truncateTable(truncateObject);
            LOGGER.log(Level.INFO, "[CDC] {0} has been truncated successfully", cdcTable);

            // Inserting the temp in original table
            JSONObject tempToOriginalSelectQueryObject = QueryParamConstructor.getSelectQueryParam(cdcTempTable, "*");
            JSONObject tempToOriginalInsertQueryObject = QueryParamConstructor.getBatchInsertQueryParam(cdcTable, "", tempToOriginalSelectQueryObject, false, false, null, null, mandatoryParams);
            int tempToOriginalInsertedRows = (int) WriteQueryApi.insertDataIntoTable(tempToOriginalInsertQueryObject);
            LOGGER.log(Level.INFO, "[CDC] Latest entries that has not been synced yet in CStore has been loaded back to the original table. Min TimeStamp -> {0}, Inserted Rows -> {1}",
                    new Object[] { cleanUpTimestamp.toString(), tempToOriginalInsertedRows});

            // Drop the temp table.
            JSONObject dropTableParams = QueryParamConstructor.getDropTableIfExistsQueryParam(cdcTempTable, null, mandatoryParams);
            // Drop-if-exists, so a temp table that is already gone does not raise an error here.
            WriteQueryApi.dropTable(dropTableParams);
            LOGGER.log(Level.INFO, "[CDC] {0} has been deleted successfully", cdcTempTable);
            return true;
        }, null);
    }

    /**
     * Needs the flag, which defaults to false, and a count above batchSize x maxIterations. With
     * the defaults, 450001 junk rows with the flag on take the rebuild path, while 450000 rows
     * take the batch loop.
     */
    private static boolean canUseTableDropMethod(long junkRowCount) {
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.cdc.cleanup.can.use.table.drop.method", "false")) &&
               getBatchSize() * getMaxIterations() < junkRowCount;
    }

    private static long getJunkRowCount(long tableId, Timestamp cleanUpTimestamp, Adapter adapter) throws Exception {
        String cdcTableName = getCDCTableName(tableId);
        String countQuery = SQLQueryAPI.getSQLString("GetCDCJunkRowCount", new Object[][] {
                {"TABLE_NAME", cdcTableName},
                {"CLEANUP_TIMESTAMP", cleanUpTimestamp.toString()}
        });
        // The first value of the count query is turned into a string and parsed, whatever numeric
        // type the driver returns.
        return Long.parseLong(String.valueOf((Object) SQLQueryAPI.getFirstValue(countQuery, adapter)));
    }

    private static String getCDCTableName(long tableId) {
        // For example, table id 42 gives t_42_dml_cdc.
        return "t_" + tableId + "_dml_cdc";
    }

    private static long getCdcCleanupTimeDiff() {
        int cleanupTimeDiffInMin = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.cdc.cleanup.time.difference.in.minutes", "30"));
        // The default of 30 minutes becomes 1800000 ms.
        return TimeUnit.MINUTES.toMillis(cleanupTimeDiffInMin);
    }

    private static long getBatchSize() {
        return Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("coldb.cdc.delete.batch.size", "150000"));
    }

    private static int getMaxIterations() {
        int maxIteration = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("coldb.cdc.max.iterations", "3"));
        // Values of zero or below become 1. Without this, numIterations == maxIterations could
        // never hold, and only a short batch would stop the loop.
        return (maxIteration <= 0) ? 1 : maxIteration;
    }

    private static long getSleepTime() {
        int sleepTime = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("coldb.cdc.delete.sleep.time", "1"));
        // The default of 1 minute becomes 60000 ms.
        return TimeUnit.MINUTES.toMillis(sleepTime);
    }

    @Override
    public boolean equals(Object otherRunnableObj) {
        if (!(otherRunnableObj instanceof ZAOPCDCCleanupThread)) {
            return false;
        }
        // zuId is ignored, so two threads for the same workspace are equal even if their zuId
        // differs.
        return this.dbId.equals(((ZAOPCDCCleanupThread) otherRunnableObj).dbId);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(dbId);
    }
}
