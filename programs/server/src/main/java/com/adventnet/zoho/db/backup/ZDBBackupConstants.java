package com.adventnet.zoho.db.backup;

public interface ZDBBackupConstants {
    public static final String[] BACKUP_SCHEDULE_TASK_DETAILS = {"ZDBBackupScheduleTask", "com.adventnet.zoho.db.backup.ZDBBackupScheduleTask", "BACKUP_DBID"}; // No I18N

    public static final String BACKUP_FILE_DIR = com.zoho.sas.container.AppResources.getProperty("service.startPath") + "/backupfiles/"; // No I18N

    public static final String BACKUP_DOWNLOAD_URL = "BACKUP_DOWNLOAD_URL";
}
