/*
 * Runs a fixed catch-up sequence of one-time metadata migrations against the resource metadata
 * store, using SQLQueryAPI for queries and TransactionUtil for transactions. The entry method
 * calls six private migrations in order. Each one opens its own new transaction, logs its start
 * and end, and catches any Exception, so a failure is logged and the next migration still runs.
 * The column migration walks ID ranges in batches whose bounds come from updateMinMaxDets, and the
 * import migration sends each import type through doImportMigration to
 * DCDBImportMetaRevampMigration. The remaining steps rewrite custom-query aliases, live-connect
 * table names and live-connect properties.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.util.misc.GeneralUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.dataconnector.util.DCDBImportMetaRevampMigration;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.sqltransformation.pipelinequeryprocessing.SQLTransformation;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6000 {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(OPMigrationHandler6000.class.getName());
    
    /**
     * Single shared handler, created on the first getInstance call; the class has no per-instance
     * fields.
     */
    private static OPMigrationHandler6000 instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static OPMigrationHandler6000 getInstance(){
        if (instance == null) {
            instance = new OPMigrationHandler6000();
        }
        return instance;
    }
    /**
     * Runs the six migrations strictly in this order. Each one catches its own exceptions, so this
     * method returns normally even when some migrations fail, and failures show only in the log.
     */
    public void ZA_M166_CatchupMigration() {
        includeExcludeColumnMigration();
        percentageDisplayNameMigration();
        zaImportNewMetaFlowMigration();
        customQuerySingleQuoteMigration();
        zaDBPropToConnPropMigrationLiveConnect();
        liveConnectTableSuffixMigration();
    }

    /**
     * Updates column rows in ID ranges computed with a batch size of 50000 rather than in one
     * statement. updateMinMaxDets picks the next bounds, and the named update
     * ZAResetIsNeededForSRL runs on that range until updateMinMaxDets reports the final batch.
     */
    private void includeExcludeColumnMigration() {
        try {
            LOGGER.info("includeExcludeColumnMigration - Migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                // Running total of rows reported by each batch update; it is logged in the finally
                // block even when a batch throws.
                long totalNumberOfUpdatedCols = 0L;
                Integer[] batchDets = {0,0};//{batchNum, affectedRows}
                Long[] minMaxDets = {0L,0L};//{minVal, maxVal}
                Long[] firstIDForBatch = {0L};//used array to modify inside lambda.
                try {
                    // Set by updateMinMaxDets. The batch that sets it still runs its update before
                    // the loop ends, so the last range is processed.
                    boolean[] isFinalBatch = {false};
                    while(!isFinalBatch[0]) {
                        TransactionUtil.invokeInTransaction(callBackData1 -> {
                            // Batch 0 looks up the starting ID; every later batch reuses the
                            // previous upper bound as its lower bound.
                            isFinalBatch[0] = updateMinMaxDets(minMaxDets, batchDets[0], 50000L, firstIDForBatch);
                            // A null lower bound can only occur in batch 0, when the minimum-ID
                            // query finds no row. In that case no update runs, batchDets[1] stays
                            // 0 and isFinalBatch is already true.
                            if(minMaxDets[0] != null) {
                                String sql = SQLQueryAPI.getSQLString("ZAResetIsNeededForSRL", new Object[][]{{"MINVAL", minMaxDets[0]}, {"MAXVAL", minMaxDets[1]}}, true);
                                batchDets[1] = SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
                            } else {
                                LOGGER.info("Skipping update since there are no cols that need updation");
                            }
                            // Incremented after the update, so the log line below numbers batches
                            // from 1 and the next updateMinMaxDets call sees the next batch index.
                            batchDets[0]++;
                            return true;
                        }, null);
                        // Reads the count written inside the callback; when no update ran it is
                        // still 0.
                        totalNumberOfUpdatedCols += batchDets[1];
                        LOGGER.log(Level.INFO, "Include Exclude migration: batch number: {0}, number of rows updated: {1}", new Object[]{batchDets[0],batchDets[1]});
                        // Waits 500 ms after every batch, including the last, before the loop
                        // condition is checked again.
                        ZDBGeneralUtil.sleepFor(500);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception in include exclude migration : ", e);
                } finally {
                    LOGGER.log(Level.INFO, "Total number of cols updated is {0}", totalNumberOfUpdatedCols);
                }
                return true;
            }, null);
            LOGGER.info("includeExcludeColumnMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "includeExcludeColumnMigration - Migration failed", e);
        }
    }

    /**
     * Writes the ID bounds for the given batch into minMaxDets and returns true when this is the
     * last batch. The upper bound is queried with MINVAL fixed to the first ID stored in
     * firstIDForBatch and an OFFSET that grows with the batch number, so each bound is measured
     * from the start of the whole run, not from the previous bound.
     */
    private static boolean updateMinMaxDets(Long[] minMaxDets, Integer batchNumber, long batchSize, Long[] firstIDForBatch) throws Exception {
        // With batchSize 50000, batch 0 gives offset 50000, batch 1 gives 100000 and batch 2 gives
        // 150000; the int batch number is widened to long before multiplying.
        long offset = (batchNumber + 1) * batchSize;
        if(batchNumber == 0) {
            String sql = SQLQueryAPI.getSQLString("ZAGetMinIDOfZDBColumn");
            minMaxDets[0] = (Long) SQLQueryAPI.getFirstValue(sql, AdapterUtil.getResourceMetaDataAdapter());
            // Stored once in batch 0 and kept for all later batches, since every later offset is
            // counted from this ID.
            firstIDForBatch[0] = minMaxDets[0];
            if(minMaxDets[0] == null) {                        //no cols need updation.
                return true;
            }
        } else {
            // The previous upper bound becomes this batch's lower bound, so consecutive ranges
            // meet at that ID.
            minMaxDets[0] = minMaxDets[1];
        }
        String sql = SQLQueryAPI.getSQLString("ZAGetMaxIDOfBatchFromZDBColumn", new Object[][]{{"MINVAL", firstIDForBatch[0]}, {"OFFSET", offset}}, true);
        minMaxDets[1] = (Long) SQLQueryAPI.getFirstValue(sql, AdapterUtil.getResourceMetaDataAdapter());
        // No ID at that offset means the remaining rows fit in this batch. The upper bound then
        // falls back to the overall maximum ID, and the batch is marked final.
        if(minMaxDets[1] == null) {
            sql = SQLQueryAPI.getSQLString("ZAGetMaxIDOfZDBColumn");
            minMaxDets[1] = (Long) SQLQueryAPI.getFirstValue(sql, AdapterUtil.getResourceMetaDataAdapter());
            return true;
        }
        return false;
    }

    /**
     * Applies the single named update PercentageDisplayNameChange in one new transaction, with no
     * batching, so all matching rows change in one statement.
     */
    private void percentageDisplayNameMigration() {
        try {
            LOGGER.info("percentageDisplayNameMigration - Migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("PercentageDisplayNameChange"), AdapterUtil.getResourceMetaDataAdapter());
                return true;
            }, null);
            LOGGER.info("percentageDisplayNameMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "percentageDisplayNameMigration - Migration failed", e);
        }
    }

    private void liveConnectTableSuffixMigration() {
        try {
            LOGGER.info("liveConnectTableSuffixMigration - Migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                // Uses the UPDATE ... FROM join form. For every table whose database has a live
                // connection, each occurrence of an underscore plus the database ID in table_name
                // becomes an underscore plus the connection ID. For example, with dbid 42 and
                // connection id 7, sales_42 becomes sales_7, and a_42_42 becomes a_7_7 because
                // REPLACE changes every occurrence.
                String updateSql = "UPDATE TableDetails SET table_name = REPLACE(TableDetails.table_name, CONCAT('_', ZADCConnection.dbid), CONCAT('_', ZADCConnection.id)) " +
                        "FROM ZDBTable JOIN ZDBDBObject ON ZDBTable.objid = ZDBDBObject.id JOIN ZADCConnection ON ZDBDBObject.dbid = ZADCConnection.dbid " +
                        "WHERE TableDetails.table_id = ZDBTable.id AND ZADCConnection.isliveconnection='true'";
                SQLQueryAPI.executeUpdate(updateSql, AdapterUtil.getResourceMetaDataAdapter());
                return true;
            }, null);
            LOGGER.info("liveConnectTableSuffixMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "liveConnectTableSuffixMigration - Migration failed", e);
        }
    }

    /**
     * Runs the six import types in this order inside one new transaction. An exception from any
     * doImportMigration call leaves the lambda, so the types after it are not migrated in that
     * run.
     */
    private void zaImportNewMetaFlowMigration() {
        try {
            LOGGER.info("zaImportNewMetaFlowMigration - Migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                doImportMigration("DBImport");
                doImportMigration("AnalyticsImport");
                doImportMigration("LocalFileImport");
                doImportMigration("ODataImport");
                doImportMigration("AzureDataLakeTablesImport");
                doImportMigration("ElasticSearchImport");
                return true;
            }, null);
            LOGGER.info("zaImportNewMetaFlowMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "zaImportNewMetaFlowMigration - Migration failed", e);
        }
    }

    /**
     * Maps the import type to a named query that lists connection ID and database ID pairs. For
     * each pair it finds the zsoId, opens the metadata adapter for it and calls the matching
     * DCDBImportMetaRevampMigration method. The type string is compared twice, once to pick the
     * query and once to pick the migration call, so a new type needs an entry in both chains.
     */
    private static void doImportMigration(String type) throws Exception {
        String query = null;
        if(type.equals("DBImport")){
            query = "ZAFetchOldConnIdForDBImpWithOutDBID";
        } else if(type.equals("AnalyticsImport")){
            query = "ZAFetchOldConnIdForAnalyticsImpWithOutDBID";
        } else if(type.equals("LocalFileImport")){
            query = "ZAFetchOldConnIdForLocalFileImpWithOutDBID";
        } else if(type.equals("ODataImport")){
            query = "ZAFetchOldConnIdForODataImpWithOutDBID";
        } else if(type.equals("AzureDataLakeTablesImport")){
            query = "ZAFetchOldConnIdForDataLakeImpWithOutDBID";
        } else if(type.equals("ElasticSearchImport")){
            query = "ZAFetchOldConnIdForElasticSearchImpWithOutDBID";
        }
        // Rows are read from the default metadata adapter, while each migration call below gets
        // the adapter resolved for that row's zsoId.
        ArrayList<Object[]> existConnIdMetaDets = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString(query), AdapterUtil.getResourceMetaDataAdapter());
        if (existConnIdMetaDets != null && !existConnIdMetaDets.isEmpty()) {
            for (Object[] det : existConnIdMetaDets) {
                Long connId = (Long) det[0];
                Long dbId = (Long) det[1];
                // A database with no cached zsoId is logged and skipped, so it does not stop the
                // other connections of this type.
                Long zsoId = ZDBCacheAPI.getZsoidFromDbId(dbId);
                if (zsoId == null) {
                    LOGGER.log(Level.WARNING, "IMPORT META MIGRATION ::: No zsoid found for dbId :: {0}, skipping connId :: {1}, type :: {2}", new Object[]{dbId, connId, type});
                    continue;
                }
                LOGGER.log(Level.INFO, "IMPORT META MIGRATION ::: Going to start import migration for the connId :: {0}, type :: {1}", new Object[]{connId,type});
                // zsoId is non-null here because of the check above, so requireNonNull never
                // throws.
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(Objects.requireNonNull(zsoId).toString());
                if(type.equals("DBImport")) {
                    DCDBImportMetaRevampMigration.migrateDBImportConnDetails(connId, dbId,zsoId, adapter);
                } else if(type.equals("AnalyticsImport")) {
                    DCDBImportMetaRevampMigration.migrateAnalyticsImpConnDetails(connId, dbId,zsoId,adapter);
                } else if(type.equals("LocalFileImport")) {
                    DCDBImportMetaRevampMigration.migrateLocalFileImportConnDetails(connId, dbId,zsoId, adapter);
                } else if(type.equals("ODataImport")) {
                    DCDBImportMetaRevampMigration.migrateODataImportConnDetails(connId,dbId, zsoId, adapter);
                } else if(type.equals("AzureDataLakeTablesImport")) {
                    DCDBImportMetaRevampMigration.migrateAzureLakeImportConnDetails(connId, dbId,zsoId, adapter);
                } else if(type.equals("ElasticSearchImport")) {
                    DCDBImportMetaRevampMigration.migrateElasticSearchImpConnDetails(connId, dbId,zsoId, adapter);
                }
            }
        } else {
            LOGGER.log(Level.INFO, "IMPORT META MIGRATION ::: there is no connection id present for this schema for {0}", type);
        }
    }

    /**
     * For each object returned by CustomQuerySingleQuoteObjIDs, decrypts the stored custom query
     * and parses it. Every single-quoted select alias is then wrapped in the quote character
     * chosen by GeneralUtil.quoteToBe, and the re-encrypted query is written back. All objects
     * share one new transaction, but each has its own try block, so a failure is logged and the
     * loop moves on to the next object.
     */
    private void customQuerySingleQuoteMigration() {
        try {
            LOGGER.info("customQuerySingleQuoteMigration - Migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                ArrayList<Long> objIds = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("CustomQuerySingleQuoteObjIDs"), 1, AdapterUtil.getResourceMetaDataAdapter());
                for (Long id : objIds) {
                    String customQuery = "";
                    try {
                        // The adapter is resolved from the zsoId found for this object ID, and
                        // both the read and the update below use it.
                        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(String.valueOf(ZDBZIDUtil.getZSOIDFromOBJID(id, null)), id);
                        Object[] objDetails = SQLQueryAPI.getFirstResultAsArray("Select objid,ENCRYPTED_ONPREMISECUSTOMQUERY from ZDBImportProps where ENCRYPTED_ONPREMISECUSTOMQUERY is not null and OBJID = " + id, adapter);
                        String encryptCustomQuery = (String) objDetails[1];
                        // trim runs before the semicolon check, so a query ending in a semicolon
                        // followed by spaces also loses its semicolon.
                        customQuery = EARUtil.decrypt(encryptCustomQuery).trim();
                        // Only one trailing semicolon is removed: q;; becomes q;.
                        if (customQuery.endsWith(";")) {
                            customQuery = customQuery.substring(0, customQuery.length() - 1);
                        }
                        // Parsing goes through SQLTransformation with its timeout check. A
                        // statement that is not a SelectQueryStatement fails the cast, and the
                        // catch for this object handles it.
                        SelectQueryStatement sqs = (SelectQueryStatement) new SQLTransformation().queryParseTimeOutCheck(customQuery, false);
                        SelectStatement selStmt = sqs.getSelectStatement();
                        boolean queryModified = false;
                        for (int j = 0; j < selStmt.getSelectItemList().size(); j++) {
                            SelectColumn sc = (SelectColumn) selStmt.getSelectItemList().get(j);
                            String aliasName = sc.getAliasName();
                            // Only aliases that both start and end with a single quote are
                            // changed; any other alias is left as it is.
                            if (aliasName != null && aliasName.startsWith("'") && aliasName.endsWith("'")) {
                                // The quote character is chosen from the alias text without its
                                // outer single quotes.
                                char quote = GeneralUtil.quoteToBe(aliasName.substring(1, aliasName.length() - 1));
                                // A result of '1' is mapped to a double quote.
                                if (quote == '1') {
                                    quote = '\"';
                                }
                                // The chosen quote wraps the whole alias, single quotes included:
                                // 'Total' becomes "'Total'" with a double quote, or ['Total'] with
                                // a bracket.
                                if (quote == '[') {
                                    aliasName = "[" + aliasName + "]";
                                } else {
                                    aliasName = quote + aliasName + quote;
                                }
                                sc.setAliasName(aliasName);
                                queryModified = true;
                            }
                        }
                        // Objects with no alias to rewrite are skipped without encrypting or
                        // updating.
                        if (!queryModified) {
                            LOGGER.log(Level.SEVERE, "Already alias names are enclosed with proper quotes for Objid : {0}", id);
                            continue;
                        }
                        // The query text is rebuilt from the modified parse tree, so the stored
                        // text follows the statement's toString output rather than the original
                        // formatting.
                        String finalEncryptQuery = EARUtil.encrypt(sqs.toString(), false);
                        if (finalEncryptQuery != null && !finalEncryptQuery.isEmpty()) {
                            // The WHERE clause also matches the old encrypted value, so the row is
                            // rewritten only if it still holds the text that was read. A null or
                            // empty encryption result skips the update.
                            String updateSql = "update ZDBImportProps set ENCRYPTED_ONPREMISECUSTOMQUERY='" + finalEncryptQuery + "' where OBJID = " + id + " and ENCRYPTED_ONPREMISECUSTOMQUERY= '" + encryptCustomQuery + "'";
                            SQLQueryAPI.executeUpdate(updateSql, adapter);
                            LOGGER.log(Level.SEVERE, "Custom Query updated successfully for objid : {0}, old query: {1}, new query: {2}", new Object[]{id, customQuery, sqs.toString()});
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while updating custom query for Objid: {0}", id);
                        LOGGER.log(Level.SEVERE,"Error: ",e);
                    }
                }
                return true;
            }, null);
            LOGGER.info("customQuerySingleQuoteMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "customQuerySingleQuoteMigration - Migration failed", e);
        }
    }

    /**
     * Copies a fixed set of property keys from ZDBDataBaseProps to connection properties. Only
     * live connections on databases with STATUS 1 created by the zdbintegremotedb service are
     * included. Each row is copied in its own try block, and the IDs of failed databases go into a
     * set, so a database with several failing keys is listed once.
     */
    private void zaDBPropToConnPropMigrationLiveConnect() {
        try {
            LOGGER.info("zaDBPropToConnPropMigrationLiveConnect - Migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                HashSet<String> failedDbIds = new HashSet<>();
                // The key list and joins here match those in
                // zaDBPropRemovalForLiveConnectMigration, which deletes the same rows; both lists
                // must stay identical for the removal to cover exactly what is copied. A database
                // joined to more than one live connection yields one row per connection for each
                // key.
                String liveDbPropsQry = "select ZSOID,zdb.ID,con.ID,PROPKEY,PROPVALUE from ZDBDataBaseProps dbprop inner join ZDBDatabase zdb on zdb.ID = dbprop.DBID and zdb.STATUS=1 and zdb.CREATEDBYSERVICE='zdbintegremotedb' inner join ZADCConnection con on con.DBID=zdb.ID and con.ISLIVECONNECTION=true where dbprop.PROPKEY in ('ANALYTICSQUERYTIMEOUT','za.handle.casesensitive.in.query','OLD_RDB_CHARACTERSET_FLOW','LIVECONNECT_SOURCEDB_CHARACTERSET','N_PREFIX_SQL_LIVE_CONNECT_ENABLE','DATE_FORMAT_NEEDED_LC','EMPTY_STRING_AS_NULL','data.fetch.kill.time','za.skip.casesensitivity.in.live.connect','SET_DEFAULT_TIMEZONE_MYSQL','IS_SCHEDULER')";
                ArrayList<Object[]> dbProps = SQLQueryAPI.getAsListOfArray(liveDbPropsQry, AdapterUtil.getResourceMetaDataAdapter());
                for (Object[] dbPropDet : dbProps) {
                    Long zsoId = (Long) dbPropDet[0];
                    Long dbId = (Long) dbPropDet[1];
                    Long connId = (Long) dbPropDet[2];
                    String propKey = (String) dbPropDet[3];
                    String propVal = (String) dbPropDet[4];
                    try {
                        // The source database property is left in place; this step only adds or
                        // updates the connection property.
                        AdminAction.addOrUpdateConnectionPropsInTxn(zsoId, connId, propKey, propVal);
                        LOGGER.log(Level.SEVERE, "Successfully migrated live connect db prop for DBID :: {0}", dbId.toString());
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error occurred while migrating live connect db prop for DBID :: {0}", dbId.toString());
                        LOGGER.log(Level.SEVERE, "Exception occurred while migrating live connect db prop :: ", e);
                        failedDbIds.add(dbId.toString());
                    }
                }
                LOGGER.log(Level.INFO, "Unsuccessful live connect db prop migration DBID List :: {0}", failedDbIds);
                return true;
            }, null);
            LOGGER.info("zaDBPropToConnPropMigrationLiveConnect - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "zaDBPropToConnPropMigrationLiveConnect - Migration failed", e);
        }
    }

    /**
     * Deletes, one row at a time, the database properties selected by the same filter as
     * zaDBPropToConnPropMigrationLiveConnect, and logs the IDs of databases whose deletion threw.
     * It does not check that the copy succeeded, and if it ran before that migration the copy
     * would find no rows to migrate.
     */
    private void zaDBPropRemovalForLiveConnectMigration() {
        try {
            LOGGER.info("zaDBPropRemovalForLiveConnectMigration - Migration started");
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                HashSet<String> failedDbIds = new HashSet<>();
                String liveDbPropsQry = "select zdb.ID,PROPKEY from ZDBDataBaseProps dbprop inner join ZDBDatabase zdb on zdb.ID = dbprop.DBID and zdb.STATUS=1 and zdb.CREATEDBYSERVICE='zdbintegremotedb' inner join ZADCConnection con on con.DBID=zdb.ID and con.ISLIVECONNECTION=true where dbprop.PROPKEY in ('ANALYTICSQUERYTIMEOUT','za.handle.casesensitive.in.query','OLD_RDB_CHARACTERSET_FLOW','LIVECONNECT_SOURCEDB_CHARACTERSET','N_PREFIX_SQL_LIVE_CONNECT_ENABLE','DATE_FORMAT_NEEDED_LC','EMPTY_STRING_AS_NULL','data.fetch.kill.time','za.skip.casesensitivity.in.live.connect','SET_DEFAULT_TIMEZONE_MYSQL','IS_SCHEDULER')";
                ArrayList<Object[]> dbProps = SQLQueryAPI.getAsListOfArray(liveDbPropsQry, AdapterUtil.getResourceMetaDataAdapter());
                for (Object[] dbPropDet : dbProps) {
                    Long dbId = (Long) dbPropDet[0];
                    String propKey = (String) dbPropDet[1];
                    try {
                        // A database with two live connections produces the same key twice, so
                        // this delete runs again for a row already removed in the earlier
                        // iteration.
                        AdminAction.delDBProps(propKey, dbId, null);
                        LOGGER.log(Level.SEVERE, "Successfully removed live connect db prop for DBID :: {0}", dbId.toString());
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error occurred in live connect db prop removal migration for DBID :: {0}", dbId.toString());
                        LOGGER.log(Level.SEVERE, "Exception occurred in live connect db prop removal migration :: ", e);
                        failedDbIds.add(dbId.toString());
                    }
                }
                LOGGER.log(Level.INFO, "Unsuccessful live connect db prop removal migration DBID List :: {0}", failedDbIds);
                return true;
            }, null);
            LOGGER.info("zaDBPropRemovalForLiveConnectMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "zaDBPropRemovalForLiveConnectMigration - Migration failed", e);
        }
    }
}
