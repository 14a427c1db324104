/*
 * Runs a one-time catch-up migration that moves the import metadata of existing connections and
 * objects into a newer metadata layout. For each of eleven import types, a named query is looked
 * up in IMPORT_TYPE_VS_QUERIES and run against the resource metadata adapter. Each returned row's
 * db id is resolved to a zsoid, which selects the adapter passed to the type-specific method in
 * DCDBImportMetaRevampMigration. Connection-based types read their ids from the first two columns,
 * while object-based types also hand over the whole row. All eleven types run in sequence inside a
 * single new transaction callback.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.dataconnector.util.DCDBImportMetaRevampMigration;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6100 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6100.class.getName());
    private static OPMigrationHandler6100 instance = null;

    /**
     * Creates the shared instance lazily on the first call and returns that same object on every
     * later call.
     */
    public static OPMigrationHandler6100 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6100();
        }
        return instance;
    }

    /**
     * Public entry point for the catch-up migration; all of the work is delegated to the import
     * metadata flow below.
     */
    public void ZA_M171_CatchupMigration(){
        zaImportNewMetaFlowMigration();
    }

    /*Migrates the import meta of existing connections and objects to the new meta flow*/
    private void zaImportNewMetaFlowMigration() {
        try {
            LOGGER.info("zaImportNewMetaFlowMigration - Migration started");
            // The eleven types run in this fixed order inside one callback, so an exception from
            // any type stops every type after it; the outer catch then logs the failure instead of
            // rethrowing it.
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                doImportMigration("DBImport");
                doImportMigration("AnalyticsImport");
                doImportMigration("LocalFileImport");
                doImportMigration("ODataImport");
                doImportMigration("AzureDataLakeTablesImport");
                doImportMigration("ElasticSearchImport");
                doImportMigration("LocalDriveImport");
                doImportMigration("PastedDataImport");
                doImportMigration("FTPImport");
                doImportMigration("DrivesImport");
                doImportMigration("URLImport");
                // The callback returns true only when all eleven calls above finish without
                // throwing.
                return true;
            }, null);
            LOGGER.info("zaImportNewMetaFlowMigration - Migration completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "zaImportNewMetaFlowMigration - Migration failed" , e);
        }
    }

    private static void doImportMigration(String type) throws Exception {
        // Maps the type to the name of a stored query, which is then resolved to SQL text; each
        // type called above has an entry in the map.
        String query = IMPORT_TYPE_VS_QUERIES.get(type);
        // Rows are fetched through the adapter obtained without a zsoid, but each row is later
        // migrated through an adapter chosen by its own zsoid.
        ArrayList<Object[]> existConnIdMetaDets = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString(query), AdapterUtil.getResourceMetaDataAdapter());
        // A null or empty result only logs an INFO message, so a type with no rows to migrate is
        // not treated as a failure.
        if (existConnIdMetaDets != null && !existConnIdMetaDets.isEmpty()) {
            for (Object[] det : existConnIdMetaDets) {
                // This pattern and the one in the second block split the eleven types into six
                // connection-based and five object-based types, so each row passes through exactly
                // one of the two blocks.
                if ((type.matches("DBImport|AnalyticsImport|LocalFileImport|ODataImport|AzureDataLakeTablesImport|ElasticSearchImport"))) {
                    // For connection-based types, the row holds the connection id at index 0 and
                    // the db id at index 1.
                    Long connId = (Long) det[0];
                    Long dbId = (Long) det[1];
                    // A db id that has no zsoid is logged as a warning and skipped, so one
                    // unresolved row does not stop the rest of the migration.
                    Long zsoId = ZDBCacheAPI.getZsoidFromDbId(dbId);
                    if (zsoId == null) {
                        LOGGER.log(Level.WARNING, "IMPORT META MIGRATION ::: No zsoid found for dbId :: {0}, skipping connId :: {1}, type :: {2}", new Object[]{dbId, connId, type});
                        continue;
                    }
                    LOGGER.log(Level.INFO, "IMPORT META MIGRATION ::: Going to start import migration for the connId :: {0}, type :: {1}", new Object[]{connId, type});
                    // A db id with no zsoid is skipped above, so zsoId is not null here.
                    Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(Objects.requireNonNull(zsoId).toString());
                    if(type.equals("DBImport")){
                        DCDBImportMetaRevampMigration.migrateDBImportConnDetails(connId, dbId, zsoId, adapter);
                    }
                    else if(type.equals("AnalyticsImport")){
                        DCDBImportMetaRevampMigration.migrateAnalyticsImpConnDetails(connId, dbId, zsoId, adapter);
                    }
                    else if(type.equals("LocalFileImport")){
                        DCDBImportMetaRevampMigration.migrateLocalFileImportConnDetails(connId, dbId, zsoId, adapter);
                    }
                    else if(type.equals("ODataImport")){
                        DCDBImportMetaRevampMigration.migrateODataImportConnDetails(connId, dbId, zsoId, adapter);
                    }
                    else if(type.equals("AzureDataLakeTablesImport")){
                        DCDBImportMetaRevampMigration.migrateAzureLakeImportConnDetails(connId, dbId, zsoId, adapter);
                    }
                    else if(type.equals("ElasticSearchImport")){
                        DCDBImportMetaRevampMigration.migrateElasticSearchImpConnDetails(connId, dbId, zsoId, adapter);
                    }

                }
                // For object-based types, the object id is at index 0 and the db id at index 46,
                // and the whole row is passed on so the migrator can read its other columns.
                if ((type.matches("LocalDriveImport|PastedDataImport|FTPImport|DrivesImport|URLImport"))) {
                    Long objId = (Long) det[0];
                    Long dbId = (Long) det[46];
                    Long zsoId = ZDBCacheAPI.getZsoidFromDbId(dbId);
                    if (zsoId == null) {
                        LOGGER.log(Level.WARNING, "IMPORT META MIGRATION ::: No zsoid found for dbId :: {0}, skipping objId :: {1}, type :: {2}", new Object[]{dbId, objId, type});
                        continue;
                    }
                    LOGGER.log(Level.INFO, "IMPORT META MIGRATION ::: Going to start import migration for the objId :: {0}, type :: {1}", new Object[]{objId, type});
                    // As in the connection branch, zsoId cannot be null here because of the skip
                    // just above.
                    Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(Objects.requireNonNull(zsoId).toString());
                    if(type.equals("LocalDriveImport")){
                        DCDBImportMetaRevampMigration.migrateLocalDriveTableImportMetaRevampMigration(objId, dbId, det, zsoId, adapter);
                    }
                    else if(type.equals("PastedDataImport")){
                        DCDBImportMetaRevampMigration.migratePastedDataTableImportMetaRevampMigration(objId, dbId, det, zsoId, adapter);
                    }
                    else if(type.equals("FTPImport")){
                        DCDBImportMetaRevampMigration.migrateFTPImportMetaRevampMigration(objId, dbId, det, zsoId, adapter);
                    }
                    else if(type.equals("DrivesImport")){
                        DCDBImportMetaRevampMigration.migrateDriveImportMetaRevampMigration(objId, dbId, det, zsoId, adapter);
                    }
                    else if(type.equals("URLImport")){
                        DCDBImportMetaRevampMigration.migrateUrlImportMetaRevampMigration(objId, dbId, det, zsoId, adapter);
                    }
                }
            }
        }
        else {
            LOGGER.log(Level.INFO, "IMPORT META MIGRATION ::: there is no connection id present for this schema for {0}", type);
        }
    }

    /**
     * Links each import type to the name of the stored query that lists its entries still to be
     * migrated; the map is wrapped as unmodifiable so it cannot change after class initialisation.
     */
    private static final Map<String, String> IMPORT_TYPE_VS_QUERIES = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put("DBImport", "ZAFetchOldConnIdForDBImpWithOutDBID");
                put("AnalyticsImport", "ZAFetchOldConnIdForAnalyticsImpWithOutDBID");
                put("LocalFileImport", "ZAFetchOldConnIdForLocalFileImpWithOutDBID");
                put("ODataImport", "ZAFetchOldConnIdForODataImpWithOutDBID");
                put("AzureDataLakeTablesImport", "ZAFetchOldConnIdForDataLakeImpWithOutDBID");
                put("ElasticSearchImport", "ZAFetchOldConnIdForElasticSearchImpWithOutDBID");
                put("LocalDriveImport", "ZAFetchObjIdForLocalDriveImpWithOutDBID");
                put("PastedDataImport", "ZAFetchObjIdForPastedDataImpWithOutDBID");
                put("FTPImport", "ZAFetchObjIdForFTPImpWithoutDBID");
                put("DrivesImport", "ZAFetchObjIdForDriveImpWithOutDBID");
                put("URLImport", "ZAFetchObjIdForUrlImpForMigWithOutDBID");
            }});
}
