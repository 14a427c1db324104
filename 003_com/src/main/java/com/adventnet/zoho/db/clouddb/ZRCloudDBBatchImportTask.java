package com.adventnet.zoho.db.clouddb;

public class ZRCloudDBBatchImportTask {
    public static final String[] CLOUDDB_BATCH_IMP_DETAILS = {"ZRCloudDBBatchImportTask", "com.adventnet.zoho.db.clouddb.ZRCloudDBBatchImportTask", "CLOUDDB_BATCH_IMP_DETAILS"}; // No I18N
}
