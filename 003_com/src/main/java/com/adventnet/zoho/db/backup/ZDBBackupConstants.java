package com.adventnet.zoho.db.backup;

public interface ZDBBackupConstants {
    public static final Object[] BACKUP_SCHEDULE_TASK_DETAILS = null /*VAL*/;

    public static final String BACKUP_FILE_DIR = null /*VAL*/;

    public static final String BACKUP_DOWNLOAD_URL = null /*VAL*/;
}
