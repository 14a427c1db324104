package com.adventnet.zoho.db.backup;

public interface ZDBBackupConstants {
    public static final Object[] BACKUP_SCHEDULE_TASK_DETAILS = null /*VAL*/;

    public static final String BACKUP_FILE_DIR = "BACKUP_FILE_DIR";

    public static final String BACKUP_DOWNLOAD_URL = "BACKUP_DOWNLOAD_URL";
}
