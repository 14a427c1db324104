package com.adventnet.zoho.db.clouddb;

public class ZRCloudDBBatchImportTask {
    public static final String[] CLOUDDB_BATCH_IMP_DETAILS = null /*VAL*/;
}
