// Stand-in for the maker's persistence library: the states and kinds of database backups, as the BackupDetails table records them.
package com.adventnet.db.adapter;

public final class BackupRestoreConfigurations {
    private BackupRestoreConfigurations() {
    }

    /** The state of a backup; its value is what BACKUP_STATUS holds. */
    public enum BACKUP_STATUS {
        BACKUP_STARTED(1), BACKUP_SUCCESSFULLY_COMPLETED(2), BACKUP_FAILED(3), RESTORED_BACKUP(4);

        private final int value;

        BACKUP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The kind of a backup, as BACKUP_TYPE holds it (by name). */
    public enum BACKUP_TYPE {
        FULL_BACKUP, INCREMENTAL_BACKUP
    }
}
