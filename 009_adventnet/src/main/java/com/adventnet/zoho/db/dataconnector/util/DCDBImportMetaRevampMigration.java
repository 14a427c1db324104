package com.adventnet.zoho.db.dataconnector.util;

import com.zoho.bi.serverframework.db.Adapter;

public class DCDBImportMetaRevampMigration {
    public static void migrateAnalyticsImpConnDetails(Long id, Long id1, Long id2, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateAnalyticsImpConnDetails not written yet");
    }

    public static void migrateAzureLakeImportConnDetails(Long id, Long id1, Long id2, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateAzureLakeImportConnDetails not written yet");
    }

    public static void migrateDBImportConnDetails(Long id, Long id1, Long id2, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateDBImportConnDetails not written yet");
    }

    public static void migrateDriveImportMetaRevampMigration(Long id, Long id1, Object[] objectArr, Long id3, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateDriveImportMetaRevampMigration not written yet");
    }

    public static void migrateElasticSearchImpConnDetails(Long id, Long id1, Long id2, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateElasticSearchImpConnDetails not written yet");
    }

    public static void migrateFTPImportMetaRevampMigration(Long id, Long id1, Object[] objectArr, Long id3, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateFTPImportMetaRevampMigration not written yet");
    }

    public static void migrateLocalDriveTableImportMetaRevampMigration(Long id, Long id1, Object[] objectArr, Long id3, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateLocalDriveTableImportMetaRevampMigration not written yet");
    }

    public static void migrateLocalFileImportConnDetails(Long id, Long id1, Long id2, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateLocalFileImportConnDetails not written yet");
    }

    public static void migrateODataImportConnDetails(Long id, Long id1, Long id2, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateODataImportConnDetails not written yet");
    }

    public static void migratePastedDataTableImportMetaRevampMigration(Long id, Long id1, Object[] objectArr, Long id3, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migratePastedDataTableImportMetaRevampMigration not written yet");
    }

    public static void migrateUrlImportMetaRevampMigration(Long id, Long id1, Object[] objectArr, Long id3, Adapter adapter) {
        throw new UnsupportedOperationException("DCDBImportMetaRevampMigration.migrateUrlImportMetaRevampMigration not written yet");
    }
}
