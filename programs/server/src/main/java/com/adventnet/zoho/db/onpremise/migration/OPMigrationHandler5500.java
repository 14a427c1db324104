/*
 * Holds two on-premise data migrations that run through transactions and named SQL queries.
 * defaultValueMetaDataMigrationForDecisionBox runs one update in its own new transaction, and only
 * when a count query finds matching rows. updateIsneededForSrl walks ZDBColumn in ID ranges of a
 * configurable size, one transaction per batch. It relies on updateMinMaxDets to find each range
 * and to detect the last batch.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On-premise specific migration tasks.
 */
public class OPMigrationHandler5500 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5500.class.getName());
    private static OPMigrationHandler5500 instance = new OPMigrationHandler5500();

    public static OPMigrationHandler5500 getInstance() {
        if(instance == null){
            instance = new OPMigrationHandler5500();
        }
        return instance;
    }

    private OPMigrationHandler5500() {
    }

    /**
     * Errors are logged and not rethrown. The sleep after the update runs inside the callback, so
     * it happens before the transaction finishes.
     */
    public void defaultValueMetaDataMigrationForDecisionBox () throws Exception{
        try {
            TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    String countQuery = SQLQueryAPI.getSQLString("GetDefaultValueCountForForDecisionBox", true);
                    Long count = (Long) SQLQueryAPI.getFirstValue(countQuery, null);
                    if(count > 0) {
                        String sql = SQLQueryAPI.getSQLString("DefaultValueMetaDataMigrationForDecisionBox", true);
                        LOGGER.log(Level.INFO, "Default value migration for decision box started");
                        SQLQueryAPI.executeUpdate(sql, null);
                        LOGGER.log(Level.INFO, "Default value migration for decision box completed");
                        ZDBGeneralUtil.sleepFor(5L);
                    }
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Default Value MetaData Migration For Decision Box : Exception Occurred in handleTableUpdates. Exception - {0}", new Object[]{e});
        }
    }

    /**
     * Loops while the enabled setting stays true, reading it and the batch size (default 50000)
     * again before each batch, so a run can be stopped or resized between batches. Arrays act as
     * mutable holders shared with the anonymous callback: batchDets holds the batch number and the
     * last update count, minMaxDets the current ID range, and firstIDForBatch the smallest ID. An
     * exception ends the run with an INFO log, and the total is logged either way.
     */
    public static void updateIsneededForSrl() throws Exception{

        long totalNumberOfUpdatedCols=0L;
        Integer[] batchDets = {0,0};
        Long[] minMaxDets = {0L,0L};
        Long[] firstIDForBatch = {0L};
        try {

            while(Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("za.fw.include_exclude.column.migration.enabled", "true"))) {
                long batchSize = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("za.fw.include_exclude.migration.batch_size", "50000"));
                boolean[] isFinalBatch = {false};
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                    public boolean executeCode(Object callBackData) throws Exception {

                        // The range is computed inside the same transaction as its update, and the
                        // batch counter advances after it, so the next call sees the next batch
                        // number.
                        isFinalBatch[0] = updateMinMaxDets(minMaxDets, batchDets[0], batchSize, firstIDForBatch);
                        if(minMaxDets[0] != null) {
                            String sql = SQLQueryAPI.getSQLString("ZAResetIsNeededForSRL", new Object[][]{{"MINVAL", minMaxDets[0]}, {"MAXVAL", minMaxDets[1]}}, true);
                            batchDets[1] = SQLQueryAPI.executeUpdate(sql, null);
                        }
                        else{
                            LOGGER.log(Level.INFO,"Skipping update since there are no cols that need updation");
                        }
                        batchDets[0]++;
                        return true;
                    }
                }, null);
                totalNumberOfUpdatedCols += batchDets[1];
                LOGGER.log(Level.INFO, "Include Exclude migration : batch number : {0} , number of rows updated : {1}", new Object[]{batchDets[0], batchDets[1]});
                // Returns after the batch that reached the overall maximum ID, or at once when
                // ZDBColumn has no rows.
                if (isFinalBatch[0]) {
                    return;
                }
                ZDBGeneralUtil.sleepFor(500L);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO,"Exception occurred while running ISNEEDEDFORSRL migration");
            LOGGER.log(Level.INFO,"Exception in include exclude migration : {0} " ,new Object[]{e});
        }
        finally {
            LOGGER.log(Level.INFO,"Total number of cols updated is {0}",new Object[]{totalNumberOfUpdatedCols});
        }
    }

    /**
     * Sets minMaxDets to the next ID range and returns true when it is the last range. Batch 0
     * starts at the smallest ID, and later batches start at the previous end. The end is looked up
     * from the first ID with offset (batchNumber + 1) * batchSize, so a size of 50000 gives
     * offsets 50000, 100000 and 150000. When that lookup finds nothing, the end becomes the
     * overall maximum ID and the batch is final.
     */
    private static boolean updateMinMaxDets(Long[] minMaxDets, Integer batchNumber,long batchSize, Long[] firstIDForBatch) throws Exception{
        long offset = (batchNumber + 1) * batchSize;
        String sql;
        if(batchNumber == 0) {
            sql = SQLQueryAPI.getSQLString("ZAGetMinIDOfZDBColumn");
            minMaxDets[0] = (Long) SQLQueryAPI.getFirstValue(sql, null);
            firstIDForBatch[0] = minMaxDets[0];
            // With no rows, the start stays null, so the caller skips the update and stops after
            // this batch.
            if(minMaxDets[0] == null) {
                return true;
            }
        }
        else{
            minMaxDets[0] = minMaxDets[1];
        }
        sql = SQLQueryAPI.getSQLString("ZAGetMaxIDOfBatchFromZDBColumn",new Object[][]{{"MINVAL",firstIDForBatch[0]},{"OFFSET",offset}},true);
        minMaxDets[1] = (Long)SQLQueryAPI.getFirstValue(sql,null);
        if(minMaxDets[1] == null) {
            sql = SQLQueryAPI.getSQLString("ZAGetMaxIDOfZDBColumn");
            minMaxDets[1] = (Long) SQLQueryAPI.getFirstValue(sql, null);
            return true;
        }
        return false;

    }
}
