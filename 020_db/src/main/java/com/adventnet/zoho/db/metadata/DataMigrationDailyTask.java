package com.adventnet.zoho.db.metadata;

public class DataMigrationDailyTask {
    public static void addDataMigrationDailySchedulerForCluster() {
        throw new UnsupportedOperationException("DataMigrationDailyTask.addDataMigrationDailySchedulerForCluster not written yet");
    }
}
