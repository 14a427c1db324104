// Stand-in for the data connector's new import meta store, which this server does not have (nothing here reads it): each migration step only records that it had nothing to move.
package com.adventnet.zoho.db.dataconnector.util;

import com.zoho.bi.serverframework.db.Adapter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCDBImportMetaRevampMigration {
    private static final Logger LOGGER = Logger.getLogger(DCDBImportMetaRevampMigration.class.getName());

    private static void keepOldMeta(String importType, String idName, Long id, Long dbId, Long zsoId) {
        LOGGER.log(Level.INFO, "IMPORT META MIGRATION ::: no new meta flow on this server; the {0} meta of {1} {2} (db {3}, zsoid {4}) stays as it is", new Object[]{importType, idName, id, dbId, zsoId}); // No I18N
    }

    public static void migrateAnalyticsImpConnDetails(Long id, Long dbId, Long zsoId, Adapter adapter) {
        keepOldMeta("AnalyticsImport", "connection", id, dbId, zsoId); // No I18N
    }

    public static void migrateAzureLakeImportConnDetails(Long id, Long dbId, Long zsoId, Adapter adapter) {
        keepOldMeta("AzureDataLakeTablesImport", "connection", id, dbId, zsoId); // No I18N
    }

    public static void migrateDBImportConnDetails(Long id, Long dbId, Long zsoId, Adapter adapter) {
        keepOldMeta("DBImport", "connection", id, dbId, zsoId); // No I18N
    }

    public static void migrateDriveImportMetaRevampMigration(Long id, Long dbId, Object[] objectArr, Long zsoId, Adapter adapter) {
        keepOldMeta("DrivesImport", "object", id, dbId, zsoId); // No I18N
    }

    public static void migrateElasticSearchImpConnDetails(Long id, Long dbId, Long zsoId, Adapter adapter) {
        keepOldMeta("ElasticSearchImport", "connection", id, dbId, zsoId); // No I18N
    }

    public static void migrateFTPImportMetaRevampMigration(Long id, Long dbId, Object[] objectArr, Long zsoId, Adapter adapter) {
        keepOldMeta("FTPImport", "object", id, dbId, zsoId); // No I18N
    }

    public static void migrateLocalDriveTableImportMetaRevampMigration(Long id, Long dbId, Object[] objectArr, Long zsoId, Adapter adapter) {
        keepOldMeta("LocalDriveImport", "object", id, dbId, zsoId); // No I18N
    }

    public static void migrateLocalFileImportConnDetails(Long id, Long dbId, Long zsoId, Adapter adapter) {
        keepOldMeta("LocalFileImport", "connection", id, dbId, zsoId); // No I18N
    }

    public static void migrateODataImportConnDetails(Long id, Long dbId, Long zsoId, Adapter adapter) {
        keepOldMeta("ODataImport", "connection", id, dbId, zsoId); // No I18N
    }

    public static void migratePastedDataTableImportMetaRevampMigration(Long id, Long dbId, Object[] objectArr, Long zsoId, Adapter adapter) {
        keepOldMeta("PastedDataImport", "object", id, dbId, zsoId); // No I18N
    }

    public static void migrateUrlImportMetaRevampMigration(Long id, Long dbId, Object[] objectArr, Long zsoId, Adapter adapter) {
        keepOldMeta("URLImport", "object", id, dbId, zsoId); // No I18N
    }
}
